/*
 * A list of items that also carries paging counts: total, offset and limit. Paging stays null
 * until setPaging is called; the Gson factory in ShymapClient always sets it when reading.
 */
package company.shymap.model;

import java.util.ArrayList;

/**
 * One page of a server list, with the paging the server reported for it.
 */
public class PagingArrayList<T> extends ArrayList<T> {
    private PagingInfo paging;

    public PagingInfo getPaging() {
        return paging;
    }

    public void setPaging(PagingInfo paging) {
        this.paging = paging;
    }

    public static class PagingInfo {
        private int total;
        private int offset;
        private int limit;

        /**
         * No-argument constructor for Gson, which then fills the fields by reflection; fields
         * missing from the JSON stay 0.
         */
        public PagingInfo() {
        }

        public PagingInfo(int total, int offset, int limit) {
            this.total = total;
            this.offset = offset;
            this.limit = limit;
        }

        public int getTotal() {
            return total;
        }

        public int getOffset() {
            return offset;
        }

        public int getLimit() {
            return limit;
        }
    }
}

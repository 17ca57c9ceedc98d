/*
 * Holds an archived location plus next and previous date strings.
 */
package company.shymap.service.response;

import company.shymap.model.ModelArchivedlocation;

public class ShymapHistoryUserDateResponse {

    public String nextDate;

    public String prevDate;

    public ModelArchivedlocation archive;
}

/*
 * Pages through a vendor's menu entries with one FragmentZoomMenu per menu. On every data change
 * the adapter rebuilds a map from menu id to index. getItemPosition uses that map to tell the
 * pager whether an existing fragment still sits at the index it was created for. Fragments whose
 * menu moved or disappeared get POSITION_NONE and are rebuilt through getItem.
 */
package company.shymap.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import company.shymap.model.ModelVendor;
import company.shymap.model.ModelVendormenu;
import company.shymap.ui.FragmentZoomMenu;

import java.util.HashMap;
import java.util.Map;

public class AdapterPagerMenu extends FragmentStatePagerAdapter {

    private ModelVendormenu[] menus;
    private ModelVendor vendor;
    /**
     * Menu id to current index, valid only as of the last notifyDataSetChanged.
     */
    private Map<Long, Integer> mapPosition;

    public AdapterPagerMenu(FragmentManager fm, ModelVendor vendor) {
        super(fm);
        this.vendor = vendor;
        this.mapPosition = new HashMap<Long, Integer>();
    }

    /**
     * Replacing the array always goes through notifyDataSetChanged so the id map and the pages
     * match the new array.
     */
    public void setMenus(ModelVendormenu[] menus) {
        this.menus = menus;
        this.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentZoomMenu.newInstance(this.menus[position], this.vendor, position);
    }

    @Override
    public int getCount() {
        // Before setMenus is called the pager shows no pages.
        return this.menus == null ? 0 : this.menus.length;
    }

    @Override
    public void notifyDataSetChanged() {
        // The map is refilled before super because super makes the pager ask getItemPosition about
        // each live fragment.
        refillMapPosition();
        super.notifyDataSetChanged();
    }

    private void refillMapPosition() {
        mapPosition.clear();

        if (this.menus != null) {
            for (int i=0; i<this.menus.length; i++) {
                // With duplicate ids, the later index overwrites the earlier one.
                mapPosition.put(this.menus[i].id, i);
            }
        }
    }

    @Override
    public int getItemPosition (Object object) {
        FragmentZoomMenu fragment = ((FragmentZoomMenu) object);
        long id = fragment.getMenuId();
        int oldPosition = fragment.getPosition();
        int position = POSITION_NONE;

        // Example: a fragment built at index 2 for menu id 7; if the new array puts id 7 at index
        // 0, the map gives 0, which differs from 2, so it returns POSITION_NONE and the page is
        // rebuilt.
        if (mapPosition.containsKey(id)) {
            int newPosition = mapPosition.get(id);
            if (oldPosition == newPosition) {
                position = POSITION_UNCHANGED;
            } else {
                position = POSITION_NONE;
            }
        } else {
            position = POSITION_NONE;
        }

        return position;
    }
}

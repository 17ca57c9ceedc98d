/*
 * Pages through a list of activities with one FragmentZoomTimeline per entry. The id-to-index map
 * is rebuilt on each notifyDataSetChanged. getItemPosition keeps a live fragment only when its
 * activity is still at the index it was built for, and otherwise has it recreated.
 */
package company.shymap.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import company.shymap.model.ModelActivity;
import company.shymap.ui.FragmentZoomTimeline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterPagerTimeline extends FragmentStatePagerAdapter {

    /**
     * The list is held by reference, so changes made by the caller need a notifyDataSetChanged to
     * reach the id map.
     */
    private List<ModelActivity> models;
    private Map<Long, Integer> mapPosition;

    public AdapterPagerTimeline(FragmentManager fm, List<ModelActivity> models) {
        super(fm);
        this.models = models;
        this.mapPosition = new HashMap<Long, Integer>();
    }

    @Override
    public void notifyDataSetChanged() {
        // The map must be current before super triggers getItemPosition calls.
        refillMapPosition();
        super.notifyDataSetChanged();
    }

    private void refillMapPosition() {
        mapPosition.clear();
        for (int i=0; i< models.size(); i++) {
            // Duplicate activity ids keep the last index.
            mapPosition.put(models.get(i).id, i);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment records the position it was built for; getItemPosition compares against it
        // later.
        return FragmentZoomTimeline.newInstance(this.models.get(position), position);
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public int getItemPosition(Object object) {
        FragmentZoomTimeline fragment = ((FragmentZoomTimeline) object);
        long id = fragment.getActivityId();
        int oldPosition = fragment.getPosition();
        int position = POSITION_NONE;

        // Example: id 12 built at index 4 that is now at index 5 gives 5 versus 4, so
        // POSITION_NONE and a new fragment at 5.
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

/*
 * Shows activities as a pager of thumbnail fragments with one selected entry. Each fragment is
 * built with its own index and the current selection, and a click on it reports that index through
 * the adapter's Listener. setItemSelected records the old and new selection and triggers a data
 * change. During that change getItemPosition pushes the new selection into the fragments that stay
 * in place at those two indexes, without recreating them. Fragments that moved are rebuilt with
 * the current selection.
 */
package company.shymap.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import company.shymap.model.ModelActivity;
import company.shymap.ui.FragmentZoomTimelineThumbnail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterPagerTimelineThumbnail extends FragmentStatePagerAdapter {

    public interface Listener {
        public void OnItemClickListener(int position);
    }

    private List<ModelActivity> models;
    /**
     * -1 and -2 differ from each other and from any valid index, so no fragment matches before the
     * first selection.
     */
    private int selectedPosition = -1;
    private int prevSelectedPosition = -2;
    private Map<Long, Integer> mapPosition;
    private Listener listener;

    public AdapterPagerTimelineThumbnail(FragmentManager fm, List<ModelActivity> models) {
        super(fm);
        this.models = models;
        this.mapPosition = new HashMap<Long, Integer>();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * Selecting the already selected index does nothing, which avoids a full pager refresh.
     */
    public void setItemSelected(int position) {
        if (position != selectedPosition) {
            prevSelectedPosition = selectedPosition;
            selectedPosition = position;
            // prevSelectedPosition must be set before this call because getItemPosition reads it
            // to find the fragment to deselect.
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        refillMapPosition();
        super.notifyDataSetChanged();
    }

    private void refillMapPosition() {
        mapPosition.clear();
        for (int i=0; i< models.size(); i++) {
            mapPosition.put(models.get(i).id, i);
        }
    }

    @Override
    public Fragment getItem(int position) {

        FragmentZoomTimelineThumbnail fragment = FragmentZoomTimelineThumbnail
                .newInstance(this.models.get(position), position, this.selectedPosition);
        // The adapter's listener field is read at click time, so setListener can be called after
        // fragments already exist.
        fragment.setListener(new FragmentZoomTimelineThumbnail.Listener() {
            @Override
            public void OnClickListener(FragmentZoomTimelineThumbnail fragment) {
                if (AdapterPagerTimelineThumbnail.this.listener != null) {
                    AdapterPagerTimelineThumbnail.this.listener.OnItemClickListener(fragment.getPosition());
                }
            }
        });
        return fragment;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public int getItemPosition (Object object) {
        FragmentZoomTimelineThumbnail fragment = ((FragmentZoomTimelineThumbnail) object);
        long id = fragment.getActivityId();
        int oldPosition = fragment.getPosition();
        int position = POSITION_NONE;

        if (mapPosition.containsKey(id)) {
            int newPosition = mapPosition.get(id);
            if (oldPosition == newPosition) {
                // update the selected position here
                if (newPosition == this.selectedPosition || newPosition == this.prevSelectedPosition) {
                    fragment.updateSelectedPosition(this.selectedPosition);
                }
                position = POSITION_UNCHANGED;
            } else {
                // A moved fragment is recreated through getItem, which passes in the current
                // selection.
                position = POSITION_NONE;
            }
        } else {
            position = POSITION_NONE;
        }

        return position;
    }
}

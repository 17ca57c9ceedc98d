/*
 * Draws a row of dot indicators in a horizontal list. The selected dot is a larger green circle
 * and the others are smaller white ones. The number of dots comes from setCount, not from any
 * stored items. setItemSelected moves the selection, redraws only the old and new rows, and
 * scrolls the list to the new one.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import company.shymap.R;
import company.shymap.model.ModelVendor;
import company.shymap.utils.UtilView;

import it.sephiroth.android.library.widget.HListView;

public class AdapterMenuIndicator extends AbstractArrayAdapter<ModelVendor> {

    private int count;
    /**
     * -1 means no dot is selected at the start. The value -2 is overwritten on the first valid
     * selection before it is read.
     */
    private int selectedPosition = -1;
    private int prevSelectedPosition = -2;
    private LayoutInflater inflater;
    private HListView listView;

    public AdapterMenuIndicator(Context context, HListView listView) {
        super(context, R.layout.activity_zoom_menu_indicator);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listView = listView;
    }

    public void setCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    public void setItemSelected(int position){
        // Positions outside 0 to count - 1 and repeats of the current selection are ignored. For
        // example, with count 5 and selection 1, setItemSelected(3) redraws rows 1 and 3 and
        // scrolls to 3, while setItemSelected(5) does nothing.
        if(position>=0 && position<count && position!=selectedPosition) {
            prevSelectedPosition = selectedPosition;
            selectedPosition = position;
            if (prevSelectedPosition >= 0) {
                UtilView.refreshListViewItem(prevSelectedPosition, listView);
            }
            // Here selectedPosition equals position, which has already passed the range check.
            if (selectedPosition >= 0) {
                UtilView.refreshListViewItem(position, listView);
            }
            listView.smoothScrollToPosition(position);
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        Holder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.activity_zoom_menu_indicator, null);
            holder = new Holder();
            holder.imageIndicator = (ImageView) vi.findViewById(R.id.imageIndicator);
                    vi.setTag(holder);
        } else
            holder = (Holder) vi.getTag();

        // The selected dot gets a 20dp square and the others get 13dp. New layout params are set
        // in both branches so that a recycled row does not keep its old size.
        if(selectedPosition==position){
            int sizepx = UtilView.dp2px(20);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    sizepx, sizepx);
            holder.imageIndicator.setLayoutParams(params);
            holder.imageIndicator.setImageResource(R.drawable.shape_circle_lightgreen);
        }else{
            int sizepx = UtilView.dp2px(13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    sizepx, sizepx);
            holder.imageIndicator.setLayoutParams(params);
            holder.imageIndicator.setImageResource(R.drawable.shape_circle_white);
        }

        return vi;
    }

    static class Holder {
        ImageView imageIndicator;
    }
}

/*
 * Shows promos as list rows. Finding a row's views and filling them in are both handed to
 * ViewPromoDialogHelper, whose Holder is cached as the row's tag.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import company.shymap.R;
import company.shymap.model.ModelPromo;
import company.shymap.uihelper.ViewPromoDialogHelper;

public class AdapterShopTimeline extends AbstractArrayAdapter<ModelPromo> {
    private LayoutInflater inflater = null;

    public AdapterShopTimeline(Context context) {
        super(context, R.layout.list_shop_timeline);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ModelPromo promo = getItem(position);
        ViewPromoDialogHelper.Holder holder;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_shop_timeline, null);
            holder = new ViewPromoDialogHelper.Holder();

            // Child views are looked up into the holder once per inflated row.
            ViewPromoDialogHelper.assignViewHolder(getContext(), vi, holder);
            vi.setTag(holder);
        } else {
            holder = (ViewPromoDialogHelper.Holder) vi.getTag();
        }

        // Content is rebound on every call, for new and recycled rows alike, so a row always shows
        // the promo at its current position.
        ViewPromoDialogHelper.setViewContent(getContext(), holder, promo);

        return vi;
    }

}

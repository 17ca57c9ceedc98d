/*
 * Shows vendors as rows and hands the view lookup and binding to ViewShopDialogHelper, whose
 * holder is cached in the view tag. The isButtonsVisible flag is passed along on each bind.
 * getAllItems copies the adapter's current items, in position order, into a new list.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelVendor;
import company.shymap.uihelper.ViewShopDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class AdapterListShop extends AbstractArrayAdapter<ModelVendor> {

	private LayoutInflater inflater = null;

	public TextView title;
	public TextView address;
	private Button btnSendTo;

	private Button call;
	private Button getDirection;
	private ImageButton shopPicture;
	private Button direction;
	private Button checkIn;

	/**
	 * Defaults to true. A change applies only to rows bound afterwards, since setButtonsVisible
	 * does not refresh the list itself.
	 */
	private boolean isButtonsVisible = true;

	public AdapterListShop(Context context) {
		super(context, R.layout.place_arround_items);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public List<ModelVendor> getAllItems() {
		List<ModelVendor> array = new ArrayList<>();

		for (int i = 0; i < getCount(); i++) {
			array.add(getItem(i));
		}

		return array;
	}

	public void setButtonsVisible(boolean isButtonsVisible) {
		this.isButtonsVisible = isButtonsVisible;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View vi;
		ViewShopDialogHelper.Holder holder;

		ModelVendor vendor = getItem(position);

		// A new view gets its holder filled once and stored as its tag; a recycled view reuses
		// that holder.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.place_arround_items, null);

			holder = new ViewShopDialogHelper.Holder();

			ViewShopDialogHelper.assignViewHolder(this.getContext(), vi,
					holder);

			vi.setTag(holder);
		} else {
			vi = convertView;

			holder = (ViewShopDialogHelper.Holder) vi.getTag();
		}

		ViewShopDialogHelper.setViewContent(this.getContext(), holder, vendor,
				isButtonsVisible);

		return vi;
	}
}

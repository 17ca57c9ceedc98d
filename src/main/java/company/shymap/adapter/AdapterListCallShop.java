/*
 * Lists ModelVendorContact items one row per contact, reusing rows through a Holder kept in each
 * view's tag so a recycled view skips findViewById.
 */
package company.shymap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelVendorContact;

/**
 * Rows of a vendor's contacts: the key (e.g. "Phone") and the value that is dialled.
 */
public class AdapterListCallShop extends AbstractArrayAdapter<ModelVendorContact> {

	/**
	 * Taken once from the context given to the constructor.
	 */
	LayoutInflater inflater;

	public AdapterListCallShop(Context context) {
		super(context, R.layout.list_call_shop_item);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View vi = convertView;

		// UtilView.setListViewHeightBasedOnChildren hands back the previous row as convertView.
		if (vi == null) {
			// Inflated against parent for its layout params but not attached; the list attaches
			// it.
			vi = inflater.inflate(R.layout.list_call_shop_item, parent, false);

			holder = new Holder();
			holder.textKey = (TextView) vi.findViewById(R.id.textKey);
			holder.textValue = (TextView) vi.findViewById(R.id.textValue);
			vi.setTag(holder);
		} else {
			holder = (Holder) vi.getTag();
		}

		// The text is always rebound, since a reused view still shows its previous contact.
		ModelVendorContact contact = getItem(position);
		holder.textKey.setText(contact.vendorcontacts_key);
		holder.textValue.setText(contact.vendorcontacts_value);

		return vi;
	}

	/**
	 * Both views are looked up once per inflated row.
	 */
	static class Holder {
		TextView textKey;
		TextView textValue;
	}
}

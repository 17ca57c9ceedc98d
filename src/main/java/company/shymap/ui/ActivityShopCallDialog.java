/*
 * Shows a vendor's contact numbers in a dialog-styled window and dials the one the user taps. The
 * vendor arrives as JSON under the "vendor" extra, and its contact array must hold at least one
 * entry, checked before any window setup.
 */
package company.shymap.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListCallShop;
import company.shymap.model.ModelVendor;
import company.shymap.model.ModelVendorContact;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilView;

import junit.framework.Assert;

public class ActivityShopCallDialog extends BaseActivity {

	private AdapterListCallShop adapter;
	private final String TYPE_KEY = "REQUEST_CALL_SHOP";
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String vendorJson = (String) this.getIntent().getExtras()
				.get("vendor");
		ModelVendor vendorModel = Statics.gson.fromJson(vendorJson,
				ModelVendor.class);

		ModelVendorContact[] contact = vendorModel.contact;

		// A null or empty contact array fails the assertion, which throws and ends onCreate before
		// anything is shown.
		if (contact == null || contact.length < 1) {
			Assert.fail("vendor contacts must have at least 1 items");
		}
		// requestWindowFeature has to come before setContentView, so the title removal, full
		// width, wrapped height and transparent background are all set up first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(R.layout.activity_call_shop_dialog);

		TextView textCallName = (TextView)findViewById(R.id.shopnamecall);
		textCallName.setText("Call " + vendorModel.vendors_name + " ?");
		
		listView = (ListView) findViewById(R.id.listView);
		adapter = new AdapterListCallShop(this);
		listView.setAdapter(adapter);

		adapter.addAll(contact);

		// Called after addAll so the list height is based on the rows just added.
		UtilView.setListViewHeightBasedOnChildren(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ModelVendorContact c = (ModelVendorContact) parent
						.getItemAtPosition(position);
				// Dials the tapped contact's vendorcontacts_value as it was received.
				UtilActivityDispatcher.dialNumber(ActivityShopCallDialog.this,
						c.vendorcontacts_value);
			}
		});

	}

}

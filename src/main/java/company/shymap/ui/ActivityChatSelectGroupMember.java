/*
 * A dialog screen that lists the other members of a group and returns the one the user picks. The
 * group arrives as JSON under "group". Paging is driven by PullEndlessListHelper, which calls
 * onLoadItems with an offset and a clear flag; each page fetched from the API is added to the
 * adapter, and the total is reported back to the helper. Ask returns the selected member as JSON
 * under "user" with RESULT_OK. If the group has no other members, an alert is shown and the screen
 * closes when it is dismissed.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterChatSelectGroupMember;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilDialog;

import retrofit.client.Response;

public class ActivityChatSelectGroupMember extends BaseActivity  implements PullEndlessListHelper.PullEndlessListActor{
	private PullEndlessListHelper listHelper;
	private ListView listView;
	private ModelGroup group;
	private AdapterChatSelectGroupMember adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The group is parsed before anything else, because onLoadItems needs group.id for every
		// page request.
		group = Statics.gson.fromJson(extras.getString("group"), ModelGroup.class);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // (must be before
		// setContentView)
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.activity_chat_select_group_member);

		Button buttonAsk = (Button)findViewById(R.id.buttonAsk);
		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonAsk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter reports the selection as an Integer, where null means nothing is
				// selected yet. In that case an alert is shown and the screen stays open.
				Integer selectedPosition = adapter.getSelectedPosition();
			    if(selectedPosition == null){
			        UtilDialog.showAlert(ActivityChatSelectGroupMember.this, "Error", "Please select a friend");
			    }else{
			        ModelUser user = adapter.getItem(selectedPosition);
			        Intent intent = getIntent();
			        // The chosen member is serialized with Gson into the launching intent, so the
			        // caller reads the "user" extra from the result.
			        intent.putExtra("user",Statics.gson.toJson(user));
			        setResult(RESULT_OK, intent);
			        finish();
			    }
			}
		});
		buttonCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		 
		listView = (ListView)findViewById(R.id.listView);
		adapter=new AdapterChatSelectGroupMember(this);
		listView.setAdapter(adapter);

		TextView errorText = (TextView)findViewById(R.id.errorText);

		// The helper is given the list and an error text view. It calls back into onLoadItems on
		// this activity and uses errorText to show load problems.
		listHelper = new PullEndlessListHelper(this,listView, null, PullEndlessListHelper.EndlessScrollType.NORMAL, null, errorText);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is refreshed on every resume, so returning to this screen reloads members from
		// the first page.
		listHelper.refreshItems();
		 
	}	

	@Override
	public void onLoadItems(final int offset, final boolean clear) {
		// Each call fetches up to Constants.PAGING_LIMIT members starting at offset, excluding the
		// current user on the server side.
		ShymapClient.getApiService().getGroupsMembersExcludeSelf(group.id, offset, Constants.PAGING_LIMIT, new ShymapCallback<PagingArrayList<ModelUser>>() {

			@Override
			public void onSuccess(PagingArrayList<ModelUser> array, Response response) {
				// Passing the server's total lets the helper decide whether scrolling should
				// request another page.
				listHelper.onItemsLoadSuccess(array.getPaging().getTotal());

				// On a refresh, clear is true and the old rows are dropped so pages are not
				// duplicated. Later pages only append.
				if(clear)
					adapter.clear();
				adapter.addAll(array);
				adapter.notifyDataSetChanged();
				
				// The "no other member" alert fires only for an empty first page. For example,
				// offset 0 with 0 rows means the group has nobody else, while an empty page at
				// offset 20 just means the end of the list.
				if (offset == 0 && array.size() == 0) {
					AlertDialog alert = UtilDialog.showAlert(ActivityChatSelectGroupMember.this, "", "There's no other member in this group");
					alert.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Dismissing the alert backs out of this screen, so the caller
							// receives no selection.
							onBackPressed();
						}
					});
				}
			}

			@Override
			public void onFailure(ShymapError error) {
				// On failure the adapter is left untouched, and the helper handles the error
				// state.
				listHelper.onItemsLoadFailed();
			}
		});
	}
}

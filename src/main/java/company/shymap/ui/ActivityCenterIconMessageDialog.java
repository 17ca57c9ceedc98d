/*
 * A shared yes/no confirmation dialog whose message and optional icon depend on a type code passed
 * under CENTER_TYPE_KEY. Some types also carry a JSON-encoded model that is parsed with Gson. Yes
 * returns the launching intent with RESULT_OK, so the caller gets back its own extras and knows
 * what was confirmed. No acts like the back key and leaves no result.
 */
package company.shymap.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelUser;
import company.shymap.utils.UtilImage;

public class ActivityCenterIconMessageDialog extends BaseActivity {

	public static final String CENTER_TYPE_KEY = "REQUEST_CENTER_ICON_DIALOG";

	/**
	 * These are the type codes read from CENTER_TYPE_KEY. Each case in onCreate expects its own
	 * extras: "group", "user" or "name" as plain strings or JSON, or "messagelink" as JSON.
	 */
	public static final int TYPE_LEAVE_GROUP = 0;
	public static final int TYPE_DELETE_FROM_GROUP = 1;
	public static final int TYPE_ASK_LOCATION = 2;
	public static final int TYPE_SEND_LOCATION = 3;
	public static final int TYPE_BLOCK_USER = 4;
	public static final int TYPE_DELETE_NEWS = 5;
	public static final int TYPE_SUGGEST = 6; // activities, promos, vendors, vendor menus, users 

	private int requestTypeValue = 0;

	private Button btnActionYes = null;
	private Button btnActionNo = null;
	private String title = null;
	private TextView messageDialog = null;
	private ImageView iconMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras. getExtras returns null otherwise, and this line
		// would throw. A missing key falls back to 0, which is TYPE_LEAVE_GROUP, and that case
		// then needs a "group" JSON extra.
		requestTypeValue = extras.getInt(CENTER_TYPE_KEY, 0);

		setContentView(R.layout.activity_center_icon_message_dialog);

		messageDialog = (TextView) findViewById(R.id.dialogMessageCenterIcon);
		iconMessage = (ImageView) findViewById(R.id.iconCenterMessage);

		btnActionYes = (Button) findViewById(R.id.btnYesCenterIconDialog);
		btnActionNo = (Button) findViewById(R.id.btnNoCenterIconDialog);
		
		// The icon is hidden by default. Only the leave, delete-member, ask-location and
		// send-location cases show it, so block, delete-news and suggest show text alone.
		iconMessage.setVisibility(View.GONE);
		switch (requestTypeValue) {
		case TYPE_LEAVE_GROUP:
			// For this type, "group" holds a JSON-encoded ModelGroup, whose name and photo fill
			// the dialog.
			String groupJson = extras.getString("group");
			ModelGroup group = Statics.gson.fromJson(groupJson, ModelGroup.class);
			title = "Are you sure to leave " + group.name + "?";
			iconMessage.setVisibility(View.VISIBLE);
			UtilImage.setImageWithPlaceholder(this, iconMessage,group.groups_photo,R.drawable.placeholder_group);
			break;

		case TYPE_DELETE_FROM_GROUP:
			String userJson = extras.getString("user");
			ModelUser user = Statics.gson.fromJson(userJson,ModelUser.class);
			// Here "group" is a plain group name, not JSON. The same key carries a different
			// format than in TYPE_LEAVE_GROUP.
			String groupName = extras.getString("group");
			title = "Are you sure want to delete " + user.users_oauth_name+ " from " + groupName + "?";
			iconMessage.setVisibility(View.VISIBLE);
			UtilImage.setImageWithPlaceholder(this, iconMessage,user.users_oauth_photo,R.drawable.placeholder_user);
			break;

		case TYPE_ASK_LOCATION:
			String name = extras.getString("name");
			title = name + " ask for your location, do you want to share location ?";
			iconMessage.setVisibility(View.VISIBLE);
			iconMessage.setImageResource(R.drawable.icon_share_location);
			break;
		
		case TYPE_SEND_LOCATION:
			// This reuses the name variable declared in the previous case, because all switch
			// cases share one scope.
			name = extras.getString("name");
			title = "Send your location to " + name + "?";
			iconMessage.setVisibility(View.VISIBLE);
			iconMessage.setImageResource(R.drawable.icon_share_location);
			break;
			
		case TYPE_BLOCK_USER:
			String json = extras.getString("user");
			// This reuses the user variable declared in the TYPE_DELETE_FROM_GROUP case, again
			// through the shared switch scope.
			user = Statics.gson.fromJson(json,
					ModelUser.class);
			title = "Are you sure you want to block " + user.users_oauth_name+ "?";
			break;
			
		case TYPE_DELETE_NEWS:
			title = "Are you sure you want to delete this news?";
			break;
		case TYPE_SUGGEST:
			json = extras.getString("messagelink");
			ModelMessagelink messagelink = Statics.gson.fromJson(json,
					ModelMessagelink.class);
			// The message is chosen by which table the link refers to. If the reference table
			// matches none of the five constants, title stays null.
			if (messagelink.messagelinks_reftable.equals(ModelMessagelink.TABLE_USER)) {
				title = "Are you sure you want to suggest this friend?";
			} else if (messagelink.messagelinks_reftable.equals(ModelMessagelink.TABLE_PROMO)){
				title = "Are you sure you want to suggest this promo?";
			} else if (messagelink.messagelinks_reftable.equals(ModelMessagelink.TABLE_VENDOR)) {
				title = "Are you sure you want to suggest this shop?";
			} else if (messagelink.messagelinks_reftable.equals(ModelMessagelink.TABLE_VENDORMENU)){
				title = "Are you sure you want to suggest this menu?";
			} else if (messagelink.messagelinks_reftable.equals(ModelMessagelink.TABLE_ACTIVITY)){
				title = "Are you sure you want to suggest this news?";
			} 
			break;
		}
		// An unknown type code matches no case, so title is still null when it is set here.
		messageDialog.setText(title);
		
		btnActionNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back finishes the activity without setResult, so the caller receives
				// RESULT_CANCELED.
				ActivityCenterIconMessageDialog.this.onBackPressed();
			}
		});

		btnActionYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The original intent is returned unchanged, with its JSON or name extras, so the
				// caller can act on the item it asked about.
				ActivityCenterIconMessageDialog.this.setResult(RESULT_OK,getIntent());
				finish();
			}
		});

	}
}

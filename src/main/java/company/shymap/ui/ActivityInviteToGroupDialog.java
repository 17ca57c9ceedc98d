/*
 * Shows a small, title-less, dialog-style screen about a group invitation: No closes it, and Yes
 * opens ActivityGroupDetail with request type 1 and the same group JSON extra this screen
 * received. The window is full width and as tall as its content, on a transparent background.
 */
package company.shymap.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

import company.shymap.R;

public class ActivityInviteToGroupDialog extends BaseActivity{

	private final String TYPE_KEY="REQUEST_INVITE_TO_GROUP";
	private int requestTypeValue=0;

	private Button btnNo=null;
	private Button btnYes=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes later here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Bundle extras=getIntent().getExtras();
		requestTypeValue=extras.getInt(TYPE_KEY, 0);

		setContentView(R.layout.activity_left_icon_message_dialog);

		btnYes=(Button)findViewById(R.id.btnYesLeftIconDialog);
		btnNo=(Button)findViewById(R.id.btnNoLeftIconDialog);


		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityInviteToGroupDialog.this.finish();
			}
		});

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Yes opens the group screen without finishing this one, so this screen stays
				// beneath it.
				Intent intent=new Intent(ActivityInviteToGroupDialog.this,ActivityGroupDetail.class);
				intent.putExtra(TYPE_KEY, 1);
				intent.putExtra("group", getIntent().getStringExtra("group"));
				ActivityInviteToGroupDialog.this.startActivity(intent);
			}
		});
	}

}

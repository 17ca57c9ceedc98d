/*
 * Full-width dialog activity that shows a message beside a left-aligned icon, with two buttons
 * that each simply close it.
 */
package company.shymap.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import company.shymap.R;

//Dialog display confirm message with button OK, Cancel
public class ActivityDialogIconLeftText extends BaseActivity {

	private final String TYPE_KEY = "REQUEST_DASHBOARD_SHYMAP";
	private int requestTypeValue = 0;	
	
	private Button btnActionYes = null;
	private Button btnActionNo = null;
	private TextView dialogMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title request must come before setContentView; the transparent background leaves
		// only the layout visible, at full screen width and content height.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		setContentView(R.layout.activity_left_icon_message_dialog);

		dialogMessage = (TextView) findViewById(R.id.dialogMessageLeftIcon);

		btnActionYes = (Button) findViewById(R.id.btnYesLeftIconDialog);
		btnActionNo = (Button) findViewById(R.id.btnNoLeftIconDialog);


		// Both buttons only call finish(), so pressing either closes the dialog in the same way.
		btnActionYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();

			}
		});

		btnActionNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}

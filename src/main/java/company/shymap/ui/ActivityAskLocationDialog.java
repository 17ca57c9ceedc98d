/*
 * A full-width, title-less dialog screen with a transparent window that shows a location question
 * and two buttons. Either button just closes the screen.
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
import android.widget.TextView;

import company.shymap.R;

public class ActivityAskLocationDialog extends BaseActivity {

	//Key
	private final String TYPE_KEY = "REQUEST_DASHBOARD_SHYMAP";

	private int requestTypeValue = 0;
	
	private Button btnActionYes=null;
	private Button btnActionNo=null;
	private TextView askForLocationDialogText = null;
	private TextView askLocationDialogText = null;
	private TextView askLocationDialogName = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window is stretched to full width but only as tall as its content, so the layout
		// appears as a floating panel.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // (must be before
														// setContentView)
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// A transparent window background lets the layout's own shape and corners show instead of
		// the default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.activity_ask_friend_location_dialog);
		askForLocationDialogText = (TextView)findViewById(R.id.askForLocationDialogText);
		askLocationDialogText = (TextView) findViewById(R.id.askLocationDialogText);
		askLocationDialogName = (TextView) findViewById(R.id.askLocationDialogName);

		btnActionYes = (Button) findViewById(R.id.btnYesAskLocationDialog);
		btnActionNo = (Button) findViewById(R.id.btnNoAskLocationDialog);
		
		btnActionYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() is called with no setResult, so a caller waiting on a result gets
				// RESULT_CANCELED and no data.
				finish();
			}
		});
		
		btnActionNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This behaves the same as the Yes button: the screen closes with no result set.
				finish();
			}
		});
	}
}

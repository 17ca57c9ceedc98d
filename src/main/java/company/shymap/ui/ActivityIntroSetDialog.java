/*
 * Confirmation pop-up shown before ActivityIntroSet sends a verification request. It displays the
 * phone number passed in the intent. OK finishes with RESULT_OK, and Cancel finishes without
 * setting a result, so the caller sends nothing.
 */
package company.shymap.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import company.shymap.R;

public class ActivityIntroSetDialog extends BaseActivity {

	private final String TYPE_KEY = "REQUEST_INTRO_SHYMAP";
	private int requestTypeValue = 0;
	
	private Button btnactionintoset_cancel = null;
	private Button btnactionintoset_ok = null;
	
	private TextView textPhone;
	private String phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A ColorDrawable of 0 is fully transparent, so only the dialog layout is drawn over the
		// previous screen.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		// Get request type from the launching intent
		Bundle extras =getIntent().getExtras();
		requestTypeValue= extras.getInt(TYPE_KEY,0);
		phone = (String) extras.get("phone");
		
		setContentView(R.layout.activity_intro_set_dialog);

		textPhone = (TextView) findViewById(R.id.textPhone);
		textPhone.setText(phone);
		
		btnactionintoset_cancel = (Button)findViewById(R.id.btnactionintoset_cancel);
		btnactionintoset_ok = (Button)findViewById(R.id.btnactionintoset_ok);
		
		btnactionintoset_cancel.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing without setResult returns RESULT_CANCELED, which ActivityIntroSet
				// ignores.
				finish();
			}
		});
		
		btnactionintoset_ok.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
}

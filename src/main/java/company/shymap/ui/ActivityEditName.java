/*
 * Screen for changing the signed-in user's display name. It prefills the field from the user
 * cached in ShymapClient, checks the trimmed input's length on save, and sends the name to the
 * server behind a progress dialog. On success it writes the new name into the cached user, calls
 * storeUser, and closes once the success alert is dismissed. On failure it shows the server's
 * error message and stays open so the user can try again.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilText;

import retrofit.client.Response;

public class ActivityEditName extends BaseActivity {
	private ModelUser user;
	private EditText textName;
	private TextView textNameLength;
	public TextView title = null;
	private ImageView imageHeader = null;
	public Button btnBack = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Read user information
		setContentView(R.layout.activity_main);
		LinearLayout layoutProfileUser = (LinearLayout)findViewById(R.id.containerContent);
		// Cached signed-in user, read here only to prefill the field; the success handler updates
		// ShymapClient's user directly.
		user = ShymapClient.getUser();
		getLayoutInflater().inflate(R.layout.activity_edit_name, layoutProfileUser, true);
		
		findViewById(R.id.headerPage);
		imageHeader = (ImageView)findViewById(R.id.imageHeader);
		btnBack = (Button)findViewById(R.id.btnBackHeader);

		imageHeader.setVisibility(View.GONE);
		btnBack.setVisibility(View.VISIBLE);
		
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();				
			}
		});
		
        // The shared header is set up for a sub-page: logo hidden, back button shown, split and
        // right side hidden, and the title inset 20 pixels from the left.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout headerSplit = (LinearLayout)findViewById(R.id.headerSplit);
		headerSplit.setVisibility(View.GONE);
		
		title = (TextView)findViewById(R.id.titleHeader);
		title.setVisibility(View.VISIBLE);
		title.setText("Display Name");
		llp.setMargins(20, 0, 0, 0);
		title.setLayoutParams(llp);
		
		LinearLayout rightHeader = (LinearLayout)findViewById(R.id.rightHeader);
		rightHeader.setVisibility(View.INVISIBLE);
		
		textName = (EditText)findViewById(R.id.textName);
		textName.setText(user.users_oauth_name);
		textNameLength = (TextView) findViewById(R.id.textNameLength);
		// The counter is set up with 20 as its limit, the upper bound named in the error message;
		// the save handler checks only the lower bound.
		UtilText.setupInputTextCounter(textName, textNameLength, 20);
		
		//Get buttons
		View buttonSave = findViewById(R.id.btnSave);
		
		//Handle buttons
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//Read input
				final String nameInput = getNameInput();
				
				//Check data
				if (nameInput.length() < 4) {
					//Show error
					UtilDialog.showAlert(ActivityEditName.this, "Error", "Name must be between 4 and 20 characters");					
				} else {
					//Update
					final ProgressDialog progress = UtilDialog.showProgress(ActivityEditName.this, "", "Please wait");
					ShymapClient.getApiService().changeProfile(nameInput, new ShymapCallback<Object>() {
						@Override
						public void onSuccess(Object arg0, Response arg1) {
							progress.dismiss();

							//Show confirmation
							AlertDialog alert = UtilDialog.showAlert(ActivityEditName.this, "Success", "Display name has been changed");
							
							//Update user information
							ShymapClient.getUser().users_oauth_name = nameInput;
							ShymapClient.getInstance().storeUser(ActivityEditName.this);
							
							//Setup dismiss listener
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									// Close this page
									ActivityEditName.this.finish();
								}
							});
						}
						
						@Override
						public void onFailure(ShymapError error) {
							progress.dismiss();
							UtilDialog.showAlert(ActivityEditName.this, "Error", error.message);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Trimmed, so surrounding spaces are neither counted by the length check nor sent to the
	 * server.
	 */
	private String getNameInput() {
		return textName.getText().toString().trim();
	}
}

/*
 * Screen for setting the signed-in user's username, shown as User ID. It prefills the field from
 * the user cached in ShymapClient, checks the input's length on save, and sends it to the server
 * behind a progress dialog. On success it writes the new username into the cached user, calls
 * storeUser, and closes once the success alert is dismissed. On failure it shows the server's
 * error message and stays open.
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

public class ActivityEditUsername extends BaseActivity {
	private ModelUser user;
	private EditText textUsername;
	private TextView textUsernameLength;
	private ImageView imageHeader = null;
	public TextView title = null;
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
		getLayoutInflater().inflate(R.layout.activity_edit_username, layoutProfileUser, true);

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
		title.setText("User ID");
		llp.setMargins(20, 0, 0, 0);
		title.setLayoutParams(llp);

		LinearLayout rightHeader = (LinearLayout)findViewById(R.id.rightHeader);
		rightHeader.setVisibility(View.INVISIBLE);
		
		textUsername = (EditText)findViewById(R.id.textUsername);
		// A user who has no username yet gets an empty field.
		textUsername.setText(user.shymap_username == null ? "" : user.shymap_username);
		textUsernameLength = (TextView) findViewById(R.id.textUsernameLength);
		// The counter is set up with 20 as its limit, the upper bound named in the error message;
		// the save handler checks only the lower bound.
		UtilText.setupInputTextCounter(textUsername, textUsernameLength, 20);
		
		//Get buttons
		View buttonSave = findViewById(R.id.btnSave);
		
		//Handle buttons
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//Read input
				final String usernameInput = getUsernameInput();
				
				//Check data
				if (usernameInput.length() < 4) {
					//Show error
					UtilDialog.showAlert(ActivityEditUsername.this, "Error", "Username must be between 4 and 20 characters");					
				} else {
					//Update
					final ProgressDialog progress = UtilDialog.showProgress(ActivityEditUsername.this, "", "Please wait");
					ShymapClient.getApiService().setUsername(usernameInput, new ShymapCallback<Object>() {
						@Override
						public void onSuccess(Object arg0, Response arg1) {
							progress.dismiss();

							//Show confirmation
							AlertDialog alert = UtilDialog.showAlert(ActivityEditUsername.this, "Success", "User ID has been changed");
							
							//Update user information
							ShymapClient.getUser().shymap_username = usernameInput;
							ShymapClient.getInstance().storeUser(ActivityEditUsername.this);
							
							//Setup dismiss listener
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									// Close this page
									ActivityEditUsername.this.finish();
								}
							});
						}
						
						@Override
						public void onFailure(ShymapError error) {
							progress.dismiss();
							UtilDialog.showAlert(ActivityEditUsername.this, "Error", error.message);
						}
					});
				}
			}
		});
	}
	
	private String getUsernameInput() {
		// Returned as typed, not trimmed, so leading and trailing spaces are both counted in the
		// length check and sent to the server.
		return textUsername.getText().toString();
	}
}

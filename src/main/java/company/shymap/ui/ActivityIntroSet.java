/*
 * Runs the phone-number login and registration screen, with a Facebook login path beside it. The
 * launching intent's request type picks the title and button label (1 means registration, anything
 * else shows the login labels). The user picks a country through ActivitySelectCountry and types a
 * phone number. onLogin then opens ActivityIntroSetDialog for confirmation, and an OK result makes
 * onActivityResult call the phone login or register endpoint and then open ActivityIntroSetVerify.
 * The Facebook path opens a publish session and then hands off to loginShymapWithFacebook, which
 * exchanges the Facebook token for Shymap tokens and loads the user before routing onward.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelCountry;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapAuthsBypassFacebookResponse;
import company.shymap.service.response.ShymapAuthsSigninResponse;
import company.shymap.utils.UtilDialog;

import java.util.Arrays;
import java.util.List;

import retrofit.client.Response;

public class ActivityIntroSet extends BaseActivity {

	/**
	 * Extra key for the request type. ActivityIntroSetDialog reads the same literal, and it is
	 * also written into the intents for ActivityIntroSetVerify, so it must stay identical across
	 * these screens.
	 */
	private final String TYPE_KEY = "REQUEST_INTRO_SHYMAP";
	/**
	 * onActivityResult tests these codes in an if/else chain before
	 * Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE. A clash with that code would send the Facebook
	 * result into the wrong branch.
	 */
	private final int SELECT_COUNTRY_REQUEST_CODE = 1;
	private final int SEND_VERIFICATION_REQUEST_CODE = 2;
	public Button btnBack = null;
	public TextView title;
   
    /**
     * 0 is login and 1 is registration. Other values get the login labels, but onActivityResult
     * calls neither endpoint for them.
     */
    private int requestTypeValue = 0;
    private Button btnactionintoset = null;
    
    public TextView textCountry = null;
    private ImageView imageHeader = null;
    private EditText textPhone;
    /**
     * Stays null until ActivitySelectCountry returns RESULT_OK. onLogin refuses to continue while
     * it is null, and both the phone request (country.code) and gotoVerify (as JSON) read it.
     */
    private ModelCountry country = null;
    
    private UiLifecycleHelper uiHelper;
    
    /**
     * Every Facebook open in this class requests this list, both the cached-token reopen in
     * onCreate and onLoginViaFB. Because it includes publish_actions, the sessions are opened with
     * openForPublish.
     */
    private List<String> permissions = Arrays.asList("email", "publish_actions", "user_birthday", "user_interests", "user_about_me",
			"user_religion_politics", "user_work_history", "user_location",
			"user_hometown", "user_education_history", "user_relationship_details", "user_friends");

	/**
	 * One callback is shared by uiHelper and the session set up in onCreate. It only forwards to
	 * onSessionStateChange, which only logs.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The helper is created and given onCreate before any session work below. The lifecycle
		// overrides at the end of the class forward to it.
		uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
		// The shared shell layout supplies the header views looked up below, and this screen's own
		// content is inflated into its containerContent.
		setContentView(R.layout.activity_main);
		LinearLayout layoutIntroSet = (LinearLayout) findViewById(R.id.containerContent);
		getLayoutInflater().inflate(R.layout.activity_intro_set, layoutIntroSet, true);
		
		// Get request type from the launching intent
		Bundle extras =getIntent().getExtras();
		// getExtras() must not be null here. When the key is missing, getInt falls back to 0,
		// which is login.
		requestTypeValue= extras.getInt(TYPE_KEY,0);
		
		// image header
		findViewById(R.id.headerPage);
		LinearLayout leftHeader = (LinearLayout) findViewById(R.id.leftHeader);
				
		leftHeader.setVisibility(View.INVISIBLE);
		
		
		// header
		LinearLayout headerSplit = (LinearLayout)findViewById(R.id.headerSplit);
		headerSplit.setVisibility(View.GONE);
		
		title = (TextView)findViewById(R.id.titleHeader);
		title.setVisibility(View.VISIBLE);
		title.setText((requestTypeValue == 1) ? "Registration" : "Login");
		
		textCountry = (TextView)findViewById(R.id.textnamecountry);
		updateTextCountry();
		
		textPhone = (EditText)findViewById(R.id.textPhone);
		
		LinearLayout rightHeader = (LinearLayout)findViewById(R.id.rightHeader);
		rightHeader.setVisibility(View.INVISIBLE);
		
		btnactionintoset = (Button)findViewById(R.id.btnactionintoset);
		// Registration shows the verify label and login shows the next label. Both lead to the
		// same onLogin flow.
		btnactionintoset.setText(getResources().getString(
				(requestTypeValue == 1) ?
				R.string.shymap_action_signintext_verify :
				R.string.shymap_action_signintext_next)	);
		
		View layoutcountry = (View) findViewById(R.id.layoutcountry);
		// The chosen country comes back through onActivityResult under
		// SELECT_COUNTRY_REQUEST_CODE.
		layoutcountry.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityIntroSet.this, ActivitySelectCountry.class);
        		startActivityForResult(intent, SELECT_COUNTRY_REQUEST_CODE); 
			}
		});
		
		// This runs only when no session is active: one is restored from saved state, else a new
		// one is created. It is opened only if a cached token was loaded, so no login UI appears
		// here; for publish, as the Facebook button does, since the permissions include a publish one.
		Session session = Session.getActiveSession();
		
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, callback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			session.addCallback(callback);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForPublish(new Session.OpenRequest(this).setCallback(callback).setPermissions(permissions));
			}
		}
		
		// A pending verification saved under ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY is
		// read back as IntentData. The verify screen is then started on top of this one with the
		// stored request type, country and phone. If the key is absent or holds null, nothing
		// happens.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		if(prefs.contains(ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY)) {
			String introJson = prefs.getString(
					ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY, null);
			if(introJson != null) {
				ActivityIntroSetVerify.IntentData intentData = Statics.gson.fromJson(
						introJson, ActivityIntroSetVerify.IntentData.class);
				Intent intent = new Intent(this, ActivityIntroSetVerify.class);
				intent.putExtra(TYPE_KEY, intentData.requestTypeValue);
				intent.putExtra("country", intentData.country) ;
				intent.putExtra("phone", intentData.phone) ;
				startActivity(intent);
			}
		}
	}
	
	
	/**
	 * Shows a placeholder until a country is set. Otherwise it shows name and code, e.g. name
	 * "Kenya" with phonecode 254 displays "Kenya (+254)".
	 */
	private void updateTextCountry() {
		if(country == null) {
			textCountry.setText("Select a country");
		} else {
			textCountry.setText(country.name + " (+" +country.phonecode+ ")");
		}
	}
	
	/**
	 * Click handler for the phone path. It checks the country before the phone number, so with
	 * neither set only the country alert appears. When both pass, it opens the confirmation dialog
	 * for a result, passing the trimmed phone.
	 */
	public void onLogin(View v) {
		if(country == null) {
			UtilDialog.showAlert(this, "", "Please select a country");
		} else if(getPhoneNumberInput().trim().length() == 0) {
			UtilDialog.showAlert(this, "", "Please input your phone number");
		} else {
			Intent intent = new Intent(this, ActivityIntroSetDialog.class);
			intent.putExtra(TYPE_KEY, requestTypeValue);
			intent.putExtra("phone", getPhoneNumberInput()) ;
			startActivityForResult(intent, SEND_VERIFICATION_REQUEST_CODE);
		}
	}
	
	/**
	 * Returns the trimmed text, so " 0812 " becomes "0812". A field of only spaces therefore
	 * counts as empty in onLogin.
	 */
	private String getPhoneNumberInput() {
		return textPhone.getText().toString().trim();
	}
	
	/**
	 * Only logs. No navigation happens on state changes. The Facebook login continues from
	 * onActivityResult or onLoginViaFB instead.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			Log.d("FB", "Logged in...");
		} else if (state.isClosed()) {
			Log.d("FB", "Logged out...");
		}
	}

	/**
	 * If the active session is already open, it goes straight to the Shymap exchange. Otherwise it
	 * opens a fresh session for publish with Facebook single sign-on suppressed and no callback.
	 * The outcome arrives in onActivityResult under Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE.
	 */
	public void onLoginViaFB(View v) {
		
		Session curSession = (Session.getActiveSession());
		// A missing or closed session is replaced with a new one, so the isOpened check below
		// always has a session to query.
		if (curSession == null || curSession.getState().isClosed()) {
			curSession = (new Session.Builder(this)).build();
			Session.setActiveSession(curSession);
		}
		
		if (curSession.isOpened()) {
			loginShymapWithFacebook();
		} else if (!curSession.isOpened()) {
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
			openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
			openRequest.setCallback(null);
			openRequest.setPermissions(permissions);
			Session openSession = (new Session.Builder(this)).build();
			Session.setActiveSession(openSession);
			openSession.openForPublish(openRequest);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	  
		Session session = Session.getActiveSession();

		// Re-reports the state of an already opened or closed session on each resume. With the
		// current onSessionStateChange this only writes a log line.
		if (session != null && (session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == SELECT_COUNTRY_REQUEST_CODE) {
			if(resultCode == RESULT_OK) {
				// On RESULT_OK the picker must return data whose "country" extra is a JSON string.
				// It is parsed with the shared Gson into ModelCountry.
				String countryJson = (String) data.getExtras().get("country");
				country = Statics.gson.fromJson(countryJson, ModelCountry.class);
				updateTextCountry();
			}
		} else
		if(requestCode == SEND_VERIFICATION_REQUEST_CODE) {
			if(resultCode == RESULT_OK) {
				
				// The phone is read again from the field when the dialog returns, not taken from
				// the value passed to the dialog.
				final String phone = getPhoneNumberInput();
				final ProgressDialog progressDialog = UtilDialog.showProgress(
						this, "", "Please wait");
				
				// A single callback serves both login and register. On success, gotoVerify runs
				// only when the success alert is dismissed. On failure, the server's message is
				// shown and the user stays on this screen.
				ShymapCallback<Object> callback = new ShymapCallback<Object>() {
					@Override
					public void onSuccess(Object obj, Response response) {
						progressDialog.dismiss();
						
						AlertDialog alertDialog = UtilDialog.showAlert(
								ActivityIntroSet.this,
								"Success",
								getString(R.string.shymap_action_intro_set_success_alert)
								);
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    			
			    			@Override
			    			public void onDismiss(DialogInterface arg0) {
			    				gotoVerify();
			    			}
			    		});
					}
					
					@Override
					public void onFailure(ShymapError error) {
						progressDialog.dismiss();
						UtilDialog.showAlert(
								ActivityIntroSet.this,
								"Error",
								error.message
						);
					}
				};
				
				// Only 0 (login) and 1 (register) send a request. Both send the trimmed phone and
				// the selected country's code.
				if(requestTypeValue == 0) {
					// login
					ShymapClient.getApiService().phoneAuthsLogin(
							phone,
							country.code,
							callback
					);
				} else
				if(requestTypeValue == 1) {
					// register
					ShymapClient.getApiService().phoneAuthsRegister(
							phone,
							country.code,
							callback
					);
				}
			}
		} else if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
		{			
			// Both the UI helper and the active session receive the authorization result so the
			// SDK can finish opening the session.
			uiHelper.onActivityResult(requestCode, resultCode, data);
			if ((Session.getActiveSession()) != null)
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			
			Session curSession = (Session.getActiveSession());
			if (curSession == null || curSession.getState().isClosed()) {
				curSession = (new Session.Builder(this)).build();
				Session.setActiveSession(curSession);
			}
			
			// Once open, openActiveSession re-attaches a callback that requests /me. Only when
			// that request returns a user does the Shymap exchange start. A null user stops the
			// flow with no message.
			if (curSession.isOpened()) {
				Session.openActiveSession(this, true, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened()) {
							Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, com.facebook.Response response) {
									if (user != null) {
										loginShymapWithFacebook();
									}
								}
							});
						}
					}
				});
			}
			
		}
	}
	
	/**
	 * Chains three calls under one progress dialog. First, the Facebook access token is exchanged
	 * for a temporary token. Second, authsSignin trades that for the full token. Third, the
	 * current user is loaded and the app moves on. Each failure dismisses the dialog and shows an
	 * alert. The active Facebook session must be non-null here.
	 */
	private void loginShymapWithFacebook()
	{
		final ProgressDialog progressDialog = UtilDialog.showProgress(
			this, "Loading", "Logging in. Please wait");
		
		Session session = Session.getActiveSession();
		String fbToken = session.getAccessToken();
		
		ShymapClient.getApiService().authsBypassFacebook(
			fbToken,
			new ShymapCallback<ShymapAuthsBypassFacebookResponse>() {
				@Override
				public void onSuccess(
					ShymapAuthsBypassFacebookResponse response,
					Response httpResponse) {
					Log.d("Shymap", "Shymap Temporary Token " + response.temporaryToken);
					// The temporary token must be set before authsSignin, whose only argument is
					// the callback.
					ShymapClient.setToken(response.temporaryToken);
					
					ShymapClient.getApiService().authsSignin(
							new ShymapCallback<ShymapAuthsSigninResponse>() {
								@Override
								public void onSuccess(
									ShymapAuthsSigninResponse response,
									Response httpResponse) {
									Log.d("Shymap", "Shymap Token " + response.token);
									// The full token replaces the temporary one on the client and
									// is then persisted through storeToken.
									ShymapClient.setToken(response.token);
									ShymapClient.getInstance().storeToken(
										ActivityIntroSet.this);
									
			                        // getting the user data
			                        Double rand = Math.random();
			                        
			                        // A random double is passed as a string, e.g. "0.4173...", as
			                        // getUserMe's first argument.
			                        ShymapClient.getApiService().getUserMe(
			                            rand.toString(),
			                            new ShymapCallback<ModelUser[]>() {
			                                @Override
			                                public void onSuccess(ModelUser[] arrUser,
			                                    Response httpResponse) {
			                                    progressDialog.dismiss();
			                                    
			                                    // The response is an array, and only its first
			                                    // element is used as the signed-in user.
			                                    Log.d("Shymap", "Shymap User " + arrUser[0].toString());
			                                    ShymapClient.setUser(
			                                        ActivityIntroSet.this, arrUser[0]);
			                                    
			                                    // setUser has just stored the user that
			                                    // gotoDashboard reads through
			                                    // ShymapClient.getUser().
			                                    gotoDashboard();
			                                }
			                                
			                                @Override
			                                public void onFailure(ShymapError error) {
			                                    progressDialog.dismiss();
			                                    Log.e("Shymap",
			                                        "Error getting /user/me: "
			                                            +error.message);
			                                    UtilDialog.showAlert(
			                                        ActivityIntroSet.this,
			                                        "Error",
			                                        "Cannot login to Shymap: "
			                                            +error.message);
			                                }
			                            });
									
									
								}
								
								@Override
								public void onFailure(ShymapError error) {
									progressDialog.dismiss();
									Log.e("Shymap", "Error exchanging token: "
											+ error.message);
									UtilDialog.showAlert(
											ActivityIntroSet.this,
											"Error",
											"Cannot login to Shymap: "
													+ error.message);
									// clearToken is called only on this step's failure, not on the
									// /user/me or Facebook-exchange failures.
									ShymapClient.getInstance().clearToken(ActivityIntroSet.this);
								} 
							});
				}
				
				@Override
				public void onFailure(ShymapError error) {
					progressDialog.dismiss();
					Log.e("Shymap", "Error auth facebook: " + error.message);
					UtilDialog.showAlert(ActivityIntroSet.this, "Error",
							"Cannot login to Shymap: " + error.message);
				}
			});
	}
	
	/**
	 * Reads country_id from the user stored by setUser in loginShymapWithFacebook.
	 */
	private void gotoDashboard() {
        // A user without a country goes to country selection in MODE_REGISTER, and this screen stays in
        // the back stack. Otherwise the dashboard starts a fresh task, so Back does not return
        // here.
        if (ShymapClient.getUser().country_id == null) {
            Intent intent = new Intent(ActivityIntroSet.this,
                ActivitySelectCountry.class);
            intent.putExtra(ActivitySelectCountry.KEY_MODE, ActivitySelectCountry.MODE_REGISTER);
            startActivity(intent);
        } else {
            Intent intent = new Intent(ActivityIntroSet.this, ActivityDashboard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
	}
	
	/**
	 * Passes the country as JSON and the phone read again from the field. This activity is not
	 * finished, so it stays under the verify screen.
	 */
	private void gotoVerify() {
		Intent intent = new Intent(this, ActivityIntroSetVerify.class);
		intent.putExtra(TYPE_KEY, requestTypeValue);
		intent.putExtra("country", Statics.gson.toJson(country)) ;
		intent.putExtra("phone", getPhoneNumberInput()) ;
		startActivity(intent);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /**
     * uiHelper saves the Facebook session into the bundle, which onCreate reads back through
     * Session.restoreSession.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

}

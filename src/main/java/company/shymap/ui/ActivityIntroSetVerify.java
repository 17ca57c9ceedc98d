/*
 * Drives the phone verification step of either login or registration: the launching intent picks
 * the flow, the phone and the country, and the screen collects an SMS code, verifies it with the
 * server and signs the user in. A successful verify hands its temporary token to loginShymap,
 * which exchanges it for a session token, fetches the current user and then moves on to the next
 * screen. A resend button is locked by a 90 second cooldown. The cooldown's end time is kept both
 * in a field and in shared preferences, so it survives the activity being recreated until finish
 * clears it. Codes that arrive as local broadcasts are typed in and verified automatically.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.SMSBroadcastReceiver;
import company.shymap.Statics;
import company.shymap.model.ModelCountry;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapAuthsSigninResponse;
import company.shymap.service.response.ShymapPhoneAuthsLoginVerifyResponse;
import company.shymap.service.response.ShymapPhoneAuthsRegisterVerifyResponse;
import company.shymap.utils.UtilDevice;
import company.shymap.utils.UtilDialog;

import java.util.Calendar;
import java.util.Date;

import retrofit.client.Response;

public class ActivityIntroSetVerify extends BaseActivity {

    ////////////////////////////////////////////////////////////////////////
    // Constants

    public static String PREFERENCES_INTRO_VERIFY = "ActivityIntroSetVerify";
    /**
     * Stored as epoch milliseconds; checkSavedCooldownTime reads it back, and finish removes it
     * together with the saved intent copy.
     */
    public static String PREFERENCES_COOLDOWN_TIME = "ActivityIntroSetVerify.cooldownTime";

    ////////////////////////////////////////////////////////////////////////
    // Types

    public static class IntentData {
        /**
         * Serialized with Gson under PREFERENCES_INTRO_VERIFY; onResume uses verifyCode only when
         * the stored copy carries one.
         */
        public int requestTypeValue;
        public String phone;
        public String country;
        public String verifyCode = null;
    }
    ////////////////////////////////////////////////////////////////////////
    // Member

    private Button btnactionintoset;

    /**
     * Extra key shared with the next activity: read here for the flow type and written again in
     * gotoNextActivity.
     */
    private final String TYPE_KEY = "REQUEST_INTRO_SHYMAP";
    /**
     * 0 selects the login endpoints and 1 the register endpoints; with any other value, resend and
     * verify send no request.
     */
    private int requestTypeValue = 0;

    private Button buttonResend = null;

    private EditText textVerifyCode;
    private TextView textCountdown;

    public Button btnBack = null;
    public TextView title = null;
    private ImageView imageHeader = null;

    private String phone;
    private ModelCountry country;

    /**
     * End of the resend cooldown; startCountdown must set it before countdownRunnable first runs,
     * because the runnable reads it on every tick.
     */
    private Date cooldownTime;

    ////////////////////////////////////////////////////////////////////////
    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate
        setContentView(R.layout.activity_main);
        LinearLayout layoutIntroSetVerify = (LinearLayout) findViewById(R.id.containerContent);
        getLayoutInflater().inflate(R.layout.activity_intro_set_verify, layoutIntroSetVerify, true);

        // Save Intent data
        Bundle extras = getIntent().getExtras();
        IntentData intentData = new IntentData();
        // Requires the launching intent to carry extras; a missing type defaults to 0, the login
        // flow.
        intentData.requestTypeValue = extras.getInt(TYPE_KEY, 0);
        intentData.phone = extras.getString("phone");
        intentData.country = extras.getString("country");

        requestTypeValue =  intentData.requestTypeValue;
        phone = intentData.phone;
        // The country arrives as a JSON string and is parsed once; its code goes with every
        // request.
        country = Statics.gson.fromJson(intentData.country, ModelCountry.class);

        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Saves the launch data so onResume can read it back; this copy leaves verifyCode null,
        // and commit writes synchronously.
        sp.edit().putString(PREFERENCES_INTRO_VERIFY, Statics.gson.toJson(intentData)).commit();

        /**
         * init Header
         */
        View header=findViewById(R.id.headerPage);
        imageHeader=(ImageView) findViewById(R.id.imageHeader);
        btnBack=(Button) findViewById(R.id.btnBackHeader);
        imageHeader.setVisibility(View.GONE);

        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityIntroSetVerify.this.onBackPressed();
            }
        });
        LinearLayout split=(LinearLayout) findViewById(R.id.headerSplit);
        split.setVisibility(View.GONE);

        title=(TextView) findViewById(R.id.titleHeader);
        title.setVisibility(View.VISIBLE);

        // Any value other than 1 shows the login title.
        title.setText(requestTypeValue == 1 ? "Registration" : "Login");


        /**
         * end initialize Header
         */

        textVerifyCode = (EditText)findViewById(R.id.textVerifyCode);
        textCountdown = (TextView) findViewById(R.id.textCountdown);
        textCountdown.setText("");
        LinearLayout rightHeader=(LinearLayout) findViewById(R.id.rightHeader);
        rightHeader.setVisibility(View.INVISIBLE);
        btnactionintoset = (Button) findViewById(R.id.btnactionintoset);
        btnactionintoset.setText(getResources().getString(requestTypeValue == 1 ? R.string.shymap_action_signintext_next : R.string.shymap_action_signintext_btnsigin));
        btnactionintoset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickVerify();
            }
        });

        buttonResend = (Button) findViewById(R.id.btnactionintoset_resend);
        // Resend asks the server for a new code through the same login or register endpoint this
        // flow uses; on success, dismissing the alert starts a fresh 90 second cooldown rather
        // than reusing the saved one.
        buttonResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = UtilDialog.showProgress(ActivityIntroSetVerify.this, "", "Please wait");

                ShymapCallback<Object> callback = new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object model, Response response) {
                        progressDialog.dismiss();
                        AlertDialog alert = UtilDialog.showAlert(ActivityIntroSetVerify.this, "Success", getString(R.string.shymap_action_intro_set_success_alert));
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Restart cooldown
                                startCountdown(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progressDialog.dismiss();
                        UtilDialog.showAlert(ActivityIntroSetVerify.this, "Error", error.message);
                    }
                };
                if(requestTypeValue == 0) {
                    ShymapClient.getApiService().phoneAuthsLogin(phone, country.code, callback);
                }
                else if (requestTypeValue == 1) {
                    ShymapClient.getApiService().phoneAuthsRegister(phone, country.code, callback);
                }
            }
        });

        // Activate
        startCountdown(true);
        // The first countdown prefers a saved end time, so a recreated activity keeps the old
        // deadline instead of getting a new 90 seconds; the SMS receiver stays enabled until
        // finish.
        SMSBroadcastReceiver.setEnabled(this, true);
    }

    @Override
    public void finish() {
        // Clears both preference keys so the next verification starts with no saved data or
        // cooldown, then turns the SMS receiver off before finishing.
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        sp.edit()
            .remove(PREFERENCES_INTRO_VERIFY)
            .remove(PREFERENCES_COOLDOWN_TIME)
            .commit();
        SMSBroadcastReceiver.setEnabled(this, false);
        super.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticking while paused; removeCallbacks drops every queued instance, and
        // onResume posts it again.
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * Returns null when no cooldown was saved; otherwise returns the stored millisecond value as a
     * Date.
     */
    private Date checkSavedCooldownTime() {
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        Date time = null;
        if(sp.contains(PREFERENCES_COOLDOWN_TIME)) {
            Long ms = sp.getLong(PREFERENCES_COOLDOWN_TIME, 0);
            time = new Date(ms);
        }

        return time;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the ticker; this relies on cooldownTime having been set by the startCountdown
        // call in onCreate.
        countdownHandler.post(countdownRunnable);
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if(sp.contains(PREFERENCES_INTRO_VERIFY)) {
            String json = sp.getString(PREFERENCES_INTRO_VERIFY, null);
            if(json != null) {
                IntentData intentData = Statics.gson.fromJson(json, IntentData.class);
                // The field is filled only when the stored copy has a non-null verifyCode.
                if(intentData.verifyCode != null)
                    textVerifyCode.setText(intentData.verifyCode);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so it gets no broadcasts
        // while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(smsVerifyReceiver,
                new IntentFilter("company.shymap.SMSBroadcastReceiver::onSMSVerifyReceived"));
    }

    private Handler countdownHandler = new Handler();
    private Runnable countdownRunnable = new Runnable() {
        public void run() {
            long currentTime = new Date().getTime();
            // Whole seconds left, truncated: with 90,500 ms left the label shows (90 s), while 800
            // ms left gives 0 and ends the countdown.
            long timeDiff = (cooldownTime.getTime() - currentTime) / 1000;
            if(timeDiff > 0) {
                textCountdown.setText("(" + timeDiff + " s)");
                // Reschedules itself every second until the deadline has passed.
                countdownHandler.postDelayed(this, 1000);
            } else {
                textCountdown.setText("");
                // Resend is enabled only here, once the cooldown is over.
                buttonResend.setEnabled(true);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsVerifyReceiver);
    }

    private String getVerifyCodeInput() {
        // Surrounding whitespace is trimmed, so a code made only of spaces counts as empty.
        return textVerifyCode.getText().toString().trim();
    }

    BroadcastReceiver smsVerifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String verifyCode = intent.getStringExtra("verifyCode");
            textVerifyCode.setText(verifyCode);
            // A received code is verified at once, without the user pressing the button.
            onClickVerify();
        }
    };

    private void onClickVerify() {
        // Empty input only shows an alert; otherwise the progress dialog stays open until
        // loginShymap completes or a failure dismisses it.
        if(getVerifyCodeInput().length() == 0) {
            UtilDialog.showAlert(this, "", "Please enter verification code");
        } else {
            final ProgressDialog progressDialog = UtilDialog.showProgress(this, "", "Please wait");

            String verifyCode = getVerifyCodeInput();
            // Login and registration verification differ only in the endpoint; each hands its
            // temporary token and the open progress dialog to loginShymap.
            if(requestTypeValue == 0) {
                ShymapClient.getApiService().phoneAuthsLoginVerify(phone, country.code, verifyCode, new ShymapCallback<ShymapPhoneAuthsLoginVerifyResponse>() {
                    @Override
                    public void onSuccess(ShymapPhoneAuthsLoginVerifyResponse response, Response httpResponse) {
                        UtilDevice.closeSoftKeyboard(ActivityIntroSetVerify.this, textVerifyCode);
                        loginShymap(response.temporaryToken, progressDialog);
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progressDialog.dismiss();
                        UtilDialog.showAlert(ActivityIntroSetVerify.this, "Error", "Error verifying: " + error.message);
                    }
                });
            } else if (requestTypeValue == 1) {
                ShymapClient.getApiService().phoneAuthsRegisterVerify(phone, country.code, verifyCode, new ShymapCallback<ShymapPhoneAuthsRegisterVerifyResponse>() {
                    @Override
                    public void onSuccess(ShymapPhoneAuthsRegisterVerifyResponse response, Response httpResponse) {
                        UtilDevice.closeSoftKeyboard(ActivityIntroSetVerify.this, textVerifyCode);
                        loginShymap(response.temporaryToken, progressDialog);
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progressDialog.dismiss();
                        UtilDialog.showAlert(ActivityIntroSetVerify.this, "Error", "Error verifying: " + error.message);
                    }
                });
            }
        }
    }

    /**
     * Two-step sign-in: the temporary token is set before authsSignin, and that call's response
     * token replaces it and is stored before the user is fetched. Whichever step ends the chain
     * dismisses the progress dialog.
     */
    private void loginShymap(final String temporaryToken, final ProgressDialog progressDialog) {
        Log.d("Shymap", "Shymap Temporary Token received");
        ShymapClient.setToken(temporaryToken);
        ShymapClient.getApiService().authsSignin(new ShymapCallback<ShymapAuthsSigninResponse>() {
            @Override
            public void onSuccess(ShymapAuthsSigninResponse response, Response httpResponse) {
                Log.d("Shymap", "Shymap Token received");
                ShymapClient.setToken(response.token);
                ShymapClient.getInstance().storeToken(ActivityIntroSetVerify.this);
                // A new random number is passed as a string on each call to getUserMe.
                Double rand = Math.random();
                ShymapClient.getApiService().getUserMe(rand.toString(), new ShymapCallback<ModelUser[]>() {
                    @Override
                    public void onSuccess(ModelUser[] model, Response response) {
                        progressDialog.dismiss();
                        // The response is an array, and its first element is taken as the
                        // signed-in user.
                        Log.d("Shymap", "Shymap User " + model[0].toString());
                        ShymapClient.setUser(ActivityIntroSetVerify.this, model[0]);

                        gotoNextActivity();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        progressDialog.dismiss();
                        Log.e("Shymap", "Error getting /user/me: " + error.message);
                        UtilDialog.showAlert(ActivityIntroSetVerify.this, "Error", "Cannot login to Shymap: " + error.message);
                    }
                });
            }

            @Override
            public void onFailure(ShymapError error) {
                progressDialog.dismiss();
                Log.e("Shymap", "Error exchanging token: " + error.message);
                UtilDialog.showAlert(ActivityIntroSetVerify.this, "Error", "Cannot login to Shymap: " + error.message);
                // After a failed exchange the stored client token is cleared.
                ShymapClient.getInstance().clearToken(ActivityIntroSetVerify.this);
            }
        });
    }

    private void gotoNextActivity() {
        // Move to next acivity
        Intent intent = null;
        // Registration continues to the registration screen in the same task; login opens the
        // dashboard in a new task that clears the old one, so back cannot return here. Either way,
        // finish removes the saved verify state.
        if(requestTypeValue == 1) {
            intent = new Intent(this, ActivityIntroSetRegistration.class);
        }
        else {
            intent = new Intent(this, ActivityDashboard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra(TYPE_KEY, requestTypeValue);
        startActivity(intent);
        this.finish();
    }

    /**
     * Disables resend and sets the deadline to 90 seconds from now, or, when asked, to the saved
     * deadline if one exists; it then saves the deadline and starts the ticker. For example, a
     * call at time t with nothing saved stores t plus 90,000 ms.
     */
    private void startCountdown(boolean useCheckSavedCooldown) {
        buttonResend.setEnabled(false);

        // Initialize cooldown
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, 90);
        cooldownTime = c.getTime();

        if(useCheckSavedCooldown) {
            // Check saved cooldown if needed (only during initialize)
            Date checkSavedTime = checkSavedCooldownTime();
            // A saved deadline that is already past makes the first tick re-enable resend at once.
            if(checkSavedTime != null) {
                cooldownTime = checkSavedTime;
            }
        }

        // Save cooldown
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        sp.edit().putLong(PREFERENCES_COOLDOWN_TIME, cooldownTime.getTime()).commit();

        // Activate handler
        countdownHandler.post(countdownRunnable);
    }
}

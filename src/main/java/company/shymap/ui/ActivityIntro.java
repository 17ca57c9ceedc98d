/*
 * Start screen with two buttons that open ActivityIntroSet with request type 0 for sign in or 1
 * for a new user, passed under TYPE_KEY. In onCreate, if the shared preferences hold a JSON entry
 * saved under ActivityIntroSetVerify's key, it opens ActivityIntroSet straight away with the
 * request type read from that entry.
 */
package company.shymap.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import company.shymap.R;
import company.shymap.Statics;

public class ActivityIntro extends BaseActionBarActivity {
    /**
     * Extra key that ActivityIntroSet reads to tell the sign-in flow (0) from the new-user flow
     * (1).
     */
    private final String TYPE_KEY = "REQUEST_INTRO_SHYMAP";

    private Button btnsignin = null;
    private Button btnnewuser = null;

    public ActivityIntro() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        btnsignin = (Button)findViewById(R.id.btnsignin);
        btnnewuser = (Button)findViewById(R.id.btnnewuser);

        btnsignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityIntro.this,  ActivityIntroSet.class);
                i.putExtra(TYPE_KEY, 0);
                startActivity(i);

            }
        });

        btnnewuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityIntro.this,  ActivityIntroSet.class);
                i.putExtra(TYPE_KEY, 1);
                startActivity(i);
            }
        });


        // Preferences file is named after the package; both the key check and the null check must
        // pass before the saved data is parsed.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (prefs.contains(ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY)) {
            String json = prefs.getString(ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY, null);
            if (json != null) {
                ActivityIntroSetVerify.IntentData intentData = Statics.gson.fromJson(json, ActivityIntroSetVerify.IntentData.class);

                // Started on top of this screen each time onCreate runs while the saved entry
                // exists, so the intro stays in the back stack beneath it.
                Intent i = new Intent(this, ActivityIntroSet.class);
                i.putExtra(TYPE_KEY, intentData.requestTypeValue);
                startActivity(i);
            }
        }

    }
}

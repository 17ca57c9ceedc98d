/*
 * Watches incoming SMS for a verification code and hands it to the sign-up flow. onReceive decodes
 * each PDU and looks for a fixed code phrase. When it finds one, it writes the digits into the
 * saved ActivityIntroSetVerify data if that entry exists, then announces the code with a local
 * broadcast. setEnabled switches this receiver on or off in the package manager.
 */
package company.shymap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import company.shymap.ui.ActivityIntroSetVerify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "SMSBroadcastReceiver";

	public static final String EVENT_SMS_VERIFY_RECEIVED = "company.shymap.SMSBroadcastReceiver::onSMSVerifyReceived";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		//---get the SMS message passed in---
		SmsMessage[] msgs = null;
		SmsManager smsManager = SmsManager.getDefault();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			//---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			msgs = new SmsMessage[pdus.length];
			for (int i=0; i<msgs.length; i++){
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				String address = msgs[i].getOriginatingAddress();
				String message = msgs[i].getMessageBody();
				Log.d(TAG, "receive sms");
				// find() lets the phrase sit anywhere in the body, and group 1 takes the digits
				// after it: a body ending in "code is 4821." gives "4821".
				Pattern p = Pattern.compile("Your WhoMove verification code is (\\d+)");
				Matcher m = p.matcher(message);
				if (m.find()) {
					String verifyCode = m.group(1);
					Log.i(TAG, "receive verification code");

					final SharedPreferences preferences = context.getSharedPreferences(
							context.getPackageName(), Context.MODE_PRIVATE);
					// The stored JSON is updated only when the entry exists and is not null;
					// commit() writes it synchronously before the broadcast goes out.
					if (preferences.contains(ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY)) {
						String json = preferences
								.getString(ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY, null);
						if (json != null) {
							ActivityIntroSetVerify.IntentData intentData = Statics.gson.fromJson(json,
									ActivityIntroSetVerify.IntentData.class);
							intentData.verifyCode = verifyCode;
							preferences
									.edit()
									.putString(
											ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY,
											Statics.gson.toJson(intentData))
									.commit();
						}
					}

					// The broadcast is sent even when no entry is stored, so a listening screen
					// still gets the code.
					Intent verifyReceivedIntent = new Intent(EVENT_SMS_VERIFY_RECEIVED);
					verifyReceivedIntent.putExtra("verifyCode", verifyCode);
					LocalBroadcastManager.getInstance(context).sendBroadcast(verifyReceivedIntent);
				} else {
					Log.d(TAG, "no verification code");
				}
			}
		}
	}
	
	public static void setEnabled(Context context, boolean enabled) {
		ComponentName receiver = new ComponentName(context.getPackageName(),
				SMSBroadcastReceiver.class.getName());
		PackageManager pm = context.getPackageManager();

		// DONT_KILL_APP keeps the app process running when the component state changes.
		pm.setComponentEnabledSetting(receiver,
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}

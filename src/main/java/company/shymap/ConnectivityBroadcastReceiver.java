/*
 * Reacts to any broadcast it receives by starting three intent services as wakeful services: the
 * pending-message processor, the pending-message uploader and the location sender. Each service
 * gets its own copy of the incoming intent, aimed at that service and flagged with "KEY_WAKEFUL".
 * setEnabled turns this receiver on or off through the PackageManager.
 */
package company.shymap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ConnectivityBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //fire up pending message processor service

        ComponentName comp = new ComponentName(context.getPackageName(),
                PendingMessageProcessIntentService.class.getName());
        // Copying keeps the original action and extras while leaving the received intent
        // untouched, so each of the three services gets its own intent.
        Intent intentCopy = new Intent(intent);
        // The copy carries a boolean "KEY_WAKEFUL" extra set to true, so the target service can
        // see how it was started.
        intentCopy.putExtra("KEY_WAKEFUL", true);

        // startWakefulService takes a wake lock that stays held until the started service
        // completes the wakeful intent.
        startWakefulService(context, (intentCopy.setComponent(comp)));

        ComponentName comp2 = new ComponentName(context.getPackageName(),
                PendingMessageUploadIntentService.class.getName());
        Intent intentCopy2 = new Intent(intent);
        intentCopy2.putExtra("KEY_WAKEFUL", true);

        startWakefulService(context, (intentCopy2.setComponent(comp2)));


        ComponentName comp3 = new ComponentName(context.getPackageName(),
                SendLocationIntentService.class.getName());
        Intent intentCopy3 = new Intent(intent);
        intentCopy3.putExtra("KEY_WAKEFUL", true);

        startWakefulService(context, (intentCopy3.setComponent(comp3)));

    }

    /**
     * Enables or disables this receiver.
     *
     * @param context Context of the call
     * @param enabled Whether to enable or disable the receiver
     */
    public static void setEnabled(Context context, boolean enabled) {
        ComponentName receiver = new ComponentName(context.getPackageName(), ConnectivityBroadcastReceiver.class.getName());
        PackageManager pm = context.getPackageManager();

        // The enabled state persists across restarts. DONT_KILL_APP stops the running process from
        // being killed when the state changes.
        pm.setComponentEnabledSetting(receiver,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}

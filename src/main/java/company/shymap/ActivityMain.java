/*
 * Decides where the app goes at launch. With no login token it opens the intro screen. With a
 * token and a user already held by ShymapClient it goes straight to gotoDashboard. With a token
 * but no user it first loads the user with getUserMe and stores it. If that load fails, an alert
 * is shown and the intro opens once it is dismissed. gotoDashboard starts both pending-message
 * services and then opens a friend chat, the dashboard, or the dashboard on a chosen tab,
 * depending on the extras this activity was launched with. Every path ends by finishing this
 * activity.
 */
package company.shymap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import company.shymap.model.ModelUser;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityIntro;
import company.shymap.ui.BaseActivity;
import company.shymap.utils.UtilDialog;

import retrofit.client.Response;

/*
 - Check Apps status. New Instance, Already LoggedIn and so forth
 */
public class ActivityMain extends BaseActivity {
    private static final String TAG = "ActivityMain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ShymapClient.hasLoginToken()) {
            //if user hasnt signed out
            //and user object available, continue to dashboard

            if (ShymapClient.getUser() == null) {
                Log.d(TAG, "must fetch user data");
                // A new random number is produced on each launch and sent, as its decimal string,
                // as the first argument of getUserMe.
                Double rand = Math.random();

                ShymapClient.getApiService().getUserMe(rand.toString(), new ShymapCallback<ModelUser[]>() {
                    @Override
                    public void onSuccess(ModelUser[] arrUser, Response arg1) {
                        // The first element of the returned array is taken as the signed-in user.
                        Log.d(TAG, "Shymap User " + arrUser[0].toString());
                        // The user is stored before navigating, so the dashboard and later
                        // launches find it through ShymapClient.getUser().
                        ShymapClient.setUser(ActivityMain.this, arrUser[0]);
                        gotoDashboard();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        Log.e(TAG, "Error getting /user/me: " + error.message);
                        AlertDialog alert = UtilDialog.showAlert(ActivityMain.this, "Error", "Failed fetching data. Try logging in again");
                        // Navigation waits for the dismiss listener, so the error text stays
                        // visible until the user closes the alert.
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                gotoIntro();
                            }
                        });
                    }
                });
            } else {
                Log.d(TAG, "user data available");
                gotoDashboard();
            }
        } else {
            //else, go back to intro
            gotoIntro();
        }
    }

    private void gotoIntro() {
        Intent intent = new Intent(this, ActivityIntro.class);
        startActivity(intent);
        // Finishing keeps this routing screen off the back stack, so Back from the next screen
        // does not return here.
        finish();
    }

    private void gotoDashboard() {
        Log.d(TAG, "gotoDashboard");
        //start pending message processor
        //attempt if any of the pending message
        //in the pending list can be sent
        Intent service = new Intent(this, PendingMessageProcessIntentService.class);
        // Both pending-message services are started on every dashboard path, before any extra is
        // examined, so they run even when the notification lookup below fails.
        startService(service);

        Intent service2 = new Intent(this, PendingMessageUploadIntentService.class);
        startService(service2);

        // The "messageNotif" extra carries a JSON string that Gson parses into
        // PushNotifPayload.MessageNotif.
        if (getIntent().hasExtra("messageNotif")) {
            String messageNotifStr = getIntent().getStringExtra("messageNotif");
            PushNotifPayload.MessageNotif messageNotif = Statics.gson.fromJson(messageNotifStr, PushNotifPayload.MessageNotif.class);

            // The sender's id from the notification is used to fetch the full user record that the
            // chat screen needs.
            ShymapClient.getApiService().getUser(messageNotif.data.sender.id, new ShymapCallback<ModelUser[]>() {
                @Override
                public void onSuccess(ModelUser[] obj, Response response) {
                    Intent intent = new Intent(ActivityMain.this, ActivityChatFriend.class);
                    //start in a fresh task, clearing any existing activities
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The chat screen receives the first returned user serialized back to JSON
                    // under the "user" key.
                    intent.putExtra("user", Statics.gson.toJson(obj[0]));
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(ShymapError error) {
                    // If the sender lookup fails, the plain dashboard opens in a fresh task, with
                    // no tab or notification extras.
                    Intent intent = new Intent(ActivityMain.this, ActivityDashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });

        } else {
            Intent intent = new Intent(this, ActivityDashboard.class);

            //start in a fresh task, clearing any existing activities
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (getIntent().hasExtra("userplacetrackingNotif")) {
                // A tracking notification makes the dashboard open on the TAB_WHOMOVE tab, and the
                // raw notification string is passed along unchanged.
                intent.putExtra("tab_pos", ActivityDashboard.TAB_WHOMOVE);

                //from userplacetrackingNotif, send it to ShopListFragment
                intent.putExtra("userplacetrackingNotif", getIntent().getStringExtra("userplacetrackingNotif"));
            }
            startActivity(intent);
            finish();
        }

    }
}

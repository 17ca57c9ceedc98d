/*
 * Shows a floating banner over other apps for a chat message or place-tracking push, then removes
 * it. onCreate inflates the banner once and adds it to the window hidden; each onStartCommand
 * decodes the JSON extra, wires a tap that opens ActivityMain with that same JSON, and calls
 * showView. showView makes the banner visible and schedules closeRunnable, whose stopSelf leads to
 * onDestroy removing the view from the window. While the service is alive, a second notification
 * reuses the same view and restarts the close timer.
 */
package company.shymap;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import company.shymap.model.PushNotifPayload;

public class HeadsUpNotifService extends Service {

    /**
     * Seconds the banner stays visible; showView multiplies by 1000, so 5 gives a postDelayed of
     * 5000 ms.
     */
    private static final int SHOW_TIME = 5;

    private WindowManager windowManager;
    private ImageView imageProfpic;
    private TextView textName;
    private TextView textMessage;

    private View headsUp;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the service, the main
     * thread that also updates the views.
     */
    private Handler closeHandler = new Handler();
    /**
     * Stopping the service is what hides the banner after the timeout, because onDestroy removes
     * the view from the window.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater =
                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        headsUp = layoutInflater.inflate(R.layout.heads_up_notif,null);
        imageProfpic = (ImageView)headsUp.findViewById(R.id.imageProfpic);
        textName = (TextView)headsUp.findViewById(R.id.textName);
        textMessage = (TextView)headsUp.findViewById(R.id.textMessage);

        WindowManager.LayoutParams params = getWindowLayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;

        // Added hidden so nothing appears until showView has filled in the name and text.
        headsUp.setVisibility(View.GONE);
        windowManager.addView(headsUp,params);
    }

    private WindowManager.LayoutParams getWindowLayoutParams() {
        // Full width and as tall as the layout, drawn as an overlay above other apps;
        // FLAG_NOT_FOCUSABLE leaves key input with the window beneath.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The raw JSON string is kept so a tap can forward it unchanged. If neither key is
        // present, nothing is shown and no close is scheduled.
        if (intent.hasExtra("messageNotif")) {
            final String messageNotifStr = intent.getStringExtra("messageNotif");

            PushNotifPayload.MessageNotif messageNotif = Statics.gson.fromJson(messageNotifStr,
                    PushNotifPayload.MessageNotif.class);

            // The listener is replaced on each start, so a tap opens the most recent notification
            // shown.
            headsUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /*
                        start ActivityMain with instruction to open chatroom
                     */
                    Intent mainActivityIntent = new Intent(HeadsUpNotifService.this,ActivityMain.class);
                    // NEW_TASK is needed because the activity is started from a Service context
                    // rather than an activity.
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivityIntent.putExtra("messageNotif",messageNotifStr);
                    startActivity(mainActivityIntent);

                    /*
                        we don't need the service anymore.
                     */
                    stopSelf();
                }
            });

            showView(messageNotif.data.sender,messageNotif.data.getPlaceholderText());

        } else if (intent.hasExtra("userplacetrackingNotif")) {

            final String userplaceNotifStr = intent.getStringExtra("userplacetrackingNotif");

            PushNotifPayload.UserplacetrackingNotif userplaceNotif =
                    Statics.gson.fromJson(userplaceNotifStr,
                            PushNotifPayload.UserplacetrackingNotif.class);

            headsUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /*
                        start ActivityMain with instruction to open the place tracking notification
                     */
                    Intent mainActivityIntent = new Intent(HeadsUpNotifService.this,ActivityMain.class);
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivityIntent.putExtra("userplacetrackingNotif",userplaceNotifStr);
                    startActivity(mainActivityIntent);

                    /*
                        we don't need the service anymore.
                     */
                    stopSelf();
                }
            });

            showView(userplaceNotif.data.sender,userplaceNotif.data.getFormattedText());
        }

        // If the process is killed, the system does not restart the service to redeliver the
        // banner.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (headsUp != null) {
            windowManager.removeView(headsUp);
        }
    }

    void showView(final PushNotifPayload.SenderData senderData, final CharSequence charSequence) {

        // Cancels a close left pending by an earlier notification, so the new one gets its full
        // five seconds.
        closeHandler.removeCallbacks(closeRunnable);

        if (senderData.photo != null &&
                senderData.photo.length() > 0) {

            // The texts, the visibility and the close timer wait for the Picasso callback; onError
            // does the same, so a failed photo load still shows the banner with the placeholder
            // image.
            Statics.picasso.load(senderData.photo)
                    .placeholder(R.drawable.placeholder_user)
                    .into(imageProfpic, new Callback() {
                        @Override
                        public void onSuccess() {
                            textName.setText(senderData.name);
                            textMessage.setText(charSequence);

                            headsUp.setVisibility(View.VISIBLE);
                            closeHandler.postDelayed(closeRunnable, SHOW_TIME * 1000);
                        }

                        @Override
                        public void onError() {
                            textName.setText(senderData.name);
                            textMessage.setText(charSequence);

                            headsUp.setVisibility(View.VISIBLE);
                            closeHandler.postDelayed(closeRunnable, SHOW_TIME * 1000);
                        }
                    });
        } else {
            // With no photo URL the placeholder is set directly, so a picture from an earlier
            // sender is not left in the reused view.
            imageProfpic.setImageResource(R.drawable.placeholder_user);
            textName.setText(senderData.name);
            textMessage.setText(charSequence);

            headsUp.setVisibility(View.VISIBLE);
            closeHandler.postDelayed(closeRunnable, SHOW_TIME * 1000);
        }
    }
}

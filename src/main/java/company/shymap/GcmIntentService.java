package company.shymap;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import company.shymap.model.ModelAccount;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelMessageThread;
import company.shymap.model.ModelUser;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.response.ShymapUserCounterResponse;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityLockScreenNotif;
import company.shymap.utils.UtilBadgeCount;
import company.shymap.utils.UtilDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";

    /**
     * A single fixed id means each new status-bar notification replaces the previous one instead
     * of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String PUSH_NOTIF_ACTION = "company.shymap.GcmIntentService::onPushNotification";

    // minimum time between notification sound.
    private static final int GCM_SOUND_INTERVAL = 30;
    /**
     * Key in the package-named SharedPreferences file; the value is a Date serialised to JSON by
     * Statics.gson.
     */
    private static final String PREFERENCES_LAST_GCM_SOUND = "last_gcm_sound";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // it's an error
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted messages on server
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // normal message
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {

        // A missing "payload" extra gives null here, Gson then returns null and nothing else in
        // this method runs.
        String payload = extras.getString("payload");

        PushNotifPayload notif = Statics.gson.fromJson(payload, PushNotifPayload.class);

        if (notif != null) {

            // The raw JSON string is rebroadcast, not the parsed object, so receivers parse it
            // themselves.
            Intent onPushNotificationIntent = new Intent(GcmIntentService.PUSH_NOTIF_ACTION);
            onPushNotificationIntent.putExtra("payload",payload);

            /*
                kind of "local notification". if the activity in foreground
                  will get this call and display something
            */
            LocalBroadcastManager.getInstance(this).sendBroadcast(onPushNotificationIntent);


            /*
                process the notification to update cache and badge count
             */
            if (notif.type == PushNotifPayload.TYPE_MESSAGE) { // MessageNotif

                // The cast assumes Statics.gson builds a MessageNotif for TYPE_MESSAGE; any other class
                // here throws ClassCastException.
                PushNotifPayload.MessageNotif messageNotif = (PushNotifPayload.MessageNotif)notif;

                addMessageIntoCache(messageNotif);
                // The badge is set to the server's count, not incremented.
                UtilBadgeCount.updateBadgeCount(this,messageNotif.data.message_new);

                // this will be reposted to main activity.
                if (!ShymapApplication.isForeground()) {
                    // In the foreground the local broadcast above is the only notice; the status
                    // bar, heads-up and lock-screen views appear only in the background.
                    showStatusBarNotification(messageNotif.data.sender,messageNotif.data.getPlaceholderText());

                    Map<String,Object> notifExtras = new HashMap<String,Object>();
                    // The key must match the extra name HeadsUpNotifService checks for.
                    notifExtras.put("messageNotif",messageNotif);
                    showCustomNotification(notifExtras);
                }
            } else if (notif.type == PushNotifPayload.TYPE_LOCATIONSHARE) { // LocationshareNotif
                PushNotifPayload.LocationshareNotif locationshareNotif = (PushNotifPayload.LocationshareNotif)notif;
                // TYPE_LOCATIONSHARE updates the counter and badge but never posts a visible notification.
                updateCacheUsercounter(locationshareNotif.data.message_new);
                UtilBadgeCount.updateBadgeCount(this,locationshareNotif.data.message_new);
            } else if (notif.type == PushNotifPayload.TYPE_USERPLACETRACKING) { // UserplacetrackingNotif
                PushNotifPayload.UserplacetrackingNotif userplaceNotif = (PushNotifPayload.UserplacetrackingNotif)notif;

                // Unlike TYPE_MESSAGE, this type leaves the cached usercounter untouched.
                UtilBadgeCount.updateBadgeCount(this,userplaceNotif.data.message_new);

                // this will be reposted to main activity.
                if (!ShymapApplication.isForeground()) {
                    showStatusBarNotification(userplaceNotif.data.sender,userplaceNotif.data.getFormattedText());

                    Map<String,Object> notifExtras = new HashMap<String,Object>();
                    notifExtras.put("userplacetrackingNotif",userplaceNotif);
                    showCustomNotification(notifExtras);
                }
            }
        }
    }

    /**
     * Each value is sent as a JSON string under its own key. With the screen on, an overlay
     * service shows it; with the screen off or locked, an activity does.
     */
    private void showCustomNotification(Map<String,Object> extras) {
        if (!UtilDevice.isScreenOffOrLocked(this)) {
            Log.d(TAG,"screen is on");
            Intent notifIntent = new Intent(this,HeadsUpNotifService.class);
            for (Map.Entry<String,Object> entry : extras.entrySet()) {
                notifIntent.putExtra(entry.getKey(),Statics.gson.toJson(entry.getValue()));
            }
            startService(notifIntent);
        } else {
            Log.d(TAG,"screen is off/locked");
            Intent notifIntent = new Intent(this,ActivityLockScreenNotif.class);
            for (Map.Entry<String,Object> entry : extras.entrySet()) {
                notifIntent.putExtra(entry.getKey(),Statics.gson.toJson(entry.getValue()));
            }
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |  // this means if ActivityLockScreenNotif is on top, the ActivityMain will not get the event.
                                 Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(notifIntent);
        }
    }

    /**
     * Runs on the IntentService worker thread, which is why the blocking Picasso get() below is
     * allowed.
     */
    private void showStatusBarNotification(PushNotifPayload.SenderData senderData, CharSequence text) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and no extras: every notification opens ActivityMain without saying which
        // message was tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ActivityMain.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        /*
                Set the small icon.
         */
        mBuilder.setSmallIcon(R.drawable.ic_launcher_new)
                .setContentTitle(senderData.name)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setContentText(text)
                .setAutoCancel(true);

        // set the content icon
        if (senderData.photo != null && senderData.photo.length() > 0) {
            try {
                // If the photo fails to load, the notification is still posted, just without a
                // large icon.
                mBuilder.setLargeIcon(Statics.picasso.load(senderData.photo).get());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // to prevent playing the notification sound again and again.
        SharedPreferences prefs = this.getSharedPreferences(
                this.getPackageName(), Context.MODE_PRIVATE);

        Date lastGcmSound = null;

        if (prefs.contains(PREFERENCES_LAST_GCM_SOUND)) {
            String s = prefs.getString(PREFERENCES_LAST_GCM_SOUND,null);

            if (s != null) {
                lastGcmSound = Statics.gson.fromJson(s,Date.class);
            }

        }

        // Sound plays when none was recorded or more than 30 s have passed. Example: last sound at
        // t=0 s, message at t=20 s is silent, at t=31 s it plays. Exactly 30 s is silent because
        // the test is strict.
        Date now = new Date();

        // set the sound
        if (lastGcmSound == null || now.getTime() - lastGcmSound.getTime() > GCM_SOUND_INTERVAL * 1000) {

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            mBuilder.setSound(soundUri);

            // The time is stored only when a sound plays, so the 30 s window counts from the last
            // audible notification.
            prefs.edit().putString(PREFERENCES_LAST_GCM_SOUND,Statics.gson.toJson(now)).commit();
        }

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Order: thread list, then the per-conversation message list, then the unread counter.
     */
    private void addMessageIntoCache(PushNotifPayload.MessageNotif messageNotif) {
        /*
                update list of thread

                if the thread not exist, it is added.
                if thread exist, then it is replaced.
            */
        updateCacheThread(messageNotif);

        /*
            update cache of message. each thread has their own cache.
             */
        updateCacheMessage(messageNotif);

        /*
            update shymapusercounter for redbadge
         */
        updateCacheUsercounter(messageNotif.data.message_new);
    }

    /**
     * Keeps "api.thread" sorted by lastmessage_id, newest first. A one-to-one thread is matched by
     * the other user's id and a group thread by group id. Without a group, message.otheraccount
     * must be non-null.
     */
    private void updateCacheThread(PushNotifPayload.MessageNotif messageNotif) {

        ModelMessage message = messageNotif.data.message;
        ModelUser user = null;
        ModelGroup group = null;

        if (messageNotif.data.group != null) {
            group = messageNotif.data.group;
        } else {
            user = message.otheraccount.user;
        }

        List<ModelMessageThread> threads = new ArrayList<ModelMessageThread>();
        ModelMessageThread[] arrayThread =
                DiskCacheManager.getFromJson("api.thread",
                        ModelMessageThread[].class);

        if (arrayThread != null) {
            threads.addAll(Arrays.asList(arrayThread));
        }

        ModelMessageThread thread = null;

        int pos;

        for (pos = 0; pos < threads.size(); pos++) {
            ModelMessageThread t = threads.get(pos);

            if (!t.isgroup && user != null && t.getOtherUser() != null && t.getOtherUser().id == user.id) {
                thread = t;
                break;
            }
            else if (t.isgroup && group != null && t.group.id == group.id) {
                thread = t;
                break;
            }
        }

        if (thread != null) {
            Log.d(TAG,"thread not null");
            // The unread count always comes from the server, even when the pushed message is older
            // than the cached one.
            thread.unreadcount = messageNotif.data.thread_unread;

            // Only a message at least as new as the cached last message replaces it.
            if (message.id >= thread.lastmessage_id) {
                thread.lastmessage_id = message.id;
                thread.lastmessage = message;

                // if is not group
                if (!thread.isgroup) {
                    // The stored otheraccount is rebuilt to hold only the other user, that user's
                    // account id and type TYPE_USER.
                    thread.lastmessage.otheraccount = new ModelAccount();
                    thread.lastmessage.otheraccount.type = ModelAccount.TYPE_USER;
                    thread.lastmessage.otheraccount.id = user.account.id;
                    thread.lastmessage.otheraccount.user = user;
                }
            }

            // Removed so the insertion loop below can put it back at its sorted position.
            threads.remove(thread);

        } else {
            Log.d(TAG,"thread is null");
            Log.d(TAG,"message text "+message.getPlaceholderText());

            thread = new ModelMessageThread();

            thread.isgroup = (group != null);
            thread.unreadcount = messageNotif.data.thread_unread;
            thread.lastmessage_id = message.id;
            thread.lastmessage = message;

            if (!thread.isgroup) {
                thread.lastmessage.otheraccount = new ModelAccount();
                thread.lastmessage.otheraccount.type = ModelAccount.TYPE_USER;
                thread.lastmessage.otheraccount.id = user.account.id;
                thread.lastmessage.otheraccount.user = user;
            } else {
                thread.group = group;
            }
        }

        // find position to insert into this thread.
        for (pos = 0; pos < threads.size(); pos++) {
            ModelMessageThread t = threads.get(pos);

            if (t.lastmessage_id <= thread.lastmessage_id) {
                break;
            }
        }

        // insert thread in position
        threads.add(pos, thread);

        DiskCacheManager.putAsJson("api.thread", threads);
        // The changed flag is set on every rewrite, even when the order did not change.
        DiskCacheManager.putAsJson("api.thread_changed", true);
    }

    /**
     * The per-conversation cache is newest first. A message is prepended only when its id exceeds
     * the head's id. An empty cache compares against 0. A late message with a lower id is not
     * inserted.
     */
    private void updateCacheMessage(PushNotifPayload.MessageNotif messageNotif) {

        ModelMessage message = messageNotif.data.message;
        ModelUser user = null;
        ModelGroup group = null;

        if (messageNotif.data.group != null) {
            group = messageNotif.data.group;
        } else {
            user = message.otheraccount.user;
        }

        List<ModelMessage> messages = new ArrayList<ModelMessage>();

        // For groups, user is null; for one-to-one chats, group is null.
        String cacheKey = ActivityChatFriend.getDiskCacheKey(user,group);
        String changedCacheKey = ActivityChatFriend.getChangedDiskCacheKey(user,group);

        ModelMessage[] arrayMessage = DiskCacheManager.getFromJson(cacheKey,ModelMessage[].class);

        if (arrayMessage != null) {
            messages.addAll(Arrays.asList(arrayMessage));
        }

        long lastMessageId = 0;

        if (messages.size() > 0) {
            lastMessageId = messages.get(0).id;
        }

        /*
            add message only if exist message is older.
         */
        if (message.id > lastMessageId) {
            messages.add(0, message);
        }

        DiskCacheManager.putAsJson(cacheKey,messages);
        // The list is rewritten and flagged as changed even when nothing was added.
        DiskCacheManager.putAsJson(changedCacheKey,true);

    }

    /**
     * Read-modify-write: only message_new is replaced and other cached fields are kept. A missing
     * cache starts from a new default object.
     */
    private void updateCacheUsercounter(int message_new) {

        ShymapUserCounterResponse userCounterResponse =
                DiskCacheManager.getFromJson("api.usercounter",
                        ShymapUserCounterResponse.class);

        if (userCounterResponse == null) {
            userCounterResponse = new ShymapUserCounterResponse();
        }

        userCounterResponse.message_new = message_new;

        DiskCacheManager.putAsJson("api.usercounter",userCounterResponse);
        DiskCacheManager.putAsJson("api.usercounter_changed",true);
    }
}

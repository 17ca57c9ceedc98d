/*
 * Takes an outgoing chat message as JSON, stores it as a PendingMessage row and hands delivery
 * off. onHandleIntent reads the message and the target user or group id, and doActionNew stamps
 * the sender's account id and moves any attachment and thumbnail out of the cache directory. It
 * then saves the row, broadcasts EVENT_SAVED locally with that row as JSON, and finally starts
 * PendingMessageProcessIntentService.
 */
package company.shymap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import company.shymap.db.PendingMessage;
import company.shymap.model.ModelMessage;
import company.shymap.service.ShymapClient;
import company.shymap.utils.UtilFile;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class PendingMessageNewIntentService extends IntentService {

    /**
     * Local broadcast action; the saved row travels as JSON under the extra pendingMessage.
     */
    public static final String EVENT_SAVED = "company.shymap.PendingMessageNewIntentService::onMessageSaved";

    private static final String TAG = "PendingMessageNewIntentService";

    public PendingMessageNewIntentService() {
        super("PendingMessageNewIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG,"onHandleIntent");

        Bundle extras = intent.getExtras();
        String messageJson = extras.getString("message");

        // An id missing from the extras is stored as 0.
        long userId = extras.getLong("user_id",0);
        long groupId = extras.getLong("group_id",0);

        doActionNew(messageJson,userId,groupId);
    }

    private void broadcastEventSaved(PendingMessage pendingMessage) {
        Intent onMessageSavedIntent = new Intent(EVENT_SAVED);
        onMessageSavedIntent.putExtra("pendingMessage",Statics.gson.toJson(pendingMessage));
        LocalBroadcastManager.getInstance(this).sendBroadcast(onMessageSavedIntent);
    }

    /**
     * Returns the file the message should point to: the new file in pending_upload when the move
     * works, otherwise the original file unchanged.
     */
    private File moveFileOutsideCacheDir(File file) {

        /*
                        move file from cache dir to files dir.
                         */
        if (UtilFile.isFileInCacheDirectory(this,file)) {
            File externaldir = UtilFile.getExternalOrInternalFilesDir(this);
            File dir = new File(externaldir,"pending_upload");

            // The result is ignored, so an existing folder is fine; if the folder really cannot be
            // made, createTempFile throws IOException and the original file is kept.
            dir.mkdir();

            try {

                // createTempFile gives each upload a unique name; renameTo can fail across file
                // systems, such as an internal cache and an external files dir, hence the fallback
                // below.
                File newFile = File.createTempFile("upload","",dir);

                if (file.renameTo(newFile)) {
                    file = newFile;
                } else {
                    // keep the original file if it could not be moved
                    newFile.delete();
                }
            } catch (IOException e) {
                Log.e(TAG,"fail",e);
            }

        }

        return file;
    }

    private void doActionNew(String messageJson,long userId,long groupId) {

        ModelMessage message = Statics.gson.fromJson(messageJson, ModelMessage.class);

        // The sender account is taken from the logged-in user at save time, replacing whatever the
        // JSON carried.
        message.account_id = ShymapClient.getUser().account.id;

        /*
            if message has a file, we want it and its thumbnail
            saved outside cache dir
         */
        if (message.messages_type == ModelMessage.TYPE_ATTACHMENT) {
            File file = new File(message.file.filePath);
            File newFile = moveFileOutsideCacheDir(file);

            message.file.filePath = newFile.getAbsolutePath();

            if (message.file.thumbnailPath != null) {
                File thumbnailFile = new File(message.file.thumbnailPath);
                File newThumbnailFile = moveFileOutsideCacheDir(thumbnailFile);

                message.file.thumbnailPath = newThumbnailFile.getAbsolutePath();
            }
        }


        // The row starts fresh: not uploading, messageId 0, failCount 0, sendTime now.
        PendingMessage pendingMessage = new PendingMessage();
        pendingMessage.messageJson = Statics.gson.toJson(message);
        pendingMessage.uploading = false;
        pendingMessage.userId = userId;
        pendingMessage.groupId = groupId;
        pendingMessage.messageId = 0;
        pendingMessage.failCount = 0;
        pendingMessage.sendTime = new Date();
        pendingMessage.save();

        // Broadcast only after save, so receivers get the row as stored.
        broadcastEventSaved(pendingMessage);

        Log.d(TAG,"pending message saved");

        // Started last, once the row is persisted.
        Intent pendingMessageProcessService = new Intent(this,PendingMessageProcessIntentService.class);
        startService(pendingMessageProcessService);
    }
}

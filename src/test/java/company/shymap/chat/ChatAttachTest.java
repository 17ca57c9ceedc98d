/*
 * Sends attachments from the chat screen: a gallery photo, a voice note, a video and a document.
 * Each is picked through the attach menu, answered with a file made on external storage, sent by
 * the services run afterwards, and checked on the server's newest message. Robolectric's media
 * shadows are given duration, dimension and frame data, so the app can read them from files that
 * hold only zero bytes. Upload progress is heard through a local broadcast. The chat list's file
 * rows are checked to take the server id or to leave the pending state.
 */
package company.shymap.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.adapter.AdapterMessage;
import company.shymap.db.PendingMessage;
import company.shymap.model.ModelMessage;
import company.shymap.ui.ActivityAttachDialog;
import company.shymap.ui.ActivityChatFriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Chat attachment jobs J8, J20: picked files go through the pending queue and its upload with progress. */
public class ChatAttachTest extends ChatBase {

    /**
     * Writes size zero bytes under external storage, creating parent folders. A size of 0 gives an
     * empty file that a caller can then grow.
     */
    static File file(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    /** Picks attach menu button, then answers the picker the app starts with this file. */
    static Intent attach(ActivityChatFriend chat, int button, File picked) throws Exception {
        click(chat, R.id.attachChatFriend);
        ActivityAttachDialog menu = next(ActivityAttachDialog.class);
        click(menu, button);
        // The menu is finished into the chat before the picker is looked for, since the chat
        // starts the picker after the menu's result.
        finishInto(chat, menu);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // The picker is answered with a file URI for the picked file. Its intent is returned so
        // callers can inspect what was asked.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> true);
        return picker.intent;
    }

    static ModelMessage fileRow(ActivityChatFriend chat, int filetype) {
        AdapterMessage adapter = (AdapterMessage) ((ListView) chat.findViewById(R.id.list_view)).getAdapter();
        // Searches from the end so that the newest row of that file type is returned, or null when
        // there is none.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (adapter.getItem(i).file != null && adapter.getItem(i).file.messagefiles_type == filetype) {
                return adapter.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void photoFromGalleryUploadsWithProgress() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        final ActivityChatFriend chat = ChatSendTest.friendsChat(me, budi, "send a photo");
        final List<Integer> percents = new ArrayList<>();
        LocalBroadcastManager.getInstance(chat).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Percent is bytes_transferred × 100 / bytes_total in long arithmetic, with the
                // total defaulting to 1 so a missing extra cannot divide by zero. For example,
                // 25000 of 50000 gives 50.
                percents.add((int) (intent.getLongExtra("bytes_transferred", 0) * 100 / intent.getLongExtra("bytes_total", 1)));
            }
        }, new IntentFilter("company.shymap.PendingMessageUploadIntentService::onProgress"));

        attach(chat, R.id.btnChoosePicture, file("DCIM/beach.jpg", 50000));
        runServices();
        JsonObject sent = newest(budi, me);
        assertEquals(1, sent.get("messages_type").getAsInt());
        assertEquals(0, sent.getAsJsonObject("file").get("messagefiles_type").getAsInt());
        assertEquals(1, sent.getAsJsonObject("file").get("messagefiles_status").getAsInt());
        assertEquals(50000, sent.getAsJsonObject("file").get("messagefiles_size").getAsInt());
        // The last progress report must be 100, a complete upload.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        final long id = sent.get("id").getAsLong();
        // The list row for file type 0 must come to carry the server's id.
        waitFor(() -> fileRow(chat, 0) != null && fileRow(chat, 0).id == id);
    }

    @Test
    public void voiceNoteVideoAndFileGoOut() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        final ActivityChatFriend chat = ChatSendTest.friendsChat(me, budi, "send more");
        // Robolectric's recorder writes nothing: the microphone's file is put in its place.
        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shymap_temp.3gp");
        // A 4200 ms duration for the recorder's temporary file, which the server is expected to
        // report as 4.2 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4200, 0));
        click(chat, R.id.btn_voiceRecord);
        click(chat, R.id.startRecord);
        // Written between the two startRecord clicks; these 3000 bytes are later checked as the
        // note's size.
        new FileOutputStream(voice).write(new byte[3000]);
        click(chat, R.id.startRecord);
        click(chat, R.id.sendRecord);
        runServices();
        JsonObject note = newest(budi, me).getAsJsonObject("file");
        assertEquals(1, note.get("messagefiles_type").getAsInt());
        assertEquals(4.2, note.get("messagefiles_duration").getAsDouble(), 0.01);
        assertEquals(3000, note.get("messagefiles_size").getAsInt());

        File video = file("Movies/trip.mp4", 80000);
        DataSource clipSource = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(clipSource, new ShadowMediaPlayer.MediaInfo(12500, 0));
        // Width, height and a 12500 ms duration, plus a frame at 6 250 000 µs, half of 12.5 s, all
        // served for this file's path.
        ShadowMediaMetadataRetriever.addMetadata(clipSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clipSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clipSource, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
        ShadowMediaMetadataRetriever.addFrame(clipSource, 6250000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        attach(chat, R.id.btnChooseVideo, video);
        runServices();
        JsonObject clip = newest(budi, me).getAsJsonObject("file");
        assertEquals(3, clip.get("messagefiles_type").getAsInt());
        assertEquals(12.5, clip.get("messagefiles_duration").getAsDouble(), 0.01);
        // The server holds a thumbnail for the video, which the app makes from the frame given
        // above.
        assertNotNull(clip.get("messagefiles_apithumbnail").getAsString());

        attach(chat, R.id.btnTakeFile, file("Download/plan.pdf", 1200));
        runServices();
        JsonObject doc = newest(budi, me).getAsJsonObject("file");
        assertEquals(2, doc.get("messagefiles_type").getAsInt());
        // The document keeps its original file name on the server.
        assertEquals("plan.pdf", doc.get("messagefiles_originalname").getAsString());
        // Waits until the voice note and document rows are no longer pending.
        waitFor(() -> fileRow(chat, 2) != null && !fileRow(chat, 2).isPending() && fileRow(chat, 1) != null && !fileRow(chat, 1).isPending());
    }

    @Test
    public void videoOverLimitsRefused() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        ActivityChatFriend chat = ChatSendTest.friendsChat(me, budi, "no huge videos");
        File big = file("Movies/long.mp4", 0);
        // setLength makes the file one byte over VIDEO_UPLOAD_SIZE_LIMIT without writing its
        // contents.
        new RandomAccessFile(big, "rw").setLength(Constants.VIDEO_UPLOAD_SIZE_LIMIT + 1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(big.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        attach(chat, R.id.btnChooseVideo, big);
        assertEquals("Video size exceeded upload limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No pending message is queued, and the newest message is still the earlier text, so
        // nothing was sent.
        assertEquals(0, PendingMessage.count(PendingMessage.class, null, null));
        assertEquals("no huge videos", newest(budi, me).get("messages_text").getAsString());

        // recording: the camera app is told the same limits
        Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // A registered camera resolves ACTION_VIDEO_CAPTURE, so the app finds an activity to
        // start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
        click(chat, R.id.attachChatFriend);
        ActivityAttachDialog menu = next(ActivityAttachDialog.class);
        click(menu, R.id.btnTakeVideo);
        finishInto(chat, menu);
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, asked.getAction());
        // The capture intent must carry the same duration and size limits the upload checks use.
        assertEquals(Constants.VIDEO_UPLOAD_DURATION_LIMIT, asked.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        assertEquals(Constants.VIDEO_UPLOAD_SIZE_LIMIT, asked.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
    }
}

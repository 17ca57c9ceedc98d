/*
 * Tests how a friend's attachment rows act in a 1:1 chat: an image opens the zoom screen and
 * downloads, a video plays in a VideoView, a file goes to DownloadManager, and a voice note plays,
 * releases its player or alerts. Attachments are sent through the server as the app would, as a
 * type 1 message with a file type and then an upload. Each row is found by file type, scrolled
 * into view and pressed. Every request for the file must carry the viewer's bearer token.
 */
package company.shymap.chat;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import company.shymap.R;
import company.shymap.adapter.AdapterMessage;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityPlaybackVideo;
import company.shymap.ui.ActivityZoomProfpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat row job J17 (with J29, J30): a friend's image zooms, video plays, file downloads with the app's headers. */
public class ChatRowsTest extends ChatBase {

    /** from sends to an attachment of this file type, uploaded as the app's upload does it; returns the file URL. */
    static String sendFile(String[] from, String[] to, int filetype, String name) throws Exception {
        // The attachment message is created first to get the id the upload is tied to.
        long id = call(from[0], "POST", "/v/3/user/message?userid=" + to[1] + "&type=1&filetype=" + filetype).getAsJsonObject().get("id").getAsLong();
        // The body is 2048 zero bytes under the given file name, in a multipart form part named
        // file; only the name and the returned URL matter to the checks.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), new byte[2048])).build();
        String reply = new OkHttpClient().newCall(new Request.Builder().url(baseUrl() + "/v/3/user/message/uploadAttachment?messageid=" + id)
                .header("Authorization", "Bearer " + from[0]).post(body).build()).execute().body().string();
        // The returned messagefiles_apiurl is the URL the app must later request with the viewer's
        // token.
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("file").get("messagefiles_apiurl").getAsString();
    }

    /** The row view of the newest message with this file type, scrolled into view. */
    static View row(ActivityChatFriend chat, final int filetype) throws Exception {
        final ListView list = (ListView) chat.findViewById(R.id.list_view);
        final AdapterMessage adapter = (AdapterMessage) list.getAdapter();
        // A one-element array, so the lambda can write the index it finds.
        final int[] at = {-1};
        waitFor(() -> {
            // The scan does not stop at a match, so the highest index with this file type wins.
            // waitFor repeats the scan until the adapter has one.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).file != null && adapter.getItem(i).file.messagefiles_type == filetype) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        // setSelection only asks for the scroll. The wait lets layout bring the row between the
        // first and last visible positions.
        list.setSelection(at[0]);
        waitFor(() -> at[0] >= list.getFirstVisiblePosition() && at[0] <= list.getLastVisiblePosition());
        // Child views count from the first visible row, so the index is shifted: index 7 with
        // index 5 at the top is child 2.
        return list.getChildAt(at[0] - list.getFirstVisiblePosition());
    }

    @Test
    public void imageZoomsVideoPlaysFileDownloads() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        befriend(me, budi);
        // File types 0, 3 and 2 are sent as an image, a video and a PDF, matching the rows pressed
        // below.
        String image = sendFile(budi, me, 0, "beach.jpg");
        String video = sendFile(budi, me, 3, "trip.mp4");
        String file = sendFile(budi, me, 2, "plan.pdf");
        say(budi, me, "look at these");
        ActivityChatFriend chat = openThread(start(me), "look at these");

        row(chat, 0).findViewById(R.id.messageImage).performClick();
        ActivityZoomProfpic zoom = next(ActivityZoomProfpic.class);
        // The zoom screen names the sender.
        assertEquals("Budi", ((TextView) zoom.findViewById(R.id.zoomName)).getText().toString());
        zoom.findViewById(R.id.buttonDownload).performClick();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The image download is the first DownloadManager request. It must fetch the URL the
        // upload returned, save under the file name asserted, and send Ana's token.
        ShadowDownloadManager.ShadowRequest saved = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(image, saved.getUri().toString());
        assertTrue(saved.getDestination().toString().endsWith("/WhoMove-Image.jpg"));
        assertTrue(saved.getRequestHeaders().contains(Pair.create("Authorization", "Bearer " + me[0])));
        // After enqueueing, the zoom screen opens the downloads view.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(zoom).getNextStartedActivity().getAction());

        row(chat, 3).findViewById(R.id.messageImage).performClick();
        ActivityPlaybackVideo playback = next(ActivityPlaybackVideo.class);
        VideoView player = (VideoView) playback.findViewById(R.id.videoView);
        // VideoView keeps its URI and headers in private fields, read here by reflection to check
        // the stream is requested with Ana's token.
        assertEquals(video, ReflectionHelpers.getField(player, "mUri").toString());
        assertEquals("Bearer " + me[0], ((Map<?, ?>) ReflectionHelpers.getField(player, "mHeaders")).get("Authorization"));

        row(chat, 2).findViewById(R.id.messageImage).performClick();
        // The file row adds the second request, index 1, and the chat itself then opens the
        // downloads view.
        assertEquals(2, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(dm).getRequest(1));
        assertEquals(file, download.getUri().toString());
        assertTrue(download.getRequestHeaders().contains(Pair.create("Authorization", "Bearer " + me[0])));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(chat).getNextStartedActivity().getAction());
    }

    /** J17's voice notes: one still uploading says so; one plays to its end and its player is let go; one that can't be read only alerts. */
    @Test
    public void voiceNotePlaysToItsEndAndAnUnreadableOneAlerts() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        befriend(me, budi);
        // A voice note message with no upload: its row must say the file is still uploading.
        call(budi[0], "POST", "/v/3/user/message?userid=" + me[1] + "&type=1&filetype=1");
        // Shadow media is keyed by a DataSource made from the same URL the player will be given.
        DataSource note = DataSource.toDataSource(sendFile(budi, me, 1, "hello.3gp"));
        say(budi, me, "listen");
        // The note lasts 3000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(note, new ShadowMediaPlayer.MediaInfo(3000, 0));
        // players act on a call in the wrong state as a device's do
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the app creates is recorded in order, so players.get(0) belongs to the
        // first press and get(1) to the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        ActivityChatFriend chat = openThread(start(me), "listen");
        // Budi's first note is still on its way up: it says so
        waitFor(() -> shows(chat.findViewById(R.id.list_view), "...uploading file"));

        row(chat, 1).findViewById(R.id.buttonPlay).performClick();
        // Four seconds on the main looper runs past the 3000 ms length, so playback completes. END
        // means the app released that player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // From here on, setting this source on a player throws the IOException.
        ShadowMediaPlayer.addException(note, new IOException("unreadable"));
        row(chat, 1).findViewById(R.id.buttonPlay).performClick();
        // The app shows an alert starting with Cannot play sound, and the second player still ends
        // released.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Cannot play sound"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}

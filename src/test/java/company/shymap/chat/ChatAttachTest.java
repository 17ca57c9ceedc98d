package company.shymap.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import company.shymap.R;
import company.shymap.adapter.AdapterMessage;
import company.shymap.model.ModelMessage;
import company.shymap.ui.ActivityAttachDialog;
import company.shymap.ui.ActivityChatFriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat attachment jobs J8, J20: picked files go through the pending queue and its upload with progress. */
public class ChatAttachTest extends ChatBase {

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
        finishInto(chat, menu);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> true);
        return picker.intent;
    }

    static ModelMessage fileRow(ActivityChatFriend chat, int filetype) {
        AdapterMessage adapter = (AdapterMessage) ((ListView) chat.findViewById(R.id.list_view)).getAdapter();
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
        assertEquals(100, (int) percents.get(percents.size() - 1));
        waitFor(() -> fileRow(chat, 0) != null && !fileRow(chat, 0).isPending());
        assertNotNull(fileRow(chat, 0).file.messagefiles_apiurl);
    }
}

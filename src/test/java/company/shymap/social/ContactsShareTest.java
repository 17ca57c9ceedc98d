/*
 * One long test of the contacts tab's sharing features, run in order on one dashboard: turning on
 * location sharing with a friend, sharing the app, sending the phone book and inviting an
 * unmatched contact by SMS. PhoneBook stands in for the contacts provider, registered under the
 * contacts authority, so the service reads the fixed entries. Running the service by hand after
 * the dialog is accepted sends them to the server, which matches one entry to a registered user
 * and turns it into a friend request; the other stays in the list as an invite row.
 */
package company.shymap.social;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import company.shymap.R;
import company.shymap.SendContactsIntentService;
import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityLocationShareDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 e-h and job 12 of notes C: share switch, share the app, send contacts, invite by SMS. */
public class ContactsShareTest extends SocialTest {

    /** The phone book as Android's contacts provider answers SendContactsIntentService's two queries. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry is a name and number pair; its index in the array serves as its contact id.
         */
        static String[][] entries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first query lists contacts: one row per entry, id as its index and marked as
            // having a phone number.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (int i = 0; i < entries.length; i++) {
                    cursor.addRow(new Object[]{String.valueOf(i), "1"});
                }
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            // The second query takes the id from the first as args[0] and parses it as the index;
            // an id that is not a number or out of range throws.
            String[] entry = entries[Integer.parseInt(args[0])];
            // Values follow the projection order above: number first, then name.
            cursor.addRow(new Object[]{entry[1], entry[0]});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void shareSwitchShareAppSendContactsAndInviteBySms() throws Exception {
        User me = user("Mira Share"), friend = user("Nana Share"), known = user("Joko Share");
        befriend(me, friend);
        // The second entry is the registered user's phone with a leading 0, so the server must
        // match it to that account.
        PhoneBook.entries = new String[][]{{"Lina Phonebook", "081299990000"}, {"Joko Phonebook", "0" + known.phone}};
        // Registers PhoneBook under the contacts authority, so the app's contacts queries reach
        // it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

        ActivityDashboard dashboard = dashboard(me, R.id.tabContact);
        ExpandableListView list = (ExpandableListView) tabView(dashboard, ActivityDashboard.TAB_CONTACT, R.id.expandableListView);
        rowShowing(list, "Nana Share").findViewById(R.id.buttonShareSwitch).performClick();
        ActivityLocationShareDialog ask = next(ActivityLocationShareDialog.class);
        ask.findViewById(R.id.buttonAccept).performClick();
        waitFor(() -> ask.isFinishing());
        returnResult(dashboard, ask);
        // A nonzero locationshare status on the server means the accept reached it.
        assertTrue(call(me.token, "GET", "/v/3/user/getLocationshareStatus/" + friend.id).getAsJsonObject().get("locationshare").getAsInt() != 0);

        tapRow(list, "Share Shymap with your friends");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits inside the intent the chooser wraps, read from EXTRA_INTENT.
        assertEquals(dashboard.getString(R.string.shymap_share_intent_text), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tapRow(list, "Invite friends from your address book");
        // Accepts the dialog asking to send the phone book.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShymapClient.getInstance().checkAllowSendContacts(dashboard));
        // Runs the service by hand, since Robolectric does not run started services by itself.
        runService(SendContactsIntentService.class);
        rowShowing(list, "Lina Phonebook");
        // The matched entry becomes a friend request to the registered user.
        waitFor(() -> call(known.token, "GET", "/v/3/user/friend/request").toString().contains("Mira Share"));
        // Once matched, that entry drops out of the invite rows, leaving only the unmatched one.
        waitFor(() -> !shows(rowShowing(list, "Lina Phonebook").getRootView(), "Joko Phonebook"));
        // After contacts are sent, the landing row asking for the address book is gone.
        assertFalse(shows(list, "Invite friends from your address book"));

        rowShowing(list, "Lina Phonebook").findViewById(R.id.buttonInvite).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The SMS goes to the phone-book number exactly as stored, with the share text as its
        // body.
        assertEquals("smsto:081299990000", sms.getDataString());
        assertEquals(dashboard.getString(R.string.shymap_share_intent_text), sms.getStringExtra("sms_body"));
    }
}

/*
 * Finds which phone contacts are not yet on the service, and uploads new phone numbers and
 * Facebook friend ids. Each run reads the address book, uploads only numbers and ids not sent
 * before, and then fetches the registered numbers that changed since the last check. The
 * already-sent set, the registered set with its timestamp, and the unregistered contact list are
 * kept as Gson JSON in the app's private SharedPreferences. Other components read the unregistered
 * list through getUnregisteredContacts and are told of each rewrite by a local broadcast.
 * clearPreferences wipes all three keys.
 */
package company.shymap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.reflect.TypeToken;

import company.shymap.model.LocalContact;
import company.shymap.model.ModelContact;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SendContactsIntentService extends IntentService {

    private static final String TAG = "SendContactsIntentService";

    /**
     * Local broadcast action sent each time the unregistered contact list is written to
     * preferences.
     */
    public static final String EVENT_UNREGISTERED_SAVED = "company.shymap.SendContactsIntentService::onUnregisteredSaved";

    private static final String PREFERENCES_CONTACTS_PREV_SENT = "contacts_prev_sent";
    private static final String PREFERENCES_CONTACTS_PREV_REGISTERED = "contacts_prev_registered";
    private static final String PREFERENCES_CONTACTS_NOT_REGISTERED = "contacts_not_registered";

    public SendContactsIntentService() {
        super("SendContactsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        sendContactsToServer();
    }

    /**
     * LocalBroadcastManager delivers only inside this process, so just the app's own receivers
     * hear this.
     */
    private void broadcastEventUnregisteredSaved() {
        Intent intent = new Intent(EVENT_UNREGISTERED_SAVED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns an empty SentContacts when nothing is stored yet, so callers can always call
     * removeAll and addAll on its sets.
     */
    private SentContacts getPreviousSentContacts() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String json = prefs.getString(PREFERENCES_CONTACTS_PREV_SENT, null);
        return json != null ? Statics.gson.fromJson(json, SentContacts.class) : new SentContacts();
    }

    private void saveSentContacts(SentContacts contacts) {
        // Nothing is written when no user is signed in.
        if (ShymapClient.getUser() == null) return;
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String json = Statics.gson.toJson(contacts);
        prefs.edit().putString(PREFERENCES_CONTACTS_PREV_SENT, json).commit();
    }

    private RegisteredContacts getPreviousRegisteredContacts() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String json = prefs.getString(PREFERENCES_CONTACTS_PREV_REGISTERED, null);
        return json != null ? Statics.gson.fromJson(json, RegisteredContacts.class) : new RegisteredContacts();
    }

    private void saveRegisteredContacts(RegisteredContacts contacts) {
        if (ShymapClient.getUser() == null) return;
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String json = Statics.gson.toJson(contacts);
        prefs.edit().putString(PREFERENCES_CONTACTS_PREV_REGISTERED, json).commit();
    }

    /**
     * Removes all three stored contact keys, so the next run starts again from an empty sent set
     * and a zero timestamp.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit()
                .remove(PREFERENCES_CONTACTS_PREV_SENT)
                .remove(PREFERENCES_CONTACTS_PREV_REGISTERED)
                .remove(PREFERENCES_CONTACTS_NOT_REGISTERED)
                .commit();
    }

    /**
     * With onlyIfNotExist true, an existing list is left alone; the first pass in
     * sendContactsToServer uses this so a list shows up before the server check. The check then
     * overwrites it with false.
     */
    private void saveUnregisteredContacts(List<LocalContact> contacts, boolean onlyIfNotExist) {
        if (ShymapClient.getUser() == null) return;
        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (onlyIfNotExist && prefs.contains(PREFERENCES_CONTACTS_NOT_REGISTERED)) return;
        String json = Statics.gson.toJson(contacts);
        prefs.edit().putString(PREFERENCES_CONTACTS_NOT_REGISTERED, json).commit();
        // Sent only after a write, so listeners never hear of a save that was skipped.
        broadcastEventUnregisteredSaved();
    }

    /**
     * The TypeToken keeps the generic element type, which Gson needs to build LocalContact objects
     * rather than maps; returns an empty list when nothing is stored.
     */
    public static List<LocalContact> getUnregisteredContacts(Context context) {
        List<LocalContact> contacts;
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String json = prefs.getString(PREFERENCES_CONTACTS_NOT_REGISTERED, null);
        if (json != null) {
            Type listType = new TypeToken<ArrayList<LocalContact>>() {}.getType();
            contacts = Statics.gson.fromJson(json, listType);
        } else {
            contacts = new ArrayList<LocalContact>();
        }
        return contacts;
    }

    /**
     * Order matters: contacts are standardized first, then uploaded, then checked against the
     * registered set. The check works on the same allContacts list, so it sees the removals done
     * here.
     */
    private void sendContactsToServer() {
        final List<LocalContact> allContacts = getAllContacts();

        // check & save unregistered contacts
        if (ShymapClient.getUser() != null && ShymapClient.getUser().country != null) {
            String phoneCode = Integer.toString(ShymapClient.getUser().country.phonecode);
            // Walks backwards so that remove(i) only shifts elements that have already been
            // visited.
            for (int i=allContacts.size()-1; i>=0; --i) {
                LocalContact lc = allContacts.get(i);
                if (lc.standardizedPhone == null) {
                    lc.initStandardizedPhone(phoneCode);
                }
                if (lc.standardizedPhone == null) {
                    allContacts.remove(i);
                }
            }
            saveUnregisteredContacts(allContacts, true);
        } else {
            Log.d(TAG, "self country is not set");
        }

        // When sending is not allowed, nothing is uploaded, but the registered-contact refresh
        // still runs.
        if (!ShymapClient.getInstance().checkAllowSendContacts(this)) {
            checkRegisteredContacts(allContacts);
            return;
        }

        // Built from the raw phone field, not the standardized one; when the country is known,
        // only contacts that kept a standardized phone are included.
        final Set<String> phoneNumbers = getContactPhoneNumbers(allContacts);
        getFacebookFriends(new GetFacebookFriendCallback() {
            @Override
            public void OnComplete(List<GraphUser> fbUsers) {
                final Set<String> facebookIds = new HashSet<>();
                // A null list means there is no open session or the friend request returned none;
                // the phone upload then goes ahead with no ids.
                if (fbUsers != null) {
                    for (GraphUser u : fbUsers) {
                        facebookIds.add(u.getId());
                    }
                }

                SentContacts prevSentContacts = getPreviousSentContacts();
                // Drops everything uploaded before. For example, with {A, B} already sent and {A,
                // C} on the phone, only C is sent, and afterwards {A, B, C} is stored.
                phoneNumbers.removeAll(prevSentContacts.phones);
                facebookIds.removeAll(prevSentContacts.fbIds);

                if (phoneNumbers.size() > 0 || facebookIds.size() > 0) {
                    Log.d(TAG, "sending contacts");
                    Log.d(TAG, "phones: " + phoneNumbers.toString());
                    Log.d(TAG, "fbIds: " + facebookIds.toString());

                    try {
                        List<String> listPhoneNumbers = new ArrayList<>();
                        listPhoneNumbers.addAll(phoneNumbers);

                        List<String> listFacebookIds = new ArrayList<>();
                        listFacebookIds.addAll(facebookIds);

                        final ShymapResponse response = ShymapClient.getApiService().postAddContacts(listPhoneNumbers, listFacebookIds);

                        // The sent set is extended only after a non-null response. On a null
                        // response or an exception, the same numbers are tried again on the next
                        // run.
                        if (response != null) {
                            Log.d(TAG, "contacts sent");

                            prevSentContacts.phones.addAll(phoneNumbers);
                            prevSentContacts.fbIds.addAll(facebookIds);
                            saveSentContacts(prevSentContacts);
                            Log.d(TAG, "sent contacts saved");
                        } else {
                            Log.e(TAG, "Error sending contacts");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error", e);
                    }
                } else {
                    Log.d(TAG, "No new contacts found");
                }

                // Runs whether or not the upload happened, so the unregistered list is refreshed
                // on every run that reaches this callback.
                checkRegisteredContacts(allContacts);
            }
        });
    }

    /**
     * Requests only contacts registered since the stored timestamp, which is 0 on the first run.
     * It adds their phone ids to the stored set, then writes the local contacts whose standardized
     * phone is not in that set as the new unregistered list.
     */
    private void checkRegisteredContacts(List<LocalContact> allContacts) {
        if (ShymapClient.getUser() == null || ShymapClient.getUser().country == null) {
            Log.d(TAG, "self country is not set 2");
            return;
        }
        String phoneCode = Integer.toString(ShymapClient.getUser().country.phonecode);

        try {
            RegisteredContacts prevRegisteredContacts = getPreviousRegisteredContacts();

            Log.d(TAG, "Previous registered contacts timestamp: " + prevRegisteredContacts.timestamp);
            // Taken before the request, so a contact registering while it runs is asked for again
            // next time. For example, 1,500,123 ms becomes 1,500 s.
            long timestamp = (new Date().getTime()) / 1000;
            List<ModelContact> registeredContacts = ShymapClient.getApiService().getRegisteredPhoneContacts(prevRegisteredContacts.timestamp);
            if (registeredContacts != null) {
                Log.d(TAG, "receive registered contacts, count: " + registeredContacts.size());
                for (ModelContact mc : registeredContacts) {
                    // Only phone-type entries are kept, because the set is matched against
                    // standardized phone numbers.
                    if (mc.contacts_type == ModelContact.TYPE_PHONE) {
                        prevRegisteredContacts.phones.add(mc.contacts_uid);
                    }
                }
                prevRegisteredContacts.timestamp = timestamp;
                saveRegisteredContacts(prevRegisteredContacts);
                Log.d(TAG, "save registered contacts, count: " + prevRegisteredContacts.phones.size());

                // Drops contacts that are already registered and contacts that still have no
                // standardized phone, so the saved list holds only numbers that can be matched. As
                // above, the walk goes backwards to keep indexes valid.
                for (int i=allContacts.size()-1; i>=0; --i) {
                    LocalContact lc = allContacts.get(i);
                    if (lc.standardizedPhone == null) {
                        lc.initStandardizedPhone(phoneCode);
                    }
                    if (lc.standardizedPhone != null) {
                        if (prevRegisteredContacts.phones.contains(lc.standardizedPhone)) {
                            allContacts.remove(i);
                        }
                    } else {
                        allContacts.remove(i);
                    }
                }

                saveUnregisteredContacts(allContacts, false);
                Log.d(TAG, "unregistered contacts saved");
            } else {
                Log.e(TAG, "Error receiving registered contacts");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * The HashSet merges duplicate numbers shared by several contacts.
     */
    private Set<String> getContactPhoneNumbers(List<LocalContact> allContacts) {
        Set<String> phones = new HashSet<>();
        for (LocalContact lc : allContacts) {
            phones.add(lc.phone);
        }
        return phones;
    }

    /**
     * Makes one query per contact that has a number. Only the first phone row of each contact is
     * used, and numbers shorter than five characters are skipped.
     */
    private List<LocalContact> getAllContacts() {
        ContentResolver cr = getContentResolver(); //contacts db object
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); //returns db cursor for all contacts on the phone

        List<LocalContact> allContacts = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    if (pCur.moveToNext()) {
                        String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String contactName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        if (contactNumber.length() >= 5) {
                            allContacts.add(new LocalContact(contactName, contactNumber));
                        }
                    }
                    pCur.close();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (allContacts.size() > 0) {
        }

        // Sorts by trimmed name with String.compareTo, which is case-sensitive. " Bob" sorts as
        // "Bob", and "alice" comes after "Bob" because uppercase letters have lower code points.
        Collections.sort(allContacts, new Comparator<LocalContact>() {
            @Override
            public int compare(LocalContact lhs, LocalContact rhs) {
                return lhs.name.trim().compareTo(rhs.name.trim());
            }
        });

        return allContacts;
    }

    /**
     * Calls back with null at once when there is no open Facebook session; otherwise
     * executeAndWait blocks this worker thread until the friend request finishes.
     */
    private void getFacebookFriends(final GetFacebookFriendCallback callback) {
        Session activeSession = Session.getActiveSession();
        if (activeSession == null || !activeSession.getState().isOpened()) {
            callback.OnComplete(null);
            return;
        }

        final Request friendRequest = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                callback.OnComplete(users);
            }
        });
        Bundle params = new Bundle();
        // Asks only for the id field, and for at most 1000 friends in this single request.
        params.putString("fields", "id");
        params.putString("limit", "1000");
        friendRequest.setParameters(params);
        friendRequest.executeAndWait();
    }

    /**
     * The phone numbers and Facebook ids already uploaded, stored as JSON so later runs send only
     * new entries.
     */
    static class SentContacts {
        Set<String> phones = new HashSet<>();
        Set<String> fbIds = new HashSet<>();
    }

    static class RegisteredContacts {
        /**
         * Unix time in seconds of the last successful registered-contact fetch; 0 means no fetch
         * has succeeded yet.
         */
        long timestamp = 0;
        Set<String> phones = new HashSet<>();
    }

    interface GetFacebookFriendCallback {
        void OnComplete(List<GraphUser> users);
    }
}

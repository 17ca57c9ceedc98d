/*
 * Drains a local queue of unsent chat messages, one database row at a time, while the network
 * stays up. onHandleIntent runs doActionProcess, which asks processNextMessage for the oldest row
 * not yet uploading. sendMessage decodes that row's stored JSON, posts it to a user or a group
 * through ShymapMessageServiceWrapper, and reports the outcome with local broadcasts. Text,
 * suggestion and location rows are deleted once sent. An attachment row is kept, flagged as
 * uploading and handed to PendingMessageUploadIntentService, which sends the file itself. Why the
 * loop stopped decides whether ConnectivityBroadcastReceiver is switched on or off.
 */
package company.shymap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import company.shymap.db.PendingMessage;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelMessagelocation;
import company.shymap.service.ShymapMessageServiceWrapper;
import company.shymap.utils.UtilNetwork;

import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PendingMessageProcessIntentService extends IntentService {

	private static final String TAG = "PendingMessageProcessIntentService";

	/**
	 * Outcome of one pass: NONE means the query found no row, which ends doActionProcess; SUCCESS
	 * and FAILED both let the loop go on.
	 */
	enum ProcessMessageStatus {
		NONE, SUCCESS, FAILED
	}

	/**
	 * A starter that holds a wake lock sets this extra to true; only then does onHandleIntent
	 * release the lock through completeWakefulIntent.
	 */
	public static final String KEY_WAKEFUL = "KEY_WAKEFUL";

	/**
	 * Local broadcast actions, each carrying the row as JSON under the extra "pendingMessage"; for
	 * a sent non-attachment message that JSON holds the server's reply rather than the queued
	 * copy.
	 */
	public static final String EVENT_SENT = "company.shymap.PendingMessageProcessIntentService::onMessageSent",
			EVENT_FAILED = "company.shymap.PendingMessageProcessIntentService::onMessageFailed";

	public PendingMessageProcessIntentService() {
		super("PendingMessageService");
		// With redelivery, a process killed mid-send gets the same intent again, so the queue is
		// drained again and the wakeful flag is still seen and handled.
		setIntentRedelivery(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");
		doActionProcess();
		// The wake lock is released only after the whole queue pass has finished, so the device
		// stays awake while the messages are sent.
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getBoolean(KEY_WAKEFUL, false))
			ConnectivityBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void broadcastEventSent(PendingMessage pendingMessage) {
		Intent intent = new Intent(EVENT_SENT);
		intent.putExtra("pendingMessage", Statics.gson.toJson(pendingMessage));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastEventFailed(PendingMessage pendingMessage) {
		Intent intent = new Intent(EVENT_FAILED);
		intent.putExtra("pendingMessage", Statics.gson.toJson(pendingMessage));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Sends one row per pass until the query returns nothing or the network drops. A failing row
	 * is retried on later passes until its failCount reaches PENDING_MESSAGE_FAIL_LIMIT, after which
	 * the query skips it, so the loop always ends.
	 */
	private void doActionProcess() {
		boolean isNetworkConnected = false;
		boolean hasMore = true;
		do {
			isNetworkConnected = UtilNetwork.isNetworkConnected(this);
			if (isNetworkConnected) {
				ProcessMessageStatus status = processNextMessage();
				if (status == ProcessMessageStatus.NONE) {
					hasMore = false;
				} else if (status == ProcessMessageStatus.FAILED) {

				}
			}
		} while (isNetworkConnected && hasMore);
		// hasMore stays true only when the loop stopped because the network was lost. In that case
		// the receiver is enabled, and it is disabled once the query comes back empty. Example:
		// two rows queued and the network drops after the first send, so the loop ends with
		// hasMore true and setEnabled(true) is called.
		if (!hasMore) {
			ConnectivityBroadcastReceiver.setEnabled(this, false);
		} else {
			ConnectivityBroadcastReceiver.setEnabled(this, true);
		}
	}

	private ProcessMessageStatus processNextMessage() {
		ProcessMessageStatus result;
		// Picks the oldest row (ROWID ASC, limit 1) that is not yet uploading and has failed fewer
		// than PENDING_MESSAGE_FAIL_LIMIT times.
		List<PendingMessage> pendingMessages = PendingMessage.find(
				PendingMessage.class, "uploading = ? and fail_count < ?",
				new String[] { "0",
						Integer.toString(Constants.PENDING_MESSAGE_FAIL_LIMIT) },
				null, "ROWID ASC", "1");
		// An empty result maps to NONE. On failure, failCount is saved before the failure
		// broadcast, so listeners see the raised count.
		if (pendingMessages.size() > 0) {
			PendingMessage pendingMessage = pendingMessages.get(0);
			boolean success = sendMessage(pendingMessage);
			if (!success) {
				pendingMessage.failCount++;
				pendingMessage.save();
				Log.e(TAG, "fail send " + pendingMessage.getId() + " count "
						+ pendingMessage.failCount);
				broadcastEventFailed(pendingMessage);
			}
			result = success ? ProcessMessageStatus.SUCCESS
					: ProcessMessageStatus.FAILED;
		} else {
			result = ProcessMessageStatus.NONE;
		}
		return result;
	}

	/**
	 * Returns true only when the server returned a message. A row with neither userId nor groupId
	 * above zero leaves service null, so the call throws inside the try and counts as a failure.
	 * An unknown type, or a location type other than ask or send, also fails, because result stays
	 * null.
	 */
	private boolean sendMessage(PendingMessage pendingMessage) {
		boolean success = true;
		ModelMessage message = Statics.gson.fromJson(
				pendingMessage.messageJson, ModelMessage.class);
		ShymapMessageServiceWrapper service = null;
		if (pendingMessage.userId > 0)
			service = new ShymapMessageServiceWrapper.UserMessageService(
					pendingMessage.userId);
		else if (pendingMessage.groupId > 0)
			service = new ShymapMessageServiceWrapper.GroupMessageService(
					pendingMessage.groupId);
		ModelMessage result = null;
		try {
			switch (message.messages_type) {
			case ModelMessage.TYPE_TEXT:
				result = service.postMessageText(message.messages_text);
				break;
			case ModelMessage.TYPE_ATTACHMENT:
				result = service
						.postMessageAttachment(message.file.messagefiles_type);
				break;
			case ModelMessage.TYPE_SUGGESTION:
				result = service.postMessageSuggestion(
						message.link.messagelinks_reftable,
						message.link.messagelinks_refid);
				break;
			case ModelMessage.TYPE_LOCATION:
				// Asking for a location targets the receiver's user id; sending one posts the
				// stored latitude and longitude.
				if (message.location.messagelocations_type == ModelMessagelocation.TYPE_ASK) {
					result = service.askMessageLocation(message.receiver.user.id);
				} else if (message.location.messagelocations_type == ModelMessagelocation.TYPE_SEND) {
					result = service.postMessageLocation(
							message.location.messagelocations_latitude,
							message.location.messagelocations_longitude);
				}
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, "send failed", ex);
		}
		if (result != null) {
			// Non-attachment rows finish here: the reply replaces the stored JSON for the
			// broadcast, and the row is deleted after that broadcast.
			if (message.messages_type != ModelMessage.TYPE_ATTACHMENT) {
				pendingMessage.messageJson = Statics.gson.toJson(result);
				broadcastEventSent(pendingMessage);
				pendingMessage.delete();
			} else {
				// Only the server's ids, timestamps and file status are copied onto the local
				// copy, instead of taking the reply whole. This keeps local fields that the upload
				// service reads, such as filePath, mimeType and thumbnailPath, in the saved JSON.
				message.id = result.id;
				message.account_id = result.account_id;
				message.account_id_receiver = result.account_id_receiver;
				message.created_at = result.created_at;
				message.updated_at = result.updated_at;

				message.file.created_at = result.file.created_at;
				message.file.updated_at = result.file.updated_at;
				message.file.messagefiles_status = result.file.messagefiles_status;
				pendingMessage.messageJson = Statics.gson.toJson(message);
				// Setting uploading moves the row out of this service's query (uploading = 0) and
				// into the upload service's query (uploading = 1). Saving it before startService
				// lets the upload pass find the row.
				pendingMessage.uploading = true;
				pendingMessage.messageId = result.id;
				pendingMessage.save();

				broadcastEventSent(pendingMessage);

				Intent serviceIntent = new Intent(this,
						PendingMessageUploadIntentService.class);
				startService(serviceIntent);
			}
			Log.d(TAG, "message sent");
		} else {
			success = false;
		}
		return success;
	}

}

/*
 * Uploads the files of queued attachment messages, one database row per pass, while the network
 * stays up. doActionUpload loops over processNextMessage, which takes the oldest row flagged as
 * uploading. uploadMessage decodes that row's JSON, sends the file and an optional thumbnail
 * through ShymapUploadService, and rebroadcasts byte progress along the way. On success, local
 * files that UtilFile.isFileInFilesDirectory accepts are removed, the reply is broadcast and the
 * row is deleted. On failure, the row's failCount rises until the query skips it. As in the
 * sending service, why the loop stopped decides whether ConnectivityBroadcastReceiver is switched
 * on or off.
 */
package company.shymap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import company.shymap.db.PendingMessage;
import company.shymap.model.ModelMessage;
import company.shymap.service.ShymapUploadService;
import company.shymap.utils.CountingFileRequestBody;
import company.shymap.utils.UtilFile;
import company.shymap.utils.UtilNetwork;

import java.io.File;
import java.util.List;

import retrofit.mime.TypedFile;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PendingMessageUploadIntentService extends IntentService {

	private static final String TAG = "PendingMessageUploadIntentService";

	enum ProcessMessageStatus {
		NONE, SUCCESS, FAILED
	}

	/**
	 * Set to true only by starters holding a wake lock; onHandleIntent then releases that lock
	 * after the pass.
	 */
	public static final String KEY_WAKEFUL = "KEY_WAKEFUL";

	/**
	 * Progress broadcasts carry "message_id" (the message's server id) plus the two byte counts.
	 * Uploaded and failed broadcasts carry the row as JSON under "pendingMessage".
	 */
	public static final String EVENT_PROGRESS = "company.shymap.PendingMessageUploadIntentService::onProgress",
			EVENT_UPLOADED = "company.shymap.PendingMessageUploadIntentService::onMessageUploaded",
			EVENT_FAILED = "company.shymap.PendingMessageUploadIntentService::onMessageFailed";
	public static final String KEY_BYTES_TRANSFERRED = "bytes_transferred",
			KEY_BYTES_TOTAL = "bytes_total";

	public PendingMessageUploadIntentService() {
		super("PendingMessageUploadIntentService");
		// With redelivery, a process killed mid-upload gets the same intent again; the row is
		// still flagged as uploading, so it is picked and uploaded again in full.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");
		doActionUpload();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getBoolean(KEY_WAKEFUL, false))
			ConnectivityBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Called from the progress listener with the counts it receives. Example: 300000 of 1200000
	 * bytes lets a listener show 25 percent.
	 */
	private void broadcastEventProgress(long messageId, long bytesTransferred,
			long bytesTotal) {
		Intent intent = new Intent(EVENT_PROGRESS);
		intent.putExtra("message_id", messageId);
		intent.putExtra(KEY_BYTES_TRANSFERRED, bytesTransferred);
		intent.putExtra(KEY_BYTES_TOTAL, bytesTotal);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastEventUploaded(PendingMessage pendingMessage) {
		Intent intent = new Intent(EVENT_UPLOADED);
		intent.putExtra("pendingMessage", Statics.gson.toJson(pendingMessage));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastEventFailed(PendingMessage pendingMessage) {
		Intent intent = new Intent(EVENT_FAILED);
		intent.putExtra("pendingMessage", Statics.gson.toJson(pendingMessage));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void doActionUpload() {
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
		// hasMore stays true only when the network dropped with rows still left; setEnabled(true)
		// then keeps the receiver on, and an empty query turns it off.
		// PendingMessageProcessIntentService calls the same setEnabled.
		if (!hasMore) {
			ConnectivityBroadcastReceiver.setEnabled(this, false);
		} else {
			ConnectivityBroadcastReceiver.setEnabled(this, true);
		}
	}

	private ProcessMessageStatus processNextMessage() {
		ProcessMessageStatus result;
		// Only rows already handed over by PendingMessageProcessIntentService (uploading=1),
		// oldest first, with fewer than PENDING_MESSAGE_FAIL_LIMIT failures.
		List<PendingMessage> pendingMessages = PendingMessage.find(
				PendingMessage.class, "uploading = ? and fail_count < ?",
				new String[] { "1",
						Integer.toString(Constants.PENDING_MESSAGE_FAIL_LIMIT) },
				null, "ROWID ASC", "1");
		if (pendingMessages.size() > 0) {
			final PendingMessage pendingMessage = pendingMessages.get(0);
			boolean success = uploadMessage(pendingMessage);
			if (!success) {
				// The failure count is saved before the broadcast. At PENDING_MESSAGE_FAIL_LIMIT the row
				// is no longer picked.
				pendingMessage.failCount++;
				pendingMessage.save();
				Log.e(TAG, "fail send " + pendingMessage.getId() + " count "
						+ pendingMessage.failCount + " message_id "
						+ pendingMessage.messageId);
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
	 * Returns true only when ShymapUploadService returns a message. A thrown exception or a null
	 * reply leaves the row and its files in place for a later pass.
	 */
	private boolean uploadMessage(PendingMessage pendingMessage) {
		boolean success = false;
		final ModelMessage message = Statics.gson.fromJson(
				pendingMessage.messageJson, ModelMessage.class);
		ModelMessage result = null;
		ShymapUploadService.UploadProgressProxy progress = new ShymapUploadService.UploadProgressProxy();
		// The listener captures message, so every progress event is tagged with the server id that
		// the processing service copied into the JSON.
		progress.setProgressListener(new CountingFileRequestBody.ProgressListener() {

			@Override
			public void transferred(long num, long total) {
				broadcastEventProgress(message.id, num, total);
				Log.d(TAG, "transferred " + num + "/" + total);
			}
		});
		Log.d(TAG, "file path " + message.file.filePath);
		// The main file is sent with the MIME type stored with the message, while the thumbnail is
		// always sent as image/jpeg.
		TypedFile file = new TypedFile(message.file.mimeType, new File(
				message.file.filePath));
		TypedFile thumbnail = null;
		if (message.file.thumbnailPath != null) {
			Log.d(TAG, "thumbnail path " + message.file.thumbnailPath);
			thumbnail = new TypedFile("image/jpeg", new File(
					message.file.thumbnailPath));
		}
		// messagefiles_duration may be null and is passed to the upload call unchanged.
		if (message.file.messagefiles_duration != null) {
			Log.d(TAG,
					"duration " + message.file.messagefiles_duration);
		}
		try {

			// message.id is the server id set when PendingMessageProcessIntentService posted the
			// attachment message; the upload names that message.
			result = ShymapUploadService.getInstance().uploadMessageAttachment(
					message.id, file, message.file.messagefiles_originalname,
					message.file.messagefiles_duration, thumbnail, null,
					progress, true);
		} catch (Exception ex) {
			Log.e(TAG, "upload failed", ex);
		}
		if (result != null) {
			// Local copies are deleted only after a successful upload, and only when
			// UtilFile.isFileInFilesDirectory reports them inside the app's files directory. Files
			// outside that directory are left alone.
			if (UtilFile.isFileInFilesDirectory(this, file.file())) {
				file.file().delete();
			}
			if (thumbnail != null
					&& UtilFile.isFileInFilesDirectory(this,
							thumbnail.file())) {
				thumbnail.file().delete();
			}

			// The reply replaces the stored JSON before the broadcast, so listeners get the
			// server's version; the row is deleted last.
			pendingMessage.messageJson = Statics.gson.toJson(result);
			broadcastEventUploaded(pendingMessage);
			pendingMessage.delete();
			Log.d(TAG, "message uploaded");
			success = true;
		}
		return success;
	}

}

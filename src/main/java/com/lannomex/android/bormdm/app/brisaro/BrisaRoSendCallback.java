/*
 * Retrofit callback that reports the outcome of one text or attachment send and keeps the queue in
 * step with it. The sign of messageId chooses how the outcome is reported. A value of zero or more
 * sends a status broadcast to the messaging receiver. A negative value shows a toast and, on
 * failure, pushes the item into the queue or resets its process id so a later queue pass retries
 * it. On success an urgent attachment file is deleted and a queued item is removed. Each queue
 * access opens the store for the current user name.
 */
package com.lannomex.android.bormdm.app.brisaro;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.RestResult;
import com.deskcenter.mobile.R;

import app.devicestate.DeviceStateReporter;

import app.queue.QueueStore;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BrisaRoSendCallback implements Callback<RestResult> {

	private final Context context;

	/**
	 * A value of zero or more means broadcast status only; a negative value means toast plus
	 * requeue on failure.
	 */
	private final long messageId;
	private DeviceStateReporter messageStore;
	private String sender;
	private PreferenceStore settings;
	private BrisaRoHelper helper;
	private String content;
	private String uuid;
	private String attachmentPath;
	private boolean encrypted;
	private long dateSent;
	private BrisaRoItem item;

	public BrisaRoSendCallback(final Context context, final long messageId,
			final String sender, final PreferenceStore settings,
			final DeviceStateReporter messageStore, final BrisaRoHelper helper,
			final String content, final String uuid,
			final String attachmentPath, final long dateSent,
			final boolean encrypted, final BrisaRoItem item) {
		this.context = context;
		this.messageId = messageId;
		this.sender = sender;
		this.settings = settings;
		this.messageStore = messageStore;
		this.helper = helper;
		this.content = content;
		this.uuid = uuid;
		this.attachmentPath = attachmentPath;
		this.dateSent = dateSent;
		this.encrypted = encrypted;
		this.item = item;
	}

	/**
	 * attachmentPath must not be null, since new File(null) throws NullPointerException. success
	 * checks it with TextUtils.isEmpty before calling. A failed delete is only logged.
	 */
	private void deleteAttachment() {
		final File file = new File(this.attachmentPath);
		if (!file.delete()) {
			AppLogger.logError("BrisaRoSendPhotoCb",
					"Cannot delete file " + file.getAbsolutePath());
		}
	}

	/**
	 * Returns the first entry of the "messageIdsFromServer" array in the result's data JSON. For
	 * example, {"messageIdsFromServer":["42","43"]} gives "42". A null result or null data gives
	 * null, and so does malformed JSON, a missing key or an empty array, because each of those
	 * throws JSONException, which is caught and logged.
	 */
	private String parseMessageId(final RestResult result) {
		String messageIdFromServer = null;

		if (result == null) {
            return null;
        }

		final String jsonData = result.getData();
		if (jsonData == null) {
            return null;
        }

		try {
			final JSONObject rootObject = new JSONObject(jsonData);
			final JSONArray idArray = rootObject
					.getJSONArray("messageIdsFromServer");
			messageIdFromServer = idArray.getString(0);
		} catch (final JSONException e1) {
			AppLogger.logException("BrisaRoSendPhotoCb", "JSONException at success",
					e1);
		}

		return messageIdFromServer;
	}

	private void broadcastStatus(final boolean sendSuccess,
			final String messageIdFromServer, final int statusCode) {
		// Messages to admin are marked as 'delivered' instead of 'sent'
		final Intent i = new Intent(
				"bormdm.intent.action.MESSAGE_STATUS_SEND");
		i.setClassName(
				"com.deskcenter.mobile.messaging",
				"com.lannomex.android.bormessaging.receiver.MessageStatusReceiver");
		i.putExtra("message_id", this.messageId);
		i.putExtra("Sender", this.sender);
		i.putExtra("ServerMessageId", messageIdFromServer);
		i.putExtra("Success", sendSuccess);
		// On success the status is "delivered" when the sender is "admin" and "sent" otherwise; on
		// failure it is "failed".
		i.putExtra("status",
				sendSuccess ? ("admin".equals(this.sender) ? "delivered"
						: "sent")
						: "failed");
		// error_code is attached only on failure, so the 0 that success passes in is never sent.
		if (!sendSuccess) {
			i.putExtra("error_code", statusCode);
		}

		// The explicit class name targets one receiver component. The permission argument limits
		// delivery to receivers that hold that permission.
		this.context
				.sendBroadcast(
						i,
						"com.lannomex.android.bormdm.MESSAGE_SEND");
	}

	private void showToast(final boolean success) {
		String m1 = this.context.getString(R.string.message_sent);
		String m2 = this.context.getString(R.string.message_sent_failure);
		// When the helper classifies the path as "Photo", photo-specific messages replace the
		// generic ones.
		if ("Photo".equals(this.helper.getMessageType(this.attachmentPath))) {
			m1 = this.context
					.getString(R.string.basic_mdm_photo_sent_successfully);
			m2 = this.context.getString(R.string.basic_mdm_photo_sent_failed);
		}

		if (success) {
			Toast.makeText(this.context, m1, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this.context, m2, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void success(final RestResult result, final Response response) {
		boolean success = false;
		String messageIdFromServer = null;

		// Any status other than "success", including null or an unknown value, leaves success
		// false; "fail" and "error" differ only in what they log.
		if (result == null) {
			AppLogger.logError("BrisaRoSendPhotoCb", "result is null");
		} else if ("fail".equals(result.getStatus())) {
			AppLogger
					.logError("BrisaRoSendPhotoCb",
							"status is 'fail', data="
									+ result.getData());
		} else if ("error".equals(result.getStatus())) {
			AppLogger.logError("BrisaRoSendPhotoCb",
					"status is 'error'. message=" + result.getMessage());
		} else if ("success".equals(result.getStatus())) {
			AppLogger.logInfo("BrisaRoSendPhotoCb",
					"Message sent successfully");
			success = true;
			messageIdFromServer = this.parseMessageId(result);
		}

		// The status is reported whether or not the send succeeded.
		if (this.messageId >= 0) {
			this.broadcastStatus(success, messageIdFromServer, 0);
		} else {
			this.showToast(success);
		}

		if (success) {
			// The file is deleted only when the item is an attachment, marked urgent, and the path
			// is non-empty; files of non-urgent attachments are kept.
			if ((this.item.getType() == BrisaRoItem.Type.TEXT_MESSAGE_ATTACHMENT)
					&& this.item.getDataAsObject(BrisaRoItem.AttachmentData.class)
							.isUrgent() && !TextUtils.isEmpty(this.attachmentPath)) {
				this.deleteAttachment();
			}

			// An item with no queue id was never stored, so there is nothing to delete. On a
			// non-success result nothing here touches the queue.
			if (this.item.getQueueId() != null) {
				AppLogger.logDebug("BrisaRoSendPhotoCb",
						"Text msg is sent, remove from queue.");
				final QueueDatabase<BrisaRoItem> queue = new QueueStore(
						this.context).brisaRoQueue(new PreferenceStore(
						this.context).getUserName());
				queue.deleteItem(this.item.getQueueId());
			}
		}
	}

	@Override
	public void failure(final RetrofitError error) {
		// Stays -1 for network errors and for errors without a response.
		int statusCode = -1;

		// A network error is logged without reading any response; other errors with a response log
		// its body and take its HTTP status.
		if (error.getKind() == RetrofitError.Kind.NETWORK) {
			AppLogger.logError("BrisaRoSendPhotoCb", "network error");
		} else if(error.getResponse() != null) {
			final FileUtils fileUtils = new FileUtils();
			AppLogger.logError(
					"BrisaRoSendPhotoCb",
					"retrofit response body: "
							+ fileUtils.readResponseBody(error.getResponse().getBody()));
			statusCode = error.getResponse().getStatus();
			AppLogger.logError("BrisaRoSendPhotoCb", "statusCode=" + statusCode);
		}else {
			AppLogger.logError("BrisaRoSendPhotoCb", "unexpected error=" + error);
		}

		// The broadcast path leaves the queue unchanged.
		if (this.messageId >= 0) {
			this.broadcastStatus(false, null, statusCode);
		} else {
			this.showToast(false);

			// An item with no queue id is pushed as a new queue entry for retry. A queued item
			// instead gets process id -1 and is written back, so the processor's next pass treats
			// it as idle and sends it again.
			if (this.item.getQueueId() == null) {
				AppLogger.logError("BrisaRoSendPhotoCb",
						"Cannot send text msg, add to queue.");
				final QueueDatabase<BrisaRoItem> queue = new QueueStore(
						this.context).brisaRoQueue(new PreferenceStore(
						this.context).getUserName());
				queue.pushItem(this.item);
			} else {
				this.item.setProcessId(-1);
				final QueueDatabase<BrisaRoItem> queue = new QueueStore(
						this.context).brisaRoQueue(new PreferenceStore(
						this.context).getUserName());
				queue.updateItem(this.item);
			}
		}
	}
}

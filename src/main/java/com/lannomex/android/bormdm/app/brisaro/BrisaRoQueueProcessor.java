/*
 * Drains a per-user queue in batches. Each process call reads up to 20 items, skips those
 * Util.isOwnProcess reports as in progress, and deletes those older than five hours. For timed-out
 * attachments it also deletes the file when it lives in app storage. It dispatches every other
 * item by type. Emergency and location items are sent synchronously and deleted after the loop if
 * the send succeeded. Generic text and attachment items go to TextMessageClient with a
 * BrisaRoSendCallback that later removes or updates the item itself. The process id is stored
 * before each send, and the clients are created lazily and reused.
 */
package com.lannomex.android.bormdm.app.brisaro;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.textmessage.TextMessageClient;
import com.lannomex.android.bormdm.app.textmessage.TextMessageRequest;

import brisaro.BrisaRoClient;

import app.queue.QueueStore;
import app.queue.QueueTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BrisaRoQueueProcessor implements QueueTask {

	private final Context context;
	private final QueueDatabase<BrisaRoItem> queue;

	/**
	 * Created on first use by the getters below and reused for every later item and process call
	 * on this instance.
	 */
	private BrisaRoClient emergencySender;
	private InstantLocationClient locationSender;
	private TextMessageClient textMessageClient;

	public BrisaRoQueueProcessor(final Context context, final String userName) {
		this.context = context;
		this.queue = new QueueStore(context).brisaRoQueue(userName);
	}

	private BrisaRoClient getEmergencySender() {
		if (this.emergencySender == null) {
			this.emergencySender = new BrisaRoClient(this.context);
		}
		return this.emergencySender;
	}

	private InstantLocationClient getLocationSender() {
		if (this.locationSender == null) {
			this.locationSender = new InstantLocationClient(this.context);
		}
		return this.locationSender;
	}

	private TextMessageClient getTextMessageClient() {
		if (this.textMessageClient == null) {
			this.textMessageClient = new TextMessageClient(this.context);
		}
		return this.textMessageClient;
	}

	/**
	 * Returns true only for the synchronous types; text and attachment items report through
	 * BrisaRoSendCallback, which removes or requeues the item itself, so they always return false
	 * here.
	 */
	private boolean processItem(final BrisaRoItem item) {
		boolean itemIsSuccessfullyProcessed = false;

		// The process id is saved to the queue before sending, so a later pass can see the item as
		// in progress. For the three synchronous types it is reset to -1 straight after the send.
		// For the two callback types it stays set until BrisaRoSendCallback deletes or updates the
		// item.
		this.assignProcessId(item);

		if (item.getType() == BrisaRoItem.Type.TEXT_MESSAGE_EMERGENCY) {
			final BrisaRoMessageRequest data = item
					.getDataAsObject(BrisaRoMessageRequest.class);
			itemIsSuccessfullyProcessed = this.getEmergencySender()
					.sendMessage(data, false);
			// The reset happens whether or not the send succeeded, so a failed item is picked up
			// again on the next pass.
			this.updateProcessId(item, -1);
		} else if (item.getType() == BrisaRoItem.Type.SEND_LOCATION) {
			final InstantLocationRequest data = item
					.getDataAsObject(InstantLocationRequest.class);
			itemIsSuccessfullyProcessed = this.getLocationSender()
					.sendInstantLocation(data, false);
			this.updateProcessId(item, -1);
		} else if (item.getType() == BrisaRoItem.Type.UPDATE_LOCATION) {
			final InstantLocationRequest data = item
					.getDataAsObject(InstantLocationRequest.class);
			itemIsSuccessfullyProcessed = this.getLocationSender()
					.updateInstantLocation(data, false);
			this.updateProcessId(item, -1);
		} else if (item.getType() == BrisaRoItem.Type.TEXT_MESSAGE_GENERIC) {
			final BrisaRoItem.TextData data = item
					.getDataAsObject(BrisaRoItem.TextData.class);

			final TextMessageRequest request = data.getRequest();
			final BrisaRoSendCallback cb = new BrisaRoSendCallback(
					this.context, data.getId(), request.getToUserName(),
					new PreferenceStore(this.context),
					ManagerFactory.getInstance()
							.createAppManager(this.context),
					new BrisaRoHelper(this.context), request.getContent(),
					request.getUuid(), data.getText(), request.getDateSent(),
					request.isEncrypted(), item);

			// itemIsSuccessfullyProcessed stays false on this path, so process never deletes a
			// generic text item itself; the callback does that on success.
			this.getTextMessageClient().sendMessage(request, cb);
		} else if (item.getType() == BrisaRoItem.Type.TEXT_MESSAGE_ATTACHMENT) {
			final BrisaRoItem.AttachmentData data = item
					.getDataAsObject(BrisaRoItem.AttachmentData.class);

			final BrisaRoSendCallback cb = new BrisaRoSendCallback(
					this.context, data.getTimestamp(), data.getId(),
					new PreferenceStore(this.context),
					ManagerFactory.getInstance()
							.createAppManager(this.context), new BrisaRoHelper(
							this.context), "", data.getCaption(),
					data.getFile().file().getAbsolutePath(), data.getSize(),
					data.isEncrypted(), item);

			// As with text items, the result arrives through the callback, which also deletes the
			// file of an urgent attachment after a successful send.
			this.getTextMessageClient().sendMessageWithAttachment(
					data.getId(), data.getSize(), data.getFile(),
					data.getMimeType(), data.isEncrypted(),
					data.getCaption(), "", null, cb);
		}

		return itemIsSuccessfullyProcessed;
	}

	/**
	 * Sets the id in memory and writes the item back, so the stored copy matches what the next
	 * process call will read.
	 */
	private void updateProcessId(final BrisaRoItem item, final int processId) {
		item.setProcessId(processId);
		this.queue.updateItem(item);
	}

	@Override
	public int process() {
		// count first holds the queue size, used only for the debug log. It is then reused as the
		// number of items dispatched.
		int count = this.queue.getItemCount();
		if (count != 0) {
			AppLogger.logDebug("BrisaRoQueueProcessor", "brisaRoQueue count="
					+ count);
		}

		// At most 20 items are handled per call; any others wait for a later call.
		final int batchSize = 20;
		final List<BrisaRoItem> items = this.queue.getItems(batchSize);

		// Ids of sent and timed-out items are collected here and deleted together after the loop.
		final List<Long> successfulQueueIds = new ArrayList<>();
		count = 0;

		for (int i = 0; i < items.size(); i++) {
			final BrisaRoItem item = items.get(i);
			// A null entry is skipped, but it still counts toward the pacing pause at the end of
			// the loop.
			if (item == null) {
				continue;
			}
			AppLogger.logDebug("BrisaRoQueueProcessor",
					"processing brisaRoItem: " + item);

			if (Util.isOwnProcess(item)) { // Do not process if it is already
											// being processed
				AppLogger.logWarning("BrisaRoQueueProcessor",
						"already being processed, brisaRoItem=" + item);
			} else if (this.isTimedOut(item)) {
				AppLogger.logWarning("BrisaRoQueueProcessor",
						"timed out, brisaRoItem=" + item);
				// A timed-out item is deleted without being sent. It joins the success list only
				// so that it is removed.
				successfulQueueIds.add(item.getQueueId());

				if (item.getType() == BrisaRoItem.Type.TEXT_MESSAGE_ATTACHMENT) {
					final BrisaRoItem.AttachmentData data = item
							.getDataAsObject(BrisaRoItem.AttachmentData.class);
					final File f = data.getFile().file();
					// Only files inside app storage are deleted; files kept elsewhere are left
					// untouched.
					if (new BrisaRoHelper(this.context)
							.isFromAppStorage(f.getAbsolutePath())) {
						final FileUtils fileUtils = new FileUtils();
						fileUtils.deleteFile(f);
					}
				}
			} else { // If it is not being processed, and hasn't timed out
						// either
				count++;
				// count grows for every dispatched item, whatever its outcome. For example, a
				// batch with one item in progress, one timed out and one sent returns 1.
				if (this.processItem(item)) {
					successfulQueueIds.add(item.getQueueId());
				}
			}

			// Sleeps 500 ms between consecutive entries but not after the last, so a full batch of
			// 20 adds 19 × 500 = 9,500 ms.
			if (i != (items.size() - 1)) {
				final int optimalInterval = 500;
				Util.sleepSafely(optimalInterval);
			}
		}

		for (final Long successfulQueueId : successfulQueueIds) {
			this.queue.deleteItem(successfulQueueId);
		}

		return count;
	}

	@Override
	public boolean requiresConnection() {
		// Always true for this task.
		return true;
	}

	private boolean isTimedOut(final BrisaRoItem item) {
		// 5 × 60 × 60 × 1000 = 18,000,000 ms, which fits in an int. An item created at time t
		// times out once the current time passes t + 18,000,000.
		final long timeout = 5 * 60 * 60 * 1000; // 5 hours
		return (item.getCreationTimestamp() + timeout) < new Date().getTime();
	}

	private void assignProcessId(final BrisaRoItem item) {
		final int processId = Util.getProcessId();
		this.updateProcessId(item, processId);
	}
}

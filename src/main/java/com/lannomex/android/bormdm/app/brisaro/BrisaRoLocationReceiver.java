/*
 * Handles a location broadcast. onReceive builds fresh clients, parses the intent extras into a
 * Location, records it in the debug log and, when the parsed extras exist, hands their uuid and
 * type to sendLocation. sendLocation wraps the fix in an InstantLocationRequest and posts it as an
 * update on a background thread. It then logs the fix under its uuid without waiting for the send.
 * A toast confirms success only for the "Emergency" and "Location" types, and only while a
 * dashboard instance exists.
 */
package com.lannomex.android.bormdm.app.brisaro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.ManagerFactory;
import com.lannomex.android.bormdm.app.activities.BasicDashboardActivity;
import com.deskcenter.mobile.R;

import app.devicestate.DeviceStateReporter;

import location.DebugLogCollector;
import location.LocationIntentParser;

public class BrisaRoLocationReceiver extends BroadcastReceiver {

	/**
	 * Both fields are reassigned on every onReceive before sendLocation runs, and the background
	 * thread reads requestSender.
	 */
	private InstantLocationClient requestSender;
	private DeviceStateReporter messageStore;

	private void sendLocation(final Context context, final String uuid,
			final Location loc, final String type) {
		final BrisaRoHelper helper = new BrisaRoHelper(context);
		final BrisaRoLocationItem locationItem = helper.createLocationItem(loc);

		final InstantLocationRequest request = new InstantLocationRequest(uuid,
				locationItem, type);

		// The send runs on its own thread so that onReceive returns without waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean sendSuccess = requestSender
						.updateInstantLocation(request, true);
				// Toast is shown only for emergency and location requests
				if (sendSuccess
						&& ("Emergency".equals(type) || "Location".equals(type))) {
					final Activity dashboard = BasicDashboardActivity.instance;
					if (dashboard != null) {
						// Toasts must be shown from the UI thread, so the toast is posted through
						// the dashboard's runOnUiThread.
						dashboard.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getString(R.string.location_sent_message),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}).start();

		// Runs right away on the calling thread, usually before the send has finished, and logs
		// the fix whatever the send's result.
		messageStore.logLocationWithUuid(uuid, loc, type);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		this.requestSender = new InstantLocationClient(context);

		final ManagerFactory manager = ManagerFactory.getInstance();
		this.messageStore = manager.createAppManager(context);

		final LocationIntentParser parser = new LocationIntentParser(
				intent.getExtras());

		final Location loc = parser.getLocation();

		final DebugLogCollector debugLogCollector = new DebugLogCollector(
				context);
		debugLogCollector.recordLocation(loc);

		final Bundle extras = parser.getExtras();
		// Without extras nothing is sent or logged, though the fix was already recorded in the
		// debug log above.
		if (extras != null) {
			this.sendLocation(context, extras.getString("uuid"), loc,
					extras.getString("type"));
		}
	}
}

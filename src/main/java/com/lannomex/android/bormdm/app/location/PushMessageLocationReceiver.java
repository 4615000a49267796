/*
 * Answers a location push message. onReceive records the fix for debug logging, deletes the
 * originating push message from the queue, and gathers GSM cell info and the timezone offset.
 * buildPushResult then wraps createLocationJson's output in a PushResult, which is enqueued on
 * PushResultClient. The context field is set at the top of onReceive and read by
 * createLocationJson on older SDKs, so JSON building has to come after that assignment.
 */
package com.lannomex.android.bormdm.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import location.DebugLogCollector;
import location.LocationAdmin;
import location.LocationIntentParser;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushResultClient;

import app.queue.QueueStore;

public class PushMessageLocationReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive call; createLocationJson reads it for the mock-location check below
     * API 18.
     */
    private Context context;
    /**
     * Created from the first received context and reused for later broadcasts to this instance.
     */
    private PushResultClient pushMessageHandler;

    /**
     * The status is always "success". With a null location the payload holds only the cell entry,
     * or nothing. A JSONException is logged and the object is returned as far as it was built,
     * usually without a payload.
     */
    private JSONObject createLocationJson(Location location, GsmCellInfo gsmCellInfo, int timezoneOffset) {
        JSONObject object = new JSONObject();
        JSONObject payload = new JSONObject();

        try {
            object.put("status", "success");
            if (gsmCellInfo != null) {
                // GsmCellInfo.toString() must be JSON object text; otherwise the parse throws and
                // the payload is never attached.
                JSONObject cellObject = new JSONObject(gsmCellInfo.toString());
                payload.put("cell", cellObject);
            }

            if (location != null) {
                payload.put("latitude", location.getLatitude());
                payload.put("longitude", location.getLongitude());
                payload.put("altitude", location.getAltitude());

                // From API 18 each fix reports whether it came from a mock provider. Older
                // releases can only check the device-wide mock setting, so there every fix is
                // marked "fake" while that setting is on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (location.isFromMockProvider()) {
                        payload.put("provider", "fake");
                    } else {
                        payload.put("provider", location.getProvider());
                    }
                } else {
                    if (Util.isMockLocationEnabled(context)) {
                        payload.put("provider", "fake");
                    } else {
                        payload.put("provider", location.getProvider());
                    }
                }

                if (location.hasAccuracy()) {
                    payload.put("accuracy", location.getAccuracy());
                }

                if (location.hasSpeed()) {
                    payload.put("speed", location.getSpeed());
                }

                if (location.hasBearing()) {
                    // The bearing is sent under the key "heading".
                    payload.put("heading", location.getBearing());
                }

                payload.put("time", location.getTime());
                // Offset in minutes from AndroidHelper, sent next to the fix time in epoch
                // milliseconds.
                payload.put("timeZone", timezoneOffset);
            }

            object.put("payload", payload);
        } catch (JSONException e) {
            AppLogger.logException("PushMessageLocReceiver", "JSONException at createLocationJson", e);
        }

        return object;
    }

    /**
     * Message id and type come from the broadcast extras. The PushResult constructor may reject
     * them with InvalidPushResultException, which onReceive logs.
     */
    private PushResult buildPushResult(LocationIntentParser locationIntent, GsmCellInfo gsmCellInfo, int timezoneOffset) throws InvalidPushResultException {
        Bundle messageData = locationIntent.getExtras();
        Location location = locationIntent.getLocation();

        String messageId = messageData.getString("EXTRA_MESSAGE_ID");
        String messageType = messageData.getString("EXTRA_MESSAGE_TYPE");
        JSONObject locationData = createLocationJson(location, gsmCellInfo, timezoneOffset);

        return new PushResult(messageId, messageType, locationData);
    }

    private void removePushMessageFromQueue(Context context, LocationIntentParser locationIntentParser) {
        Bundle b = locationIntentParser.getExtras();
        // getLong returns 0 when the extra is missing, so 0 means there is no queue entry, and
        // only a warning is logged.
        long queueId = b.getLong("EXTRA_MESSAGE_QUEUE_ID");
        if (queueId != 0L) {
            QueueStore queueStore = new QueueStore(context);
            queueStore.pushMessageQueue().deleteItem(queueId);
        } else {
            AppLogger.logWarning("PushMessageLocReceiver", "queue id is 0L at removePushMessageFromQueue");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (pushMessageHandler == null) {
            pushMessageHandler = PushResultClient.fromContext(context);
        }
        LocationAdmin locationAdmin = DeviceManagerFactory.getInstance().getLocationAdmin(context);
        LocationIntentParser locationIntentParser = new LocationIntentParser(intent.getExtras());
        new DebugLogCollector(context).addLocation(locationIntentParser.getLocation());
        // The queue item is deleted before the result is built, so it is gone even if building the
        // result fails below.
        removePushMessageFromQueue(context, locationIntentParser);
        GsmCellInfo locationGsmCellInfo = locationAdmin.getGsmCellInfo();
        int timezoneOffset = (new AndroidHelper(context)).getTimezoneOffsetMinutes();

        try {
            PushResult pushResult = buildPushResult(locationIntentParser, locationGsmCellInfo, timezoneOffset);
            pushMessageHandler.enqueue(pushResult);
        } catch (InvalidPushResultException e) {
            AppLogger.logException("PushMessageLocReceiver", "Invalid push result!!!", e);
        }
    }
}

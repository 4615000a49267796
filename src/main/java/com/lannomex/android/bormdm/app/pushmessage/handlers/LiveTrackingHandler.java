/*
 * Validates a push message that starts or stops live location tracking and passes it to
 * LiveTrackingService as an intent. The payload's type, duration and sendPeriod are checked in
 * that order, and the first check that fails sends an error result and stops. Once every check
 * passes, a true result is sent before the service is contacted, so the reply confirms only
 * validation and not what the service does. A start becomes an update or a start action depending
 * on whether the service is already running, while a stop sends a bare stop action without
 * parameters.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.livetracking.LiveTrackingParams;
import com.lannomex.android.bormdm.app.livetracking.LiveTrackingService;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

public class LiveTrackingHandler extends PushMessageHandler {

    private static final String TAG = "LiveTrackingHandler";

    private static final String TYPE_START = "start";
    private static final String TYPE_STOP = "stop";

    public LiveTrackingHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {

        final JSONObject data = this.pushMessage.getData();

        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            this.sendResult(ResultJsonHelper.noData());
            return;
        }

        final String type = data.optString("type");
        // optInt falls back when a key is absent or cannot be read as a number, so duration
        // becomes 5 and sendPeriod becomes 10000.
        final int timeout = data.optInt("duration", 5);
        final int sendPeriod = data.optInt("sendPeriod", 10000);

        if (!TYPE_START.equals(type) && !TYPE_STOP.equals(type)) {
            this.sendResult(ResultJsonHelper.error("Cannot find valid type"));
            return;
        }

        if (timeout <= 0) {
            this.sendResult(ResultJsonHelper.error("Timeout should be greater than zero: " + timeout));
            return;
        }

        // The bound is strict: a sendPeriod of 1000 is rejected, 1001 passes, and the default of
        // 10000 passes.
        if (sendPeriod <= 1000) {
            this.sendResult(ResultJsonHelper.error("Send period should be greater than 1 seconds: " + sendPeriod));
            return;
        }

        // The type check above has already passed, so a false here can only mean the type is stop.
        final boolean start = TYPE_START.equals(type);

        final LiveTrackingParams params = new LiveTrackingParams(timeout, sendPeriod);

        this.sendResult(ResultJsonHelper.result(true));

        if (start) {
            final AndroidHelper helper = new AndroidHelper(context);
            final String action = helper.isServiceRunning(LiveTrackingService.class)
                    ? "com.lannomex.android.bormdm.app.UPDATE_LIVE_TRACKING"
                    : "com.lannomex.android.bormdm.app.START_LIVE_TRACKING";

            Intent intent = new Intent(context, LiveTrackingService.class);
            intent.setAction(action);
            // The parameters travel as an intent extra, so LiveTrackingParams has to be a type
            // that Intent.putExtra accepts, such as Parcelable or Serializable.
            intent.putExtra("com.lannomex.android.bormdm.app.live_tracking_service_params", params);
            context.startService(intent);
        } else {
            Intent intent = new Intent(context, LiveTrackingService.class);
            intent.setAction("com.lannomex.android.bormdm.app.STOP_LIVE_TRACKING");
            context.startService(intent);
        }
    }

}

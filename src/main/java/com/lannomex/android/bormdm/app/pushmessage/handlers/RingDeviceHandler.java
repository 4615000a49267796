/*
 * Starts ringing through RingDeviceService.startRinging and replies true as soon as that call
 * returns; no outcome from the service is checked.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.services.RingDeviceService;

public class RingDeviceHandler extends PushMessageHandler {
    private static final String TAG = "RingDeviceHandler";

    public RingDeviceHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        Log.d(TAG, "run start");
        RingDeviceService.startRinging(this.context);
        this.sendResult(ResultJsonHelper.result(true));
    }
}

/*
 * Handles a self-update push by passing the payload's url to AndroidHelper.resolveUrl. Only a
 * missing payload gets a reply; the other branch sends no result from this class.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONObject;

public class SelfUpdateHandler extends PushMessageHandler {

    private static final String TAG = "SelfUpdateHandler";
    public static final String URL_JSON = "url";

    public SelfUpdateHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        JSONObject data = this.pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            this.sendResult(ResultJsonHelper.noData());
        } else {
            // optString does not throw on a missing key, so a payload without url still reaches
            // resolveUrl.
            String url = data.optString("url");
            AndroidHelper helper = new AndroidHelper(this.context);
            helper.resolveUrl(url);
        }
    }
}

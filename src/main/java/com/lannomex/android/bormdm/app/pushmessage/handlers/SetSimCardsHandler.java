/*
 * Calls SimInfoFetcher.fetchAndSaveSimCardInfo, which fetches and saves SIM card information, and
 * replies with the boolean it returns.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.telephony.SimInfoFetcher;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

public class SetSimCardsHandler  extends PushMessageHandler {
    public SetSimCardsHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        boolean found = new SimInfoFetcher(context).fetchAndSaveSimCardInfo();
        this.sendResult(ResultJsonHelper.result(found));
    }
}

/*
 * Asks LocationRequester for a location fix for a push message, with the message's id, type and
 * queue id packed into a Bundle that goes along with PushMessageLocationReceiver as the receiver
 * class. This handler sends no result itself.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.location.PushMessageLocationReceiver;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import location.LocationRequester;

public class LocationHandler extends PushMessageHandler {

    public static final String MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String MESSAGE_QUEUE_ID = "EXTRA_MESSAGE_QUEUE_ID";
    public static final String MESSAGE_TYPE = "EXTRA_MESSAGE_TYPE";

    private LocationRequester locationRequester;

    public LocationHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.locationRequester = new LocationRequester(context);
    }

    @Override
    public void run() {
        final Bundle bundle = new Bundle();
        bundle.putString(MESSAGE_ID, this.pushMessage.getId());
        bundle.putString(MESSAGE_TYPE, this.pushMessage.getType());

        final Long queueId = this.pushMessage.getQueueId();
        // A missing queue id is stored as 0, so whoever reads the bundle cannot tell an absent id
        // from a real 0.
        bundle.putLong(MESSAGE_QUEUE_ID, queueId != null ? queueId : 0);

        this.locationRequester.requestLocation(bundle, PushMessageLocationReceiver.class);
    }

    /**
     * Replaces the requester built in the constructor, for instance with a test double; it only
     * takes effect if called before run.
     */
    public void setLocationRequester(LocationRequester locationRequester) {
        this.locationRequester = locationRequester;
    }
}

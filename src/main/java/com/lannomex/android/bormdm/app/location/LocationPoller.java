package com.lannomex.android.bormdm.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes every broadcast straight to LocationPollerService.handleIntent.
 */
public class LocationPoller extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        LocationPollerService.handleIntent(context, intent);
    }
}

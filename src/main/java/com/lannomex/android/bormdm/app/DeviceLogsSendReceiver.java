/*
 * Wakeful broadcast entry point that runs a compliance check on the calling thread and then starts
 * DeviceLogsSendService.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.Intent;

import wakeful.WakefulReceiver;

public class DeviceLogsSendReceiver extends WakefulReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComplianceChecker.checkCompliance(context);
        Intent i = new Intent(context, DeviceLogsSendService.class);
        context.startService(i);
    }
}

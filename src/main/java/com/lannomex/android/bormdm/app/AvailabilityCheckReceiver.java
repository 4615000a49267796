/*
 * For every broadcast it receives, it runs the compliance check and then starts the availability
 * checker service, in that order.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.services.AvailabilityCheckerService;

import receiver.BaseReceiver;

public class AvailabilityCheckReceiver extends BaseReceiver  {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComplianceChecker.check(context);
        AvailabilityCheckerService.start(context);
    }
}

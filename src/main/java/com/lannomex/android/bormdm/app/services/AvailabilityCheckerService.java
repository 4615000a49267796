package com.lannomex.android.bormdm.app.services;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AvailabilityChecker;
import com.lannomex.android.bormdm.app.ComplianceChecker;
import com.lannomex.android.bormdm.app.Util;

import app.queue.QueueProcessor;

/**
 * Runs the periodic availability check when its alarm fires (AvailabilityCheckReceiver): the
 * device state log, then every check whose interval has passed ({@link AvailabilityChecker}).
 * When the checks started network work, the queues are processed afterwards so the results reach
 * the server in the same run.
 */
public class AvailabilityCheckerService extends ComplianceChecker {
    private static final String TAG = "AvailabilityCheckerService";

    public AvailabilityCheckerService() {
        super(TAG);
    }

    /** Starts the check; the caller holds the wake lock (ComplianceChecker.check). */
    public static void start(Context context) {
        Util.startServiceCompat(context, new Intent(context, AvailabilityCheckerService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        try {
            Util.scheduleAvailabilityChecker(context);
            boolean sent = new AvailabilityChecker(context).checkNow();
            if (sent) {
                new QueueProcessor(context).processAll();
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "onHandleWork: ", e);
            Util.reportExceptionToAcra(e, context);
        }
    }
}

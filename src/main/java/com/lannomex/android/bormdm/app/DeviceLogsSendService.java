/*
 * Background job that books the next device-log send and then sends logs if AvailabilityChecker
 * finds them due. A true result keeps the worker alive 9000 ms longer, and any error is logged and
 * reported to ACRA rather than rethrown.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class DeviceLogsSendService extends ComplianceChecker {
    public DeviceLogsSendService() {
        super("DeviceLogsSendService");
    }

    @Override
    public void onHandleWork(Intent intent) {
        try {
            Context context = getApplicationContext();
            // The next run is scheduled before the send, so it stays booked even if sending
            // throws.
            Util.scheduleDeviceLogSend(context);
            if (new AvailabilityChecker(context).sendLogsIfNeeded(context, new Date().getTime()) == true) {
                Util.sleepSafely(9000L);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable("DeviceLogsSendService", "doWakefulWork: ", e);
            Util.reportExceptionToAcra(e, getApplicationContext());
        }
    }

}

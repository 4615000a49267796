/*
 * Applies a time zone id to the device through AlarmManager; a null id is ignored, and an id the
 * system rejects is logged instead of thrown.
 */
package app.policy2;

import android.app.AlarmManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

public class TimeZoneManager {

    private final AlarmManager alarmManager;

    public TimeZoneManager(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setTimeZone(String zone) {
        if (zone != null) {
            try {
                alarmManager.setTimeZone(zone);
            }catch (IllegalArgumentException e){
                AppLogger.errorWithCause("TimeZoneManager", "Cannot set time zone to " + zone, e);
            }
        }
     }
}

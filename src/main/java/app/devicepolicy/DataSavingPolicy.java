/*
 * Extends the delegating policy so that one call switches the data-saving restriction, and it
 * touches the device only when the wanted value differs from the current one.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;

public class DataSavingPolicy extends DelegatingPolicy {

     public DataSavingPolicy(Context appContext) {
        super(appContext);
    }

     @Override
    public boolean setMicMuted(boolean muteMic, Util.InstanceType type) {
        try {
            // Example: if data saving is already allowed and muteMic is true, no call is made and
            // true is returned. A false result from allowDataSaving, or any exception, gives
            // false.
            if (restrictionPolicy.isDataSavingAllowed() != muteMic)
                if (!restrictionPolicy.allowDataSaving(muteMic))
                    return false;
            return true;
        } catch (SecurityException e) {
            AppLogger.warn("SamDeviceManMdm5_7_1", "SecurityException: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.debug("SamDeviceManMdm5_7_1", "Other Exception at allowDataSaving");
        }
        return false;
    }
}

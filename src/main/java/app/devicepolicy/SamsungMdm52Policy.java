/*
 * Overrides two kiosk hooks of its superclass and passes the allow flag to kioskMode's air command
 * and air view calls. Each hook catches any Exception and logs it as a warning, so neither hook
 * throws.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

public class SamsungMdm52Policy extends SamsungDeviceManager2 {

    @Override
    protected void applyAirCommandMode(boolean allow) {
        try
        {
            kioskMode.allowAirCommandMode(allow);
        }
        catch (Exception e)
        {
            AppLogger.warn("SamDeviceManMdm52", "Exception : " + e);
        }
    }

    @Override
    protected void applyAirViewMode(boolean allow) {
        try
        {
            kioskMode.allowAirViewMode(allow);
        }
        catch (Exception e)
        {
            AppLogger.warn("SamDeviceManMdm52", "Exception : " + e);
        }
    }

    public SamsungMdm52Policy(Context context) {
        super(context);
    }
}

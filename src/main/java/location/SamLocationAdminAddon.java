/*
 * Samsung location admin that reaches the location policy by reflection instead of direct Knox
 * calls. Each operation first binds the login service. It then invokes the named method on the
 * object that SamsungPolicy obtains through getLocationPolicy. A SecurityException is logged and
 * reported as false.
 */
package location;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

import app.reflect.LoginServiceBinder;
import app.reflect.SamsungPolicy;

public class SamLocationAdminAddon extends SamsungLocationAdmin {

    private final SamsungPolicy reflector;
    private final Context context;

    public SamLocationAdminAddon(Context context) {
        super(context);
        this.context = context;
        this.reflector = new SamsungPolicy(context, "getLocationPolicy");
    }

    @Override
    public boolean setGpsEnabled(boolean enabled) {
        // The service is bound again on every call, right before the reflective invocation.
        LoginServiceBinder.bind(context);

        boolean changed = false;
        try {
            changed = reflector.invokeBoolean("startGPS", enabled);
        } catch (SecurityException e) {
            AppLogger.error("SamLocationAdminAddon", "SecurityException: " + e.getMessage());
        }

        return changed;
    }

    @Override
    public boolean isProviderEnabled(String provider) {
        LoginServiceBinder.bind(context);

        // Defaults to false, so a SecurityException reads as the provider being disabled.
        boolean enabled = false;
        try {
            enabled = reflector.invokeBoolean("getLocationProviderState", provider);
        } catch (SecurityException e) {
            AppLogger.error("SamLocationAdminAddon", "SecurityException: " + e.getMessage());
        }
        return enabled;
    }
}

package com.lannomex.android.bormdm.app;

import android.content.Context;

/**
 * The device admin state under the name the push handlers use; {@link DeviceAdminManager} holds
 * it (isAdminActive asks the system each time).
 */
public class AdminFlags extends DeviceAdminManager {

    public AdminFlags(Context context) {
        super(context);
    }
}

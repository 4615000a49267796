package com.lannomex.android.bormdm.app;

import android.os.Build;

/**
 * Android releases the code compares the device with, e.g. {@code ApiLevel.Oreo.isAtLeast()}.
 */
public enum ApiLevel {
    Lollipop(Build.VERSION_CODES.LOLLIPOP),
    Marshmallow(Build.VERSION_CODES.M),
    Nougat(Build.VERSION_CODES.N),
    Oreo(Build.VERSION_CODES.O),
    Pie(Build.VERSION_CODES.P),
    Q(Build.VERSION_CODES.Q),
    R(Build.VERSION_CODES.R);

    private final int sdkInt;

    ApiLevel(int sdkInt) {
        this.sdkInt = sdkInt;
    }

    public boolean isAtLeast() {
        return Build.VERSION.SDK_INT >= sdkInt;
    }
}

package com.lannomex.android.bormdm.app;

import android.content.Context;

/**
 * The agent helper: device, enrollment and session helpers. Most members stand in
 * {@link AdminTimestampStore}; this class adds the ones its callers use beyond those.
 */
public class AndroidHelper extends AdminTimestampStore {

    public AndroidHelper(Context context) {
        super(context);
    }
}

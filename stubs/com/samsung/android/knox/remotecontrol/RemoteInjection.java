// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.remotecontrol.RemoteInjection
// (a device SDK, not served). Only Knox may inject input into other apps; without Knox each event
// is refused (false).
package com.samsung.android.knox.remotecontrol;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class RemoteInjection {
    private int refused;

    public boolean injectPointerEvent(MotionEvent event, boolean sync) {
        refused++;
        return false;
    }

    public boolean injectKeyEvent(KeyEvent event, boolean sync) {
        refused++;
        return false;
    }

    /** How many events were refused. */
    public int getRefusedCount() {
        return refused;
    }
}

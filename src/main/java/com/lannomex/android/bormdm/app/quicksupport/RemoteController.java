package com.lannomex.android.bormdm.app.quicksupport;

/**
 * Carries out the supporter's input (taps, swipes, keys) during quick support. A plain app may not
 * inject input, so this base refuses each event; the system, Knox and accessibility kinds can.
 */
public class RemoteController {

    public boolean isSupported() {
        return false;
    }

    public boolean injectTap(int x, int y) {
        return false;
    }

    public boolean injectSwipe(int fromX, int fromY, int toX, int toY, long durationMs) {
        return false;
    }

    public boolean injectKey(int keyCode) {
        return false;
    }
}

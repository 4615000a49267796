package com.lannomex.android.bormdm.app.quicksupport;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Input for a system app, which holds INJECT_EVENTS: events go through Instrumentation.
 */
public class SystemRemoteController extends RemoteController {
    private final Instrumentation instrumentation = new Instrumentation();

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean injectTap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        return send(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
                && send(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Override
    public boolean injectSwipe(int fromX, int fromY, int toX, int toY, long durationMs) {
        long now = SystemClock.uptimeMillis();
        return send(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
                && send(MotionEvent.obtain(now, now + durationMs / 2, MotionEvent.ACTION_MOVE, (fromX + toX) / 2f, (fromY + toY) / 2f, 0))
                && send(MotionEvent.obtain(now, now + durationMs, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Override
    public boolean injectKey(int keyCode) {
        try {
            instrumentation.sendKeyDownUpSync(keyCode);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean send(MotionEvent event) {
        try {
            instrumentation.sendPointerSync(event);
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            event.recycle();
        }
    }
}

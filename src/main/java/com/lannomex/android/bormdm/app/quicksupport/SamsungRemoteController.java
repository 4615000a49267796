package com.lannomex.android.bormdm.app.quicksupport;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;

/**
 * Input through Knox remote injection.
 */
public class SamsungRemoteController extends RemoteController {
    private final RemoteInjection remoteInjection;

    public SamsungRemoteController(EnterpriseDeviceManager enterpriseDeviceManager) {
        this.remoteInjection = enterpriseDeviceManager.getRemoteInjection();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean injectTap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        return remoteInjection.injectPointerEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0), true)
                && remoteInjection.injectPointerEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0), true);
    }

    @Override
    public boolean injectSwipe(int fromX, int fromY, int toX, int toY, long durationMs) {
        long now = SystemClock.uptimeMillis();
        return remoteInjection.injectPointerEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0), true)
                && remoteInjection.injectPointerEvent(MotionEvent.obtain(now, now + durationMs, MotionEvent.ACTION_UP, toX, toY, 0), true);
    }

    @Override
    public boolean injectKey(int keyCode) {
        long now = SystemClock.uptimeMillis();
        return remoteInjection.injectKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0), true)
                && remoteInjection.injectKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0), true);
    }
}

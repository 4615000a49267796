package com.lannomex.android.bormdm.app.quicksupport;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.view.KeyEvent;

/**
 * Input through the agent's accessibility service (API 24+): taps and swipes become gestures,
 * back/home/recents keys become global actions. Refuses while no accessibility service of the
 * agent is connected (see setService).
 */
public class AccessibilityRemoteController extends RemoteController {
    private static volatile AccessibilityService service;

    private final Context context;

    public AccessibilityRemoteController(Context context) {
        this.context = context;
    }

    /** The agent's accessibility service registers itself here when connected (null when gone). */
    public static void setService(AccessibilityService accessibilityService) {
        service = accessibilityService;
    }

    @Override
    public boolean isSupported() {
        return service != null;
    }

    @Override
    public boolean injectTap(int x, int y) {
        return injectSwipe(x, y, x, y, 50);
    }

    @Override
    public boolean injectSwipe(int fromX, int fromY, int toX, int toY, long durationMs) {
        AccessibilityService s = service;
        if (s == null) {
            return false;
        }
        Path path = new Path();
        path.moveTo(fromX, fromY);
        path.lineTo(toX, toY);
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, durationMs)))
                .build();
        return s.dispatchGesture(gesture, null, null);
    }

    @Override
    public boolean injectKey(int keyCode) {
        AccessibilityService s = service;
        if (s == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return s.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            case KeyEvent.KEYCODE_HOME:
                return s.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            case KeyEvent.KEYCODE_APP_SWITCH:
                return s.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            default:
                return false;
        }
    }
}

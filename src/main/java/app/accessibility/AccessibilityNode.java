package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A node of the accessibility tree; actions on it are handed to the platform node it wraps.
 */
public class AccessibilityNode {
    private final AccessibilityNodeInfo info;

    public AccessibilityNode(AccessibilityNodeInfo info) {
        this.info = info;
    }

    /**
     * Performs the action (an AccessibilityNodeInfo ACTION_ id) with its arguments; true when the
     * node's view handled it.
     */
    public boolean performAction(int action, Bundle arguments) {
        return info.performAction(action, arguments);
    }
}

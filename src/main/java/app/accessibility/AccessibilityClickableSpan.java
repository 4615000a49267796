/*
 * Clickable text span that turns a click into an accessibility action on its node, passing the
 * span's id in the action arguments.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
    private final int code;
    private final AccessibilityNode listener;
    private final int spanId;

    public AccessibilityClickableSpan(int spanId, AccessibilityNode listener, int code) {
        this.spanId = spanId;
        this.listener = listener;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        // The view argument is unused; the node learns which span fired only from the bundled id.
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.listener.performAction(this.code, bundle);
    }
}

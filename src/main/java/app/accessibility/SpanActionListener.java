/*
 * Callback contract for actions on a view's spans: perform receives the view and one of seven
 * empty SpanAction subclasses, whose type selects the action.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.View;

public interface SpanActionListener {
    boolean perform(View view, SpanAction spanAction);

    abstract class SpanAction {
        // Arguments handed to perform()
        Bundle extras;

        /**
         * Only the reference is stored, and it may be set or replaced before perform() reads it.
         */
        public void setExtras(Bundle extras) {
            this.extras = extras;
        }
    }

    final class SpanActionOne extends SpanAction {
    }

    final class SpanActionTwo extends SpanAction {
    }

    final class SpanActionThree extends SpanAction {
    }

    final class SpanActionFour extends SpanAction {
    }

    final class SpanActionFive extends SpanAction {
    }

    final class SpanActionSix extends SpanAction {
    }

    final class SpanActionSeven extends SpanAction {
    }
}

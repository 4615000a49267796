/*
 * Counts ticks and calls the listener on the seventh tick, provided each tick comes within
 * intervalMillis of the one before. After each tick that is not yet the seventh, DelayedTimer
 * schedules a reset, and the next tick replaces that pending reset.
 */
package app.timer;

import java.util.TimerTask;

public class SuccessCounter
{
    private int count;
    private DelayedTimer delayedTimer;
    private long intervalMillis;

    private final int MAX_COUNT = 7;

    public SuccessCounter(long intervalMillis)
    {
        this.intervalMillis = intervalMillis;
        this.delayedTimer = new DelayedTimer(intervalMillis);
    }

    public void onTick()
    {
        count++;

        // Example: with a 500 ms interval, seven ticks 300 ms apart reach 7 and fire onSuccess; a
        // 600 ms gap lets the reset run first, so counting starts again at zero.
        if (count == MAX_COUNT) {
            delayedTimer.cancelTimer();

            // Reset before notifying, so the next seven ticks can fire again.
            count = 0;
            // The listener must be set before the seventh tick.
            listener.onSuccess();
        }
        else {
            // Reset the count if no further tick arrives within the interval
            delayedTimer.schedule2(new TimerTask() {
                @Override
                public void run() {
                    count = 0;
                }
            });
        }
    }

    private OnSuccessListener listener;

    public void setOnSuccessListener(OnSuccessListener listener) {
        this.listener = listener;
    }
}

/*
 * Runs a single task once after a fixed delay; each schedule2 cancels the previous Timer and
 * starts a new one, since a cancelled Timer cannot take new tasks.
 */
package app.timer;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTimer
{
    private long delayMillis;
    private Timer timer;

    DelayedTimer(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    void cancelTimer()
    {
        if (timer != null) {
            timer.cancel();
        }
    }

    void schedule2(TimerTask task)
    {
        cancelTimer();

        timer = new Timer();
        timer.schedule(task, delayMillis);
    }
}

package receiver;

import android.content.BroadcastReceiver;

/**
 * Base of the agent's alarm receivers (the availability check alarm). Like {@link wakeful.WakefulReceiver}
 * it only marks the receivers whose work continues in a wakeful service.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
}

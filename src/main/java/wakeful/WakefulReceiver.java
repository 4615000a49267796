package wakeful;

import android.content.BroadcastReceiver;

/**
 * Base of the alarm receivers that hand work to a {@link com.lannomex.android.bormdm.app.ComplianceChecker}
 * service: the subclass takes the static wake lock (ComplianceChecker.checkCompliance) before it
 * starts the service, and the service releases it when its work is done, so the device does not
 * fall asleep in between.
 */
public abstract class WakefulReceiver extends BroadcastReceiver {
}

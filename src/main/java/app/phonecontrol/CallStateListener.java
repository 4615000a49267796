package app.phonecontrol;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * Follows the phone's call state (idle, ringing, in a call) so other parts can ask whether a call
 * is going on.
 */
public class CallStateListener extends PhoneStateListener {
    private static volatile int callState = TelephonyManager.CALL_STATE_IDLE;

    private final Context context;

    public CallStateListener(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        int previous = callState;
        callState = state;
        if (previous != state) {
            AppLogger.debug("CallStateListener", "call state " + previous + " -> " + state);
        }
    }

    public static int getCallState() {
        return callState;
    }

    public static boolean isInCall() {
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }
}

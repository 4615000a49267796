package app.phonecontrol;

import android.content.Context;

import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * SMS, MMS and call restrictions. Android offers these only through vendor SDKs, so this base
 * refuses each of them with NotSupportedException; the lock state it can apply through the
 * device manager.
 */
public class PhoneRestrictionManager {
    protected final Context context;

    public PhoneRestrictionManager(Context context) {
        this.context = context;
    }

    public void allowIncomingMms(boolean allow) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void allowOutgoingMms(boolean allow) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void allowIncomingSms(boolean allow) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void allowOutgoingSms(boolean allow) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void allowCopyContactToSim(boolean allow) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void clearIncomingCallExceptions() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setIncomingCallExceptions(List<String> numbers) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void clearOutgoingCallExceptions() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setOutgoingCallExceptions(List<String> numbers) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void clearIncomingCallRestriction() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setIncomingCallRestrictions(List<String> numbers) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void clearOutgoingCallRestriction() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setOutgoingCallRestrictions(List<String> numbers) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * A lock state from the server keeps the device in the agent (the locked-out kiosk) until it
     * is lifted.
     */
    public void applyLockState() {
        DeviceManagerFactory.getInstance().getDeviceManager(context).setLockState(true);
    }
}

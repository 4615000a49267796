package app.devicestate;

import android.content.Context;

public class DeviceStateReporter {
    protected final Context context;
    public DeviceStateReporter(Context context) {
        this.context = context;
    }
}

package app.devicestate;

import android.content.Context;

public class StorageReporter extends DeviceStateReporter {
    
    public StorageReporter(Context context) {
        super(context);
    }
}

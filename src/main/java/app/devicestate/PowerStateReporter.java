package app.devicestate;

import android.content.Context;

public class PowerStateReporter extends StorageReporter {
    
    public PowerStateReporter(Context context) {
        super(context);
    }
}

package app.devicestate;

import android.content.Context;

public class BatteryStateReporter extends PowerStateReporter {
    
    public BatteryStateReporter(Context context) {
        super(context);
    }
}

package app.devicestate;

import android.content.Context;

public class TelephonyStateReporter extends BatteryStateReporter {
    
    public TelephonyStateReporter(Context context) {
        super(context);
    }
}

package app.devicestate;

import android.content.Context;

public class MultiSimStateReporter extends TelephonyStateReporter {
    
    public MultiSimStateReporter(Context context) {
        super(context);
    }
}

package app.devicestate;

import android.content.Context;

public class Api34StateReporter extends MultiSimStateReporter {
    
    public Api34StateReporter(Context context) {
        super(context);
    }
}

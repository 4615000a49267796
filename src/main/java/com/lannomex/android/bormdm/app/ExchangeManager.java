package com.lannomex.android.bormdm.app;

import android.content.Context;

/**
 * The Knox access as the screen-lock and e-mail (Exchange) code names it: the same KnoxManager.
 */
public class ExchangeManager extends KnoxManager {
    public ExchangeManager(Context context) {
        super(context);
    }
}

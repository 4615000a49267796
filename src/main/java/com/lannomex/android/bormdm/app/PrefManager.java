package com.lannomex.android.bormdm.app;

import android.content.Context;

/**
 * The agent's settings. Most members stand in {@link PreferenceStore}, which names its files
 * "PrefManager-..."; this class adds the settings its callers use beyond those, each stored under
 * one key in the same files.
 */
public class PrefManager extends PreferenceStore {

    public PrefManager(Context context) {
        super(context);
    }
}

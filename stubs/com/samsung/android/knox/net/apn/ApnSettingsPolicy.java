// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.apn.ApnSettingsPolicy (a
// device SDK, not served): keeps the access points created through it; ids start at 1, -1 means
// failure.
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApnSettingsPolicy {
    private final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    private long nextId = 1;

    public synchronized long createApnSettings(ApnSettings settings) {
        if (settings == null || settings.apn == null || settings.name == null) {
            return -1;
        }
        settings.id = nextId++;
        apns.put(settings.id, settings);
        return settings.id;
    }

    public synchronized boolean deleteApn(long id) {
        return apns.remove(id) != null;
    }

    public synchronized List<ApnSettings> getApnList() {
        return new ArrayList<>(apns.values());
    }
}

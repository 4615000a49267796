package com.lannomex.android.bormdm.app.agreement;

import com.lannomex.android.bormdm.app.JsonModel;

/**
 * The agreement the server requires the device user to sign, as /agreements/check returns it:
 * its id, display name and the path of its document on the server.
 */
public class Agreement extends JsonModel {
    private final String _id;
    private final String name;
    private final String path;

    public Agreement(String _id, String name, String path) {
        this._id = _id;
        this.name = name;
        this.path = path;
    }

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}

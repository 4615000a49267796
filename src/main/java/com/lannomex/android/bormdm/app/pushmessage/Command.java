/*
 * Immutable holder for a server command's id, payload and type. It has a sentinel "null command"
 * that is recognised by its id, and a JSON text form built with Gson.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class Command {
    private final static String NULL_COMMAND_ID = "";

    private final String _id;
    private final String commandData;
    // The server names the type "commandType", as in the push's device command.
    @SerializedName("commandType")
    private final String commandTypeOldFormat;

    public Command(String id, String commandData, String commandTypeOldFormat) {
        _id = id;
        this.commandData = commandData;
        this.commandTypeOldFormat = commandTypeOldFormat;
    }

    public static Command getNullCommand() {
        return new Command(NULL_COMMAND_ID, null, null);
    }

    public String getCommandData() {
        return commandData;
    }

    public String getCommandType() {
        return commandTypeOldFormat;
    }

    public String getId() {
        return _id;
    }

    /**
     * A command counts as the null command only when its id equals NULL_COMMAND_ID, which is what
     * getNullCommand sets. A null id would throw here.
     */
    public boolean isNullCommand() {
        return _id.equals(NULL_COMMAND_ID);
    }

    @Override
    public String toString() {
        // Gson writes the instance fields under their own names, except the type, which goes under
        // "commandType". For example, new Command("7", "x", "reboot") gives
        // {"_id":"7","commandData":"x","commandType":"reboot"}.
        return new GsonBuilder().create().toJson(this);
    }
}

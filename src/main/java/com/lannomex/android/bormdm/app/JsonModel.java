/*
 * Subclasses get a toString that serializes their own fields to JSON with a fresh default Gson on
 * every call.
 */
package com.lannomex.android.bormdm.app;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonModel {

    @Override
    public String toString() {
        final GsonBuilder builder = new GsonBuilder();
        final Gson gson = builder.create();

        return gson.toJson(this);
    }

}

// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database, not served): the
// value of one node of the stand-in's JSON tree. getValue(Class) maps it onto the class's fields
// by name, with Gson.
package com.google.firebase.database;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    /** Null when the node does not exist. */
    @Nullable
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        return GSON.fromJson(value, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}

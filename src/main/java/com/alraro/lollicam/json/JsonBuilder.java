package com.alraro.lollicam.json;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds or reads one JSON object. put never throws: a value JSONObject refuses is logged and left
 * out. toString gives the compact JSON text.
 */
public class JsonBuilder {

    private final JSONObject object;

    public JsonBuilder() {
        object = new JSONObject();
    }

    /**
     * Text that is not a JSON object is logged and gives an empty object, so later reads throw
     * JSONException for the missing key.
     */
    public JsonBuilder(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning("JsonBuilder", "invalid json object: " + json);
            }
            parsed = new JSONObject();
        }
        object = parsed;
    }

    public JsonBuilder put(String key, String value) {
        return putValue(key, value);
    }

    public JsonBuilder put(String key, int value) {
        return putValue(key, value);
    }

    public JsonBuilder put(String key, long value) {
        return putValue(key, value);
    }

    private JsonBuilder putValue(String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning("JsonBuilder", "put failed: " + key + " " + e);
            }
        }
        return this;
    }

    /**
     * Throws JSONException when the key is missing or its value is not a number.
     */
    public int getInt(String key) throws JSONException {
        return object.getInt(key);
    }

    JSONObject toJsonObject() {
        return object;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}

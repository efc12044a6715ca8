package com.alraro.lollicam.json;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One JSON array: objects added in order, or arguments read back by index, e.g. a push message's
 * "body_loc_args" such as ["Ann"]. toString gives the compact JSON text.
 */
public class JsonArgs {

    private final JSONArray array;

    public JsonArgs() {
        array = new JSONArray();
    }

    /**
     * Text that is not a JSON array is logged and gives an empty array.
     */
    public JsonArgs(String json) {
        JSONArray parsed;
        try {
            parsed = new JSONArray(json);
        } catch (JSONException | NullPointerException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning("JsonArgs", "invalid json array: " + json);
            }
            parsed = new JSONArray();
        }
        array = parsed;
    }

    public JsonArgs add(JsonBuilder item) {
        array.put(item.toJsonObject());
        return this;
    }

    /**
     * Returns the argument at index as text, or "" when there is none. An object element comes
     * back as its JSON text, which new JsonBuilder(text) reads again.
     */
    public String getArg(int index) {
        return array.optString(index, "");
    }

    @Override
    public String toString() {
        return array.toString();
    }
}

package org.altano.app.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON reads: a null object or a missing or null key gives the default.
 */
public class JSONHelper {

    public static int getJSONInt(JSONObject obj, String key, int def) {
        return has(obj, key) ? obj.optInt(key, def) : def;
    }

    public static String getJSONString(JSONObject obj, String key, String def) {
        return has(obj, key) ? obj.optString(key, def) : def;
    }

    /**
     * Also accepts a value holding the object as a JSON string.
     */
    public static JSONObject getJSONObject(JSONObject obj, String key, JSONObject def) {
        if (!has(obj, key)) {
            return def;
        }
        JSONObject value = obj.optJSONObject(key);
        if (value != null) {
            return value;
        }
        try {
            return new JSONObject(obj.optString(key));
        } catch (JSONException e) {
            return def;
        }
    }

    private static boolean has(JSONObject obj, String key) {
        return obj != null && obj.has(key) && !obj.isNull(key);
    }
}

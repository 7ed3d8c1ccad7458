package com.yixia.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads values out of Gson objects.
 */
public class JsonUtil {

    /**
     * The member's text, or null when the object lacks it or holds JSON null.
     */
    public static String getString(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.getAsString();
    }
}

package com.drarenor.app.log;

import com.google.gson.Gson;

/**
 * Turns Dap log objects into JSON text.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toString(Object value) {
        return GSON.toJson(value);
    }
}

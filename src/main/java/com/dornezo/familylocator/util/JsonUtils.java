package com.dornezo.familylocator.util;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    /**
     * The JSON text of a map or an entity; null fields are left out.
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}

/*
 * Wraps one shared Gson instance for turning objects into JSON text and back, and maps bad input
 * to null instead of an exception.
 */
package com.welrarex.middleware.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON through Gson.
 */
public class JsonUtil {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * @return the parsed value, or null for empty or unparsable text
     */
    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        // Any Gson failure, such as malformed text or a type mismatch, yields null, so a null
        // result covers both no text and unreadable text.
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}

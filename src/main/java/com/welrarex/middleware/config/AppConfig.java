/*
 * Keeps every setting as a string in one static map. init fills the map from app_config.json, and
 * every write saves the whole map back. init must run first; before it, writes change only memory.
 * The typed getters parse the stored string and fall back to the default when a key is missing or
 * unparsable. Every public method locks the class, so the private helpers also run under that
 * lock.
 */
package com.welrarex.middleware.config;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welrarex.middleware.utils.FeatureParser;
import com.welrarex.middleware.utils.JsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置存储: a text store kept as JSON in app_config.json under the folder init gets, so values
 * survive a restart. Every value is kept as text, so a number written with setLong reads back with
 * getInt, and a null string is kept as null.
 */
public class AppConfig {
    private static final Map<String, String> values = new HashMap<>();
    private static File file;

    public static synchronized void init(Context context, String path) {
        file = new File(path, "app_config.json");
        // Clearing first means a second init against another folder drops the old values instead
        // of merging them.
        values.clear();
        if (file.exists()) {
            Map<String, String> stored = JsonUtil.fromJson(FeatureParser.readFile(file), new TypeToken<Map<String, String>>() {
            }.getType());
            // A file whose text yields no map leaves the store empty.
            if (stored != null) {
                values.putAll(stored);
            }
        }
    }

    private static void save() {
        if (file == null) {
            return;
        }
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // serializeNulls keeps keys set to null, so after a reload getString(key, def) still
            // returns null, not def.
            FeatureParser.writeFile(file, new GsonBuilder().serializeNulls().create().toJson(values));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized String getString(String key) {
        return values.get(key);
    }

    public static synchronized String getString(String key, String def) {
        return values.containsKey(key) ? values.get(key) : def;
    }

    public static synchronized void setString(String key, String value) {
        values.put(key, value);
        save();
    }

    public static synchronized int getInt(String key) {
        return getInt(key, 0);
    }

    public static synchronized int getInt(String key, int def) {
        // The long is narrowed, so a value outside int range keeps only its low 32 bits.
        return (int) getLong(key, def);
    }

    public static synchronized long getLong(String key) {
        return getLong(key, 0);
    }

    private static long getLong(String key, long def) {
        String value = values.get(key);
        if (value == null) {
            return def;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static synchronized void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public static synchronized boolean getBoolean(String key, boolean def) {
        String value = values.get(key);
        // parseBoolean reads only true, in any letter case, as true; any other stored text gives
        // false.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static synchronized void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public static synchronized void remove(String key) {
        values.remove(key);
        save();
    }
}

/*
 * Keeps a copy of the bundled pre.db in the app's AI_temp external folder. init re-copies the
 * asset when the copy's MD5 differs from a fixed value, and openPreDatabase opens that copy. init
 * also stores the Context that openPreDatabase needs, so it must run first.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.utils.FeatureParser;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;

public class PreDatabase {
    private static PreDatabase instance;
    private Context context;

    private PreDatabase() {
    }

    public static PreDatabase getInstance() {
        if (instance == null) {
            instance = new PreDatabase();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        File dbFile = new File(context.getExternalFilesDir("AI_temp"), "pre.db");
        String md5 = FeatureParser.md5OfFile(dbFile);
        // Copy the bundled database again when the local copy is missing or differs
        if (!TextUtils.equals(md5, "3E23BF2242833B43ED4EBF916CAC9B01")) {
            FileUtils.copyAsset(context, "pre.db", dbFile.getPath());
        }
    }

    /**
     * Returns null when the copy does not exist; the handle is not kept here, so the caller closes
     * it.
     */
    public SQLiteDatabase openPreDatabase() {
        File dbFile = new File(context.getExternalFilesDir("AI_temp"), "pre.db");
        SQLiteDatabase db = null;
        if (dbFile.exists()) {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }
}

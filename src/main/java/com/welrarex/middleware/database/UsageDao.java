/*
 * Stores one last-use time per SKU in the USAGE table and finds the SKUs whose last use is older
 * than a given number of days.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UsageDao {
    /**
     * SKU is the table's primary key, so replaceOrThrow swaps out any earlier row and only the
     * newest time in milliseconds is kept.
     */
    public void insertUsage(SQLiteDatabase db, String sku) {
        ContentValues cv = new ContentValues();
        cv.put("SKU", sku);
        cv.put("TIME", System.currentTimeMillis());
        db.replaceOrThrow("USAGE", null, cv);
    }

    public void deleteUsage(SQLiteDatabase db, String sku) {
        db.delete("USAGE", "SKU=?", new String[]{sku});
    }

    public List<String> getExpiredSkus(SQLiteDatabase db, int day) {
        List<String> skus = new ArrayList<>();
        // The long literal keeps the product from overflowing int: 365 days is 31,536,000,000 ms,
        // above 2,147,483,647. Only rows strictly older than the result count; an empty table
        // gives an empty list.
        long limit = System.currentTimeMillis() - day * 86400000L;
        Cursor cursor = db.rawQuery("SELECT SKU,TIME FROM USAGE", new String[]{});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long time = cursor.getLong(1);
            if (time < limit) {
                skus.add(cursor.getString(0));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return skus;
    }

    public void clearUsage(SQLiteDatabase db) {
        db.delete("USAGE", null, null);
    }
}

/*
 * Keeps the NAME table, one product name per sku, using the open database the caller passes in.
 * insertName deletes before it inserts. queryName reads the last matching row, so any leftover
 * duplicate resolves to the newest name.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * NAME: one product name per sku.
 */
class NameDao {

    public void clearNames(SQLiteDatabase db) {
        db.delete("NAME", null, null);
    }

    /**
     * Replaces the sku's name; the delete keeps one row per sku on tables without a key too.
     */
    public void insertName(String sku, String name, SQLiteDatabase db) {
        db.delete("NAME", "SKU=?", new String[]{sku});
        ContentValues values = new ContentValues();
        values.put("SKU", sku);
        values.put("NAME", name);
        db.insert("NAME", null, values);
    }

    public String queryName(String sku, SQLiteDatabase db) {
        String name = null;
        Cursor cursor = db.rawQuery("SELECT NAME FROM NAME WHERE SKU=?", new String[]{sku});
        // moveToLast takes the most recently stored row when several match; a sku with no row
        // yields null.
        if (cursor.moveToLast()) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }
}

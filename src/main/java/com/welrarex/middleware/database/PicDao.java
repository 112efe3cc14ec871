/*
 * Stores and queries the PIC table, which ties each picture file to its sku and to the FRESH
 * feature row built from it. Rows are added one per learned picture. For upload they are listed
 * either all or only the plain ones. They are pruned by sku, by feature id, or when the feature or
 * the file on disk has gone. Every method works on the caller's open database and closes the
 * cursors it opens itself.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.bean.PicRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PIC: the stored pictures. FID is the FRESH id of the feature computed from the picture, and
 * UPLOAD is "1" for a distinct (fast-learn) picture, "0" for a plain one.
 */
class PicDao {

    public long insertPic(String sku, String fid, String path, SQLiteDatabase db, float scores) {
        ContentValues values = new ContentValues();
        values.put("SKU", sku);
        values.put("FID", fid);
        values.put("PATH", path);
        // Only a score of exactly 1 marks the picture distinct; any other value, such as 0.99,
        // stores "0".
        values.put("UPLOAD", scores == 1 ? "1" : "0");
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return db.insert("PIC", null, values);
    }

    /**
     * Removes the rows whose feature is gone and those whose picture file is gone.
     */
    public void removeInvalidPics(SQLiteDatabase db) {
        // FID is kept as text, so it is cast to an integer before being compared with the FRESH
        // ids; rows whose FID is null go too.
        db.execSQL("DELETE FROM PIC WHERE FID IS NULL OR CAST(FID AS INTEGER) NOT IN (SELECT ID FROM FRESH)");
        // Rows with no path or an empty path are left alone, since there is no file to check for
        // them.
        Cursor cursor = db.rawQuery("SELECT ID,PATH FROM PIC WHERE PATH IS NOT NULL AND PATH != ?", new String[]{""});
        while (cursor.moveToNext()) {
            if (!new File(cursor.getString(1)).exists()) {
                db.delete("PIC", "ID=?", new String[]{cursor.getString(0)});
            }
        }
        cursor.close();
    }

    public void clearPics(SQLiteDatabase db) {
        db.delete("PIC", null, null);
    }

    public void deletePicsBySku(SQLiteDatabase db, String sku) {
        db.delete("PIC", "SKU=?", new String[]{sku});
    }

    /**
     * @param id the FRESH id the picture belongs to
     */
    public void deletePicById(SQLiteDatabase db, String id) {
        // Matches FID rather than the row's own ID, so every picture of that feature is removed.
        db.delete("PIC", "FID=?", new String[]{id});
    }

    /**
     * @param onlyUnupload only the plain (not distinct) pictures
     */
    public List<PicRecord> listPics(SQLiteDatabase db, boolean onlyUnupload) {
        List<PicRecord> list = new ArrayList<>();
        Cursor cursor = onlyUnupload
                ? db.rawQuery("SELECT ID,PATH,SKU,FID FROM PIC WHERE UPLOAD=?", new String[]{"0"})
                : db.rawQuery("SELECT ID,PATH,SKU,FID FROM PIC", null);
        while (cursor.moveToNext()) {
            PicRecord record = new PicRecord();
            record.id = cursor.getString(0);
            record.path = cursor.getString(1);
            record.sku = cursor.getString(2);
            record.fid = cursor.getString(3);
            list.add(record);
        }
        cursor.close();
        return list;
    }

    /**
     * @return picture file name to whether the picture is distinct
     */
    public Map<String, Boolean> queryUploadStatus(SQLiteDatabase db) {
        Map<String, Boolean> map = new HashMap<>();
        Cursor cursor = db.rawQuery("SELECT PATH,UPLOAD FROM PIC", null);
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            if (!TextUtils.isEmpty(path)) {
                // Keyed by file name only, so two pictures with the same name in different folders
                // share one entry and the row read last wins.
                map.put(new File(path).getName(), "1".equals(cursor.getString(1)));
            }
        }
        cursor.close();
        return map;
    }

    public String getPathByFid(SQLiteDatabase db, String fid) {
        String path = null;
        Cursor cursor = db.rawQuery("SELECT PATH FROM PIC WHERE FID=?", new String[]{fid});
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        return path;
    }
}

/*
 * Keeps the RECORD table of confirmed recognitions until they are sent. insertRecord snapshots the
 * counters from AppConfig, and queryLatest yields the newest row for sending. deleteBefore then
 * drops that row and everything older. markMissed flags the rows whose MISS is still "0".
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.config.AppConfig;

/**
 * RECORD: one row per confirmed recognition, with the counters at that time (COU attempts, SUC
 * successes), whether the sku was ranked first (TOP1) and alone (ONLYONE), and MISS once the row
 * outlived a start without being sent.
 */
class RecordDao {

    public void clearRecords(SQLiteDatabase db) {
        db.delete("RECORD", null, null);
    }

    public void insertRecord(SQLiteDatabase db, boolean top1, boolean onlyOne) {
        ContentValues values = new ContentValues();
        values.put("TIME", String.valueOf(System.currentTimeMillis()));
        // The counters are read at insert time, so each row keeps the values from when the
        // recognition was confirmed, not from when it is sent.
        values.put("COU", String.valueOf(AppConfig.getInt("TRC")));
        values.put("SUC", String.valueOf(AppConfig.getInt("TSRC")));
        values.put("TOP1", top1 ? "1" : "0");
        values.put("ONLYONE", onlyOne ? "1" : "0");
        db.insert("RECORD", null, values);
    }

    public void markMissed(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("MISS", "1");
        // Only rows whose MISS is exactly "0" change; rows holding any other value, null included,
        // keep it.
        db.update("RECORD", values, "MISS=?", new String[]{"0"});
    }

    /**
     * @return the newest record, its result as "TOP1,ONLYONE,MISS"; null when there is none
     */
    public RecognizeRecord queryLatest(SQLiteDatabase db) {
        RecognizeRecord record = null;
        Cursor cursor = db.rawQuery("SELECT ID,TIME,TOP1,ONLYONE,MISS FROM RECORD ORDER BY ID DESC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            record = new RecognizeRecord(cursor.getString(0), cursor.getString(1),
                    cursor.getString(2) + "," + cursor.getString(3) + "," + cursor.getString(4));
        }
        cursor.close();
        return record;
    }

    /**
     * Deletes the record with this id and every older one.
     */
    public void deleteBefore(String id, SQLiteDatabase db) {
        db.delete("RECORD", "ID<=?", new String[]{id});
    }
}

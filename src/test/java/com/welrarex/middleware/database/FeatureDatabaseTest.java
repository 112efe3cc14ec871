/*
 * Runs FeatureDatabase under Robolectric against real app storage. Before each test, AppConfig is
 * pointed at the files folder and a fresh instance is opened; the instance is closed afterwards.
 * The tests cover feature rows with picture paths, the upload-status map, recognition records, the
 * NAME table, and the upgrade of a version-2 database file.
 */
package com.welrarex.middleware.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeatureDatabaseTest {
    private Context context;
    private FeatureDatabase database;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        AppConfig.init(context, context.getFilesDir().getPath());
        database = new FeatureDatabase(context);
    }

    @After
    public void close() {
        database.close();
    }

    @Test
    public void featureWithPictureIsListedAndRemoved() throws Exception {
        File picture = new File(context.getCacheDir(), "a.png");
        assertTrue(picture.createNewFile());
        // The returned row id must come back from getFeatureInfos as its decimal string.
        long id = database.insertFeatureAndPic("apple", picture.getPath(), "0.1,0.2", 0);
        List<FeatureInfo> infos = database.getFeatureInfos("apple");
        assertEquals(1, infos.size());
        assertEquals(String.valueOf(id), infos.get(0).id);
        assertEquals(picture.getPath(), infos.get(0).file);
        assertEquals(picture.getPath(), database.getPicPath(infos.get(0).id));
        // After deleteById, both the feature row and its picture path must be gone, so getPicPath
        // gives null for the old id.
        database.deleteById(infos.get(0).id);
        assertTrue(database.getFeatureInfos("apple").isEmpty());
        assertNull(database.getPicPath(infos.get(0).id));
    }

    @Test
    public void distinctMapByPictureName() {
        database.insertFeatureAndPic("apple", "/pics/apple/1_HQ.png", "0.1", 1);
        database.insertFeatureAndPic("apple", "/pics/apple/2.png", "0.1", 0);
        // The row with an empty path gets no entry, so three rows give a map of two. Keys are the
        // last path segment, and the last argument gives the value: 1 reads as true, 0 as false.
        database.insertFeatureAndPic("apple", "", "0.1", 0);
        Map<String, Boolean> map = database.getUploadStatus();
        assertEquals(2, map.size());
        assertTrue(map.get("1_HQ.png"));
        assertFalse(map.get("2.png"));
    }

    @Test
    public void latestRecordIsReadAndDeletedUpToItsId() {
        database.insertRecord(false, false);
        database.insertRecord(true, false);
        RecognizeRecord latest = database.getLatestRecord();
        assertEquals("1,0,0", latest.getResult());
        database.insertRecord(true, true);
        // The newer record (true, true) is marked missed and must survive deleting up to the
        // earlier latest id. It reads back as "1,1,1", while (true, false) read "1,0,0", so
        // markRecordMissed sets the third field.
        database.markRecordMissed();
        database.deleteRecordsBefore(latest.getRecordId());
        assertEquals("1,1,1", database.getLatestRecord().getResult());
        database.clearRecords();
        // After clearRecords, getLatestRecord gives null rather than an empty record.
        assertNull(database.getLatestRecord());
    }

    @Test
    public void nameWrittenTwiceIsKeptOnce() {
        database.insertFeatureWithName("apple", "Gala", "0.1");
        database.insertFeatureWithName("apple", "Fuji", "0.1");
        assertEquals("Fuji", database.getName("apple"));
        // Counting NAME rows directly shows that the second write for the same key replaced the
        // first instead of adding a row.
        Cursor cursor = database.getDatabase().rawQuery("SELECT COUNT(*) FROM NAME", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void olderSchemaIsUpgraded() {
        database.close();
        File file = context.getDatabasePath("middleware.db");
        // The file is rebuilt by hand with only FRESH and PIC and user version 2, so the next
        // constructor has to upgrade it.
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY AUTOINCREMENT,FEATURE TEXT,CATEGORY TEXT,SCORES TEXT)");
        old.execSQL("CREATE TABLE PIC(ID INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT,SKU TEXT)");
        ContentValues pic = new ContentValues();
        pic.put("PATH", "/x/middleware_picture/apple/1.png");
        old.insert("PIC", null, pic);
        old.setVersion(2);
        old.close();
        database = new FeatureDatabase(context);
        database.insertRecord(true, true);
        database.recordUsage("apple");
        database.insertFeatureWithName("apple", "Gala", "0.1");
        assertEquals(13, database.getDatabase().getVersion());
        Cursor cursor = database.getDatabase().rawQuery("SELECT PATH FROM PIC", null);
        cursor.moveToFirst();
        // The upgrade also rewrites stored picture paths, swapping the middleware_picture folder
        // for AI_Pic_Backup and keeping the rest.
        assertEquals("/x/AI_Pic_Backup/apple/1.png", cursor.getString(0));
        cursor.close();
    }
}

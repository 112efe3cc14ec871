/*
 * Covers pre-learning from product lists, batch relearning from stored pictures, packing and
 * unpacking of picture and feature archives, and the negative codes that unpack and unpackFeature
 * return. Tests learn solid-colour bitmaps so that recognition results are predictable. They then
 * clear the gallery and import again to prove the archives carry enough to rebuild it.
 * Asynchronous steps are awaited through callback events such as clear, batch learn and prelearn.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.Product;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveTest extends MiddlewareTestBase {

    /**
     * Removes any earlier clear event first, so the await waits for this call's onClearFeature and
     * cannot pass on a stale one.
     */
    private void clearAll(Middleware middleware) {
        events.remove("clear");
        middleware.clearFeature();
        await("clear", () -> events.contains("clear"));
    }

    @Test
    public void preLearnedProductIsRecognised() {
        Middleware middleware = startReady();
        // The null call comes before any learning; the test later expects both a prelearn 0 and a
        // prelearn 1 event.
        middleware.preLearn(null);
        middleware.learnBitmap("A1", solid(Color.BLUE), false);
        // Afterwards a red picture is recognised as A1, although A1 was learned only from blue,
        // while yellow still matches nothing.
        middleware.preLearn(Arrays.asList(new Product("A1", "red apple"), new Product("X9", "banana")));
        await("prelearn", () -> events.contains("prelearn 1"));
        assertTrue(events.contains("prelearn 0"));
        assertArrayEquals(new String[]{"A1"}, middleware.recognizeBitmap(solid(Color.RED)));
        assertEquals(0, middleware.recognizeBitmap(solid(Color.YELLOW)).length);
    }

    @Test
    public void batchLearningRebuildsFromPictures() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        // batchLearn rebuilds the features from the pictures kept by learnBitmap and signals
        // onBatchLearn when done.
        middleware.batchLearn();
        await("batch learn", () -> events.contains("batch learn"));
        assertArrayEquals(new String[]{"apple"}, middleware.recognizeBitmap(solid(Color.RED)));
        // A picture named 1_HQ.png, placed straight into the AI_Pic_Backup folder of a SKU, is
        // picked up by batchLearnByPicture.
        File pear = new File(context.getExternalFilesDir(null), "AI_Pic_Backup/pear");
        pear.mkdirs();
        Files.copy(picture("pear", Color.GREEN).toPath(), new File(pear, "1_HQ.png").toPath());
        // Clearing events makes the next await wait for this second batch and not match the first
        // one.
        events.clear();
        middleware.batchLearnByPicture();
        await("batch learn", () -> events.contains("batch learn"));
        assertArrayEquals(new String[]{"pear"}, middleware.recognizeBitmap(solid(Color.GREEN)));
        // A picture learned this way appears in the fast-learn list, and apple, learned earlier,
        // is still recognised.
        assertEquals(Collections.singletonList("pear"), middleware.getFastLearnList());
        assertArrayEquals(new String[]{"apple"}, middleware.recognizeBitmap(solid(Color.RED)));
    }

    @Test
    public void picturesArchiveIsLearnedAgainWithItsDistinctFlags() {
        Middleware middleware = startReady();
        // Only apple has the flag set, and after the round trip only apple is in the fast-learn
        // list, so the flag travels with the archive.
        middleware.learnBitmap("apple", solid(Color.RED), true);
        middleware.learnBitmap("plum", solid(Color.BLUE), false);
        File zip = middleware.packFile();
        clearAll(middleware);
        // unpack returns 2 here, one for each packed picture.
        assertEquals(2, middleware.unpack(zip));
        assertArrayEquals(new String[]{"plum"}, middleware.recognizeBitmap(solid(Color.BLUE)));
        assertEquals(Collections.singletonList("apple"), middleware.getFastLearnList());
    }

    @Test
    public void featureArchiveAndDatabaseAreImported() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        File zip = new File(context.getCacheDir(), "features.zip");
        assertTrue(middleware.packFeature(zip));
        File db = new File(context.getCacheDir(), "features.db");
        // Copies the live database file so it can be imported later as a plain database rather
        // than a zip.
        Files.copy(context.getDatabasePath("middleware.db").toPath(), db.toPath());
        clearAll(middleware);
        // Importing the zip relearns one feature and reports load progress of type 2 reaching 100.
        assertEquals(1, middleware.unpackFeature(zip, false));
        assertTrue(events.contains("progress 2 100"));
        assertArrayEquals(new String[]{"apple"}, middleware.recognizeBitmap(solid(Color.RED)));
        // Importing the database copy on top adds apple's feature again, so apple ends with two.
        assertEquals(1, middleware.unpackFeature(db, true));
        assertEquals(2, middleware.getSkuFeature("apple").size());
    }

    @Test
    public void errorCodes() throws Exception {
        // Before activation, both calls return -1 whatever file they are given.
        Middleware middleware = start(config());
        assertEquals(-1, middleware.unpack(new File("x.zip")));
        assertEquals(-1, middleware.unpackFeature(new File("x.zip"), true));
        // A future expiry followed by an expire-time query moves this unactivated middleware to
        // init 0 without a restart.
        activatedEarlier();
        middleware.getDeviceExpireTime();
        await("ready", () -> events.contains("init 0"));
        // Once ready, unpack returns -2 for a missing file and -3 for a file that is not a zip.
        assertEquals(-2, middleware.unpack(new File(context.getCacheDir(), "missing.zip")));
        File broken = new File(context.getCacheDir(), "broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes());
        assertEquals(-3, middleware.unpack(broken));
        // unpackFeature returns -2 for a missing file, for a file that is not a database and for a
        // zip whose middleware.db entry is not a database.
        assertEquals(-2, middleware.unpackFeature(new File(context.getCacheDir(), "missing.db"), true));
        File garbage = new File(context.getCacheDir(), "garbage.db");
        Files.write(garbage.toPath(), "not a database".getBytes());
        assertEquals(-2, middleware.unpackFeature(garbage, true));
        File garbageZip = new File(context.getCacheDir(), "garbage.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(garbageZip))) {
            out.putNextEntry(new ZipEntry("middleware.db"));
            out.write("not a database".getBytes());
        }
        assertEquals(-2, middleware.unpackFeature(garbageZip, true));
        // Failed imports must leave no numbered folder or numbered zip in the external files
        // directory, which is what the regex matches.
        assertArrayEquals("no copy or folder left", new String[0], context.getExternalFilesDir(null).list((dir, name) -> name.matches("\\d+(\\.zip)?")));
        middleware.learnBitmap("apple", solid(Color.RED), false);
        File other = new File(context.getCacheDir(), "other.db");
        Files.copy(context.getDatabasePath("middleware.db").toPath(), other.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A VERSION value the middleware does not match makes the import return -4.
        db.execSQL("UPDATE FRESH SET VERSION=99");
        db.close();
        assertEquals(-4, middleware.unpackFeature(other, true));
        FileUtils.deleteFile(other);
    }
}

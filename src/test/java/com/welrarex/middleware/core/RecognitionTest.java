/*
 * Covers the learn, recognise and confirm cycle through the public middleware calls, checked
 * against the learn manager reached through the core instance. Solid and half-coloured bitmaps
 * give predictable matches: one result by default, and more when a RecognizeConfig raises top-k.
 * update and revoke confirm or undo the last recognition; their effects on the database and
 * counters are checked after the core pool drains. Feature limits, averaging of long-unused SKUs,
 * fast-learn entries, deletion, renaming, clearing and the unactivated state each get their own
 * test.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class RecognitionTest extends MiddlewareTestBase {

    /**
     * Casts the singleton to MiddlewareCore to reach its learn manager, typed as CountThresholds,
     * for gallery counts the Middleware calls do not give.
     */
    private CountThresholds gallery() {
        return ((MiddlewareCore) Middleware.getInstance()).getLearnManager();
    }

    @Test
    public void learnedPictureIsRecognisedAndUnknownIsNot() throws Exception {
        Middleware middleware = startReady();
        // learnPicture reads a PNG file and learnBitmap takes a bitmap; both return true once the
        // picture is learned.
        assertTrue(middleware.learnPicture("apple", picture("apple1", Color.RED), false));
        assertTrue(middleware.learnBitmap("plum", solid(Color.BLUE), false));
        // A near-red file still matches apple, so recognition tolerates small colour differences.
        assertArrayEquals(new String[]{"apple"}, middleware.recognizeFile(picture("apple2", Color.rgb(250, 10, 10)).getPath()));
        assertArrayEquals(new String[]{"plum"}, middleware.recognizeBitmap(solid(Color.rgb(5, 5, 240))));
        // getResults returns the answer of the last recognition, here plum.
        assertArrayEquals(new String[]{"plum"}, middleware.getResults());
        // Green is far from both red and blue and yields an empty array, not null.
        assertEquals(0, middleware.recognizeBitmap(solid(Color.GREEN)).length);
        // The feature count is reported as a string.
        assertEquals("2", middleware.getMiddlewareInfo().getFeatureCount());
        assertEquals(new HashSet<>(Arrays.asList("apple", "plum")), middleware.getSkuList());
    }

    @Test
    public void missingOrNonPictureFileIsNotLearned() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        File notes = new File(context.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        // A text file and a missing file both return false and leave the gallery with its one
        // apple feature.
        assertFalse(middleware.learnPicture("notes", notes, false));
        assertFalse(middleware.learnPicture("pear", new File(context.getCacheDir(), "none.png"), false));
        assertEquals(Collections.singleton("apple"), middleware.getSkuList());
        assertEquals("1", middleware.getMiddlewareInfo().getFeatureCount());
    }

    @Test
    public void svThresholdAndTopK() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("red", solid(Color.RED), false);
        middleware.learnBitmap("half", halves(Color.RED, Color.BLUE), false);
        middleware.learnBitmap("blue", solid(Color.BLUE), false);
        // Without a config only red is returned; a RecognizeConfig of 5 returns all three, best
        // first, and 2 keeps the first two.
        assertArrayEquals(new String[]{"red"}, middleware.recognizeBitmap(solid(Color.RED)));
        assertArrayEquals(new String[]{"red", "half", "blue"}, middleware.recognizeBitmap(solid(Color.RED), new RecognizeConfig(5, false, false)));
        assertArrayEquals(new String[]{"red", "half"}, middleware.recognizeBitmap(solid(Color.RED), new RecognizeConfig(2, false, false)));
    }

    /**
     * Repaints columns 32 to 63 of the 64-wide solid bitmap, so the left half keeps one colour and
     * the right half takes the other, between the two solid pictures.
     */
    private static android.graphics.Bitmap halves(int left, int right) {
        android.graphics.Bitmap bitmap = solid(left);
        for (int x = 32; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                bitmap.setPixel(x, y, right);
            }
        }
        return bitmap;
    }

    @Test
    public void updateCountsRecordsAndLearnsTheConfirmedPicture() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        middleware.recognizeBitmap(solid(Color.rgb(240, 0, 0)));
        // Confirming apple with a variety counts one in both TRC and TSRC and stores a record with
        // the result 1,1,0. It also learns the confirmed picture, giving apple two features and
        // two backed-up pictures.
        middleware.update("apple", "Fuji");
        drainCore();
        assertEquals(1, AppConfig.getInt("TRC"));
        assertEquals(1, AppConfig.getInt("TSRC"));
        assertEquals("1,1,0", FeatureDatabase.getInstance().getLatestRecord().getResult());
        assertEquals(2, middleware.getSkuFeature("apple").size());
        assertEquals(2, new File(context.getExternalFilesDir(null), "AI_Pic_Backup/apple").list().length);
        // A second update with no new recognition leaves TRC at 1.
        middleware.update("apple");
        drainCore();
        assertEquals("a recognition feeds one update", 1, AppConfig.getInt("TRC"));
    }

    @Test
    public void revokeUndoesTheConfirmationAndItsLearning() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        // revoke returns false until an update has confirmed something.
        assertFalse("nothing confirmed yet", middleware.revoke("apple"));
        middleware.recognizeBitmap(solid(Color.RED));
        middleware.update("apple");
        drainCore();
        assertEquals(2, gallery().count());
        // Revoking a SKU other than the confirmed one returns false; revoking apple removes the
        // feature the update learned, so the count drops from 2 to 1.
        assertFalse(middleware.revoke("pear"));
        assertTrue(middleware.revoke("apple"));
        assertEquals(1, gallery().count());
        assertEquals(1, middleware.getSkuFeature("apple").size());
        // After revoke, the same recognition can still be confirmed as another SKU, which then
        // enters the gallery.
        middleware.update("pear");
        drainCore();
        assertTrue(gallery().hasSku("pear"));
    }

    @Test
    public void perSkuLimitStopsLearning() throws Exception {
        // normalFeatureLimit is a static shared by every test, so the finally block restores it
        // even when an assertion fails.
        int limit = CountThresholds.normalFeatureLimit;
        CountThresholds.normalFeatureLimit = 2;
        try {
            Middleware middleware = startReady();
            middleware.learnBitmap("apple", solid(Color.RED), false);
            middleware.learnBitmap("apple", solid(Color.RED), false);
            // Two apple features reach the lowered limit of 2, while other SKUs can still be
            // added.
            assertFalse(gallery().canAdd("apple"));
            assertTrue(gallery().canAdd("plum"));
        } finally {
            CountThresholds.normalFeatureLimit = limit;
        }
    }

    @Test
    public void averagedSkuIsLoadedInFullByUpdate() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        middleware.learnBitmap("apple", solid(Color.rgb(200, 0, 0)), false);
        middleware.learnBitmap("apple", solid(Color.rgb(230, 0, 0)), false);
        // Backdates apple's USAGE time by 20 days; after the reload the gallery holds 2 entries
        // instead of 3 and reports apple active.
        FeatureDatabase.getInstance().getDatabase().execSQL("INSERT OR REPLACE INTO USAGE(SKU,TIME) VALUES(?,?)",
                new Object[]{"apple", System.currentTimeMillis() - 20 * 86400000L});
        assertTrue(((MiddlewareCore) middleware).reloadFeature());
        drainCore();
        assertTrue(gallery().isSkuActive("apple"));
        assertEquals(2, gallery().count());
        middleware.recognizeBitmap(solid(Color.RED));
        // Confirming apple loads it in full: 3 learned features plus the confirmed picture make 4,
        // and apple is no longer marked active.
        middleware.update("apple");
        drainCore();
        assertFalse(gallery().isSkuActive("apple"));
        assertEquals(4, gallery().count());
    }

    @Test
    public void savedPictureCompleteAndDistinctFeatures() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), true);
        middleware.learnBitmap("apple", solid(Color.RED), false);
        // apple was learned twice, but only the picture learned with the flag set appears, once,
        // in the fast-learn list.
        assertEquals(Arrays.asList("apple"), middleware.getFastLearnList());
        middleware.recognizeBitmap(solid(Color.RED));
        File saved = new File(context.getCacheDir(), "seen.png");
        assertTrue(middleware.saveRecognizedPicture(saved.getPath()));
        assertTrue(saved.length() > 0);
        // complete ends the recognition, after which there is no picture left to save.
        middleware.complete();
        assertFalse(middleware.saveRecognizedPicture(saved.getPath()));
        // Deleting the fast-learn entry leaves only the normal feature; deleteFeature then removes
        // that feature and its picture file.
        middleware.deleteFastLearn("apple");
        List<FeatureInfo> left = middleware.getSkuFeature("apple");
        assertEquals(1, left.size());
        assertFalse(left.get(0).isFast);
        assertEquals(1, gallery().count());
        middleware.deleteFeature(left.get(0));
        assertTrue(middleware.getSkuFeature("apple").isEmpty());
        assertFalse(new File(left.get(0).file).exists());
        assertEquals(0, gallery().count());
    }

    @Test
    public void deleteReviseClearAndReload() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        middleware.learnBitmap("plum", solid(Color.BLUE), false);
        // Renaming carries the feature over, so red now answers pomme.
        assertTrue(middleware.reviseSku("apple", "pomme"));
        assertArrayEquals(new String[]{"pomme"}, middleware.recognizeBitmap(solid(Color.RED)));
        assertEquals(1, middleware.getSkuFeature("pomme").size());
        // The deletion is processed on the core pool, so the pool is drained before checking.
        middleware.delete("plum");
        drainCore();
        assertEquals(0, middleware.recognizeBitmap(solid(Color.BLUE)).length);
        // Reloading from the database shows that the rename and the deletion were stored, not only
        // applied in memory.
        assertTrue(((MiddlewareCore) middleware).reloadFeature());
        drainCore();
        assertArrayEquals(new String[]{"pomme"}, middleware.recognizeBitmap(solid(Color.RED)));
        middleware.clearFeature();
        await("clear", () -> events.contains("clear"));
        assertEquals(0, gallery().count());
        // clearFeature empties both the gallery and the database, and learning works again
        // afterwards.
        assertEquals(0, FeatureDatabase.getInstance().countFeatures());
        assertTrue(middleware.learnBitmap("kiwi", solid(Color.GREEN), false));
    }

    @Test
    public void notActivatedRefusesWork() {
        Middleware middleware = start(config());
        assertFalse(Middleware.isReady());
        // Without activation, recognizeFile returns null and learnBitmap returns false, whatever
        // the input.
        assertNull(middleware.recognizeFile("/nowhere.png"));
        assertFalse(middleware.learnBitmap("apple", solid(Color.RED), false));
    }
}

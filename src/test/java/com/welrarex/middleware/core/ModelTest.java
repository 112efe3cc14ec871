/*
 * Exercises model replacement. A newer model description is written into model/download, and the
 * middleware is then restarted or told to upgrade. The tests check the reported version and that
 * learned SKUs are still recognised. On restart the middleware asks onModelUpdate what to do:
 * modelAnswer 1 keeps the current model, 0 takes the new one, and 2 holds init until
 * configureModel is called. The last test downloads models from the vendor server and checks the
 * failure codes.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middlewareInterface.bean.Product;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

public class ModelTest extends MiddlewareTestBase {

    /**
     * The model is a short text file of key=value lines; only the version changes between tests,
     * and it differs from the version 1 the middleware starts with.
     */
    private void putDownloadedModel(int version) throws Exception {
        File dir = new File(context.getFilesDir(), "model/download");
        dir.mkdirs();
        Files.write(new File(dir, "osnn.model").toPath(), ("name=osnn-colour\nversion=" + version + "\nbins=4\n").getBytes());
    }

    private Middleware learnThenRestartWithNewerModel(int answer) throws Exception {
        Middleware middleware = startReady();
        assertEquals("1", middleware.getModelVersion());
        assertFalse(middleware.hasNewModel());
        middleware.learnBitmap("apple", solid(Color.RED), false);
        // The file is written between release and the new initialize, so the restart finds it and
        // calls onModelUpdate.
        middleware.release();
        putDownloadedModel(2);
        events.clear();
        // Set before initialize, because the restart calls onModelUpdate and takes this value as
        // its answer.
        modelAnswer = answer;
        Middleware restarted = Middleware.initialize(config().build());
        await("model question", () -> events.contains("model update"));
        return restarted;
    }

    private void assertRecognisedUnder(Middleware middleware, String version) {
        // The same red picture must still match apple under either version, so the learned
        // features were kept or recomputed.
        await("init 0", () -> events.contains("init 0"));
        assertEquals(version, middleware.getModelVersion());
        assertArrayEquals(new String[]{"apple"}, middleware.recognizeBitmap(solid(Color.RED)));
    }

    @Test
    public void keepAnswerStaysOnTheCurrentModel() throws Exception {
        assertRecognisedUnder(learnThenRestartWithNewerModel(1), "1");
    }

    @Test
    public void otherAnswerTakesTheNewModelAndRecomputesFeatures() throws Exception {
        Middleware middleware = learnThenRestartWithNewerModel(0);
        assertRecognisedUnder(middleware, "2");
        assertFalse(middleware.hasNewModel());
    }

    @Test
    public void deferAnswerWaitsForConfigureModel() throws Exception {
        Middleware middleware = learnThenRestartWithNewerModel(2);
        // Leaves time for a premature init; with answer 2, neither init 0 nor readiness may appear
        // before configureModel(true).
        Thread.sleep(300);
        assertFalse(events.contains("init 0"));
        assertFalse(Middleware.isReady());
        middleware.configureModel(true);
        assertRecognisedUnder(middleware, "2");
    }

    @Test
    public void upgradeModelLoadsTheNewerModel() throws Exception {
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        putDownloadedModel(3);
        // hasNewModel notices the file written while the middleware runs, without a restart.
        assertTrue(middleware.hasNewModel());
        events.clear();
        middleware.upgradeModel();
        assertRecognisedUnder(middleware, "3");
    }

    @Test
    public void downloadedModelIsLoadedKeptAndFeaturesRebuilt() throws Exception {
        startVendorServer();
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        middleware.learnBitmap("melon", solid(Color.BLUE), false);
        middleware.preLearn(Collections.singletonList(new Product("melon", "green apple")));
        await("prelearn", () -> events.contains("prelearn 1"));
        // A server version of 1, equal to the current one, reports upgrade false 1. Version 4
        // downloads and reports upgrade true 0, load progress of type 1 reaching 100, and a batch
        // relearn.
        server.setModelVersion(1);
        assertTrue(middleware.downloadNewModel());
        await("nothing newer", () -> events.contains("upgrade false 1"));
        server.setModelVersion(4);
        assertTrue(middleware.downloadNewModel());
        await("upgrade", () -> events.contains("upgrade true 0") && events.contains("batch learn"));
        assertTrue(events.contains("progress 1 100"));
        assertEquals("4", middleware.getModelVersion());
        assertArrayEquals(new String[]{"apple"}, middleware.recognizeBitmap(solid(Color.RED)));
        // Green still matches melon after the rebuild, through the pre-learn made before the
        // download.
        assertArrayEquals(new String[]{"melon"}, middleware.recognizeBitmap(solid(Color.GREEN)));

        server.setModelVersion(5);
        // A lost model file makes the download fail with upgrade false 2. The restart below shows
        // that version 4 was kept and that no model question is asked.
        server.loseModelFile();
        assertTrue(middleware.downloadNewModel());
        await("failed download", () -> events.contains("upgrade false 2"));
        middleware.release();
        events.clear();
        assertEquals("4", startReady().getModelVersion());
        assertFalse(events.contains("model update"));
    }
}

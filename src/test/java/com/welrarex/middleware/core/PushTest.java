/*
 * Tests actions started from outside the device and from the model. A push server asks the device
 * to upload a day's logs. A model description with always_learn set makes confirmed recognitions
 * send their ranked pictures to the vendor server. Each test awaits the files arriving in the
 * server directory and the local copies being removed.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.stubs.PushServer;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The test JVM's hosts file points socket.example at this machine (see the pom).
 */
public class PushTest extends MiddlewareTestBase {
    @Before
    public void startServer() throws Exception {
        startVendorServer();
    }

    @Test
    public void pushedLogRequestUploadsTheDaysLogs() throws Exception {
        PushServer push = new PushServer(2929);
        try {
            Middleware middleware = startReady();
            // The request is sent only after the push server has seen the device log in under its
            // serial.
            await("login", () -> push.hasLogin(middleware.getDeviceSerial()));
            String today = TimeUtil.getTime("yyyyMMdd");
            // today is formatted as yyyyMMdd, the same form as the uploaded zip name and the local
            // zip name awaited below.
            push.sendUploadLog(middleware.getDeviceSerial(), today, "DOC1");
            await("log upload", () -> new File(server.dir(), "logs/" + today + ".zip").exists());
            await("local zip deleted", () -> !new File(context.getExternalFilesDir("AI_log"), today + ".zip").exists());
        } finally {
            push.stop();
        }
    }

    @Test
    public void alwaysLearnSendsTheRankedPictures() throws Exception {
        File dir = new File(context.getFilesDir(), "model/download");
        dir.mkdirs();
        Files.write(new File(dir, "osnn.model").toPath(), "name=osnn-colour\nversion=2\nbins=4\nalways_learn=true\n".getBytes());
        Middleware middleware = startReady();
        middleware.learnBitmap("apple", solid(Color.RED), false);
        middleware.learnBitmap("plum", solid(Color.BLUE), false);
        // A top-k of 5 gives apple first and plum second, the ranking that the update below sends.
        assertArrayEquals(new String[]{"apple", "plum"}, middleware.recognizeBitmap(solid(Color.RED), new RecognizeConfig(5, false, false)));
        middleware.update("apple");
        File ranks = new File(server.dir(), "ranks");
        await("rank upload", () -> ranks.list() != null && ranks.list().length == 1);
        File collect = context.getExternalFilesDir("collect");
        await("collect emptied", () -> collect.list().length == 0);
        // The uploaded file no longer carries a temp_ prefix.
        assertFalse(ranks.listFiles()[0].getName().startsWith("temp_"));
    }
}

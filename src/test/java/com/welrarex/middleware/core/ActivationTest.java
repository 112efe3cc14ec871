/*
 * Drives activation, licence expiry, unbinding, store info, QR codes and uploads against the local
 * vendor server, asserting on the init and unbind codes that the recorder turns into event
 * strings. The server is started before each test, so its base URL is set before the middleware
 * initialises. Tests either start unactivated or call startReady, which sets a future expiry
 * first. Counting exact events lets a test tell a repeated result from the first one.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.collect.RecordTask;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class ActivationTest extends MiddlewareTestBase {
    @Before
    public void startServer() throws Exception {
        startVendorServer();
    }

    /**
     * Counts exact matches so that a code reported twice can be told from one reported once; the
     * copy-on-write list can be streamed while callbacks append.
     */
    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    @Test
    public void licenceServerRefusesActivation() {
        Middleware middleware = start(config());
        // start already waited for the first init event, and without a licence that event is code
        // 2.
        assertEquals("init 2", events.get(events.size() - 1));
        middleware.activationDevice("CODE-1");
        // Activation and the expire-time query each report code 2 again, so the count steps from 1
        // to 2 to 3.
        await("refusal", () -> count("init 2") == 2);
        middleware.getDeviceExpireTime();
        await("refusal", () -> count("init 2") == 3);
        assertFalse(Middleware.isReady());
        assertFalse(middleware.isProbation());
        assertEquals(0, middleware.getMiddlewareInfo().getExpireTime());
        middleware.unbind();
        // Asserted without waiting, so this failure with error 1 has been reported by the time
        // unbind returns.
        assertEquals(1, count("unbind false 1"));
    }

    @Test
    public void expiredLicenceStopsTheStart() {
        // An expiry one day in the past makes init report code 1 and never code 0.
        FeatureExtractor.setExpireTime(String.valueOf(System.currentTimeMillis() - 86400000L));
        start(config());
        assertTrue(events.toString(), events.contains("init 1"));
        assertFalse(events.contains("init 0"));
        assertFalse(Middleware.isReady());
    }

    @Test
    public void unbindIsRefusedWithItsCode() {
        Middleware middleware = startReady();
        middleware.unbind();
        // The server refuses the unbind with error 5, and the device stays ready.
        await("unbind", () -> count("unbind false 5") == 1);
        assertTrue(Middleware.isReady());
    }

    @Test
    public void storeInfoIsSentAndReadBackWithTheTokenFetchedAgain() {
        Middleware middleware = start(config());
        // Each empty field gets its own code in argument order: store name -1, contact -2, phone
        // -3.
        assertEquals(-1, middleware.setStoreInfo("", "Ann", "123"));
        assertEquals(-2, middleware.setStoreInfo("Shop", "", "123"));
        assertEquals(-3, middleware.setStoreInfo("Shop", "Ann", ""));
        // With the tokens expired, this call can only succeed by fetching a token again.
        server.expireTokens();
        assertEquals(0, middleware.setStoreInfo("Shop", "Ann", "123"));
        await("store", () -> events.contains("store true"));
        StoreInfo info = middleware.getStoreInfo();
        assertEquals("Shop", info.getStoreName());
        assertEquals("Ann", info.getContactPerson());
        assertEquals("123", info.getContactTel());
        // Reading the server's copy shows that the values left the device, not only the local
        // getter.
        assertEquals("Shop", server.storeInfo().get("store_name"));
    }

    @Test
    public void qrCodesCarryTheSerial() throws Exception {
        Middleware middleware = start(config());
        assertTrue(decode(middleware.getAgentQRCode()).contains("activate?device_id=" + middleware.getDeviceSerial() + "&softType="));
        assertEquals("https://portal.example/H5/#/nonLogin?device_id=" + middleware.getDeviceSerial(), decode(middleware.getUserQRCode()));
    }

    /**
     * Checks the 400 by 400 size, copies the pixels into one ARGB array with a row stride of 400,
     * and decodes them with ZXing.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        assertEquals(400, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        int[] pixels = new int[400 * 400];
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)))).getText();
    }

    @Test
    public void learnedPictureAndRecordAreUploaded() {
        Middleware middleware = startReady();
        // A feature row with the variety Fuji makes the uploaded picture name begin with
        // apple_Fuji_.
        FeatureDatabase.getInstance().insertFeatureWithName("apple", "Fuji", "0.1,0.2");
        middleware.learnBitmap("apple", solid(Color.RED), false);
        File pictures = new File(server.dir(), "pictures");
        await("picture upload", () -> pictures.list() != null && pictures.list().length == 1);
        assertTrue(pictures.list()[0].startsWith("apple_Fuji_"));
        middleware.recognizeBitmap(solid(Color.RED));
        middleware.update("apple");
        // Recognition and update are processed on the core pool, so the latest record exists only
        // once the pool drains.
        drainCore();
        String id = FeatureDatabase.getInstance().getLatestRecord().getRecordId();
        // Runs the upload task directly; the awaits show the record file reaching the server and
        // then the local records being deleted.
        new RecordTask().run();
        await("record upload", () -> new File(server.dir(), "records/" + id + ".txt").exists());
        await("records deleted", () -> FeatureDatabase.getInstance().getLatestRecord() == null);
        assertNull(FeatureDatabase.getInstance().getLatestRecord());
    }
}

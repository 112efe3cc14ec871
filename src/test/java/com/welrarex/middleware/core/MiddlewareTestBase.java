/*
 * Gives every middleware test a fresh start. Before each test, the singleton fields are nulled
 * through reflection, the licence expiry is cleared and the API base URL is pointed at a local
 * address. After each test, the middleware is released, queued core work is drained, the database
 * is closed and any server is stopped. Subclasses start the middleware through start or startReady
 * and observe its callbacks as strings in events. await pumps the Robolectric main looper while it
 * polls, which lets callbacks posted to the main thread be delivered.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.network.ApiClient;
import com.welrarex.middleware.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts each test on a fresh middleware: the singletons dropped, the vendor server out of reach
 * unless a test points at one, and events recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MiddlewareTestBase {
    protected Context context;
    /**
     * Appended by callbacks on other threads and read by the awaits; a CopyOnWriteArrayList can be
     * iterated while it is appended to without a ConcurrentModificationException.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The value onModelUpdate returns; it stays zero unless a test sets it before the middleware
     * asks about a newer model.
     */
    protected int modelAnswer;
    protected VendorServer server;

    /**
     * Turns each callback into a space-separated string such as "init 0" or "unbind false 5", so
     * tests compare plain strings.
     */
    protected final MiddlewareEventCallback recorder = new MiddlewareEventCallback() {
        @Override public void onInit(int code) { events.add("init " + code); }
        @Override public void onUnbindDevice(boolean success, int err) { events.add("unbind " + success + " " + err); }
        @Override public int onModelUpdate(long estimatedMillis) { events.add("model update"); return modelAnswer; }
        @Override public void onBeginLoadFeature() { events.add("begin load"); }
        @Override public void onBatchLearn() { events.add("batch learn"); }
        @Override public void onPreLearn(int result) { events.add("prelearn " + result); }
        @Override public void onClearFeature() { events.add("clear"); }
        @Override public void onLoadProgressChange(int percent, int type) { events.add("progress " + type + " " + percent); }
        @Override public void onUpgradeModel(boolean success, int code) { events.add("upgrade " + success + " " + code); }
        @Override public void onUpdateStoreInfoResult(boolean result) { events.add("store " + result); }
    };

    /**
     * Sets a static field to null by name; a missing field throws, so a renamed singleton field
     * fails in setup.
     */
    static void drop(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void freshMiddleware() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each singleton is dropped before the next init, so no instance left by a previous test
        // is reused.
        drop(Middleware.class, "middleware");
        drop(FeatureDatabase.class, "instance");
        drop(ModelManager.class, "instance");
        drop(PreDatabase.class, "instance");
        drop(CameraManager.class, "instance");
        drop(LogcatManager.class, "instance");
        // Clears any expiry set by a previous test, so a test starts unactivated unless it calls
        // activatedEarlier.
        FeatureExtractor.clearExpireTime();
        // ApiClient reads its base URL from this property, and the local address keeps calls off
        // any real server until startVendorServer replaces it.
        System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:9");
    }

    @After
    public void releaseMiddleware() {
        Middleware middleware = Middleware.getInstance();
        if (middleware != null) {
            middleware.release();
        }
        // Lets the work queued by release finish on the core pool before the database is closed.
        drainCore();
        if (FeatureDatabase.getInstance() != null) {
            FeatureDatabase.getInstance().close();
        }
        if (server != null) {
            server.stop();
        }
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    /**
     * Starts the vendor server stand-in and points the middleware at it; it stops after the test.
     */
    protected void startVendorServer() throws Exception {
        server = new VendorServer(0, new File(context.getCacheDir(), "server"));
        System.setProperty(ApiClient.BASE_PROPERTY, server.base());
    }

    /**
     * Sets the licence expiry a day ahead, as on a device activated earlier.
     */
    protected static void activatedEarlier() {
        FeatureExtractor.setExpireTime(String.valueOf(System.currentTimeMillis() + 86400000L));
    }

    /**
     * Polls every 20 ms for up to 20 seconds and fails with the label given; each pass idles the
     * main looper so that posted callbacks run.
     */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Middleware.ConfigBuilder config() {
        return new Middleware.ConfigBuilder().setContext(context).setVid("V1").setCallback(recorder);
    }

    /**
     * Initialises without a camera and waits for the first init result.
     */
    protected Middleware start(Middleware.ConfigBuilder builder) {
        Middleware middleware = Middleware.initialize(builder.build());
        // Any init code ends the wait, so callers must check which code arrived.
        await("init", () -> events.stream().anyMatch(e -> e.startsWith("init ")));
        return middleware;
    }

    /**
     * Fails at once if init did not report code 0, printing every event recorded.
     */
    protected Middleware startReady() {
        activatedEarlier();
        Middleware middleware = start(config());
        assertTrue(events.toString(), events.contains("init 0"));
        return middleware;
    }

    /**
     * A 64 by 48 ARGB bitmap with every pixel the same colour, so the colour alone tells one
     * picture from another.
     */
    protected static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Saves a solid picture as a PNG at quality 100 in the cache, giving the file-based learn and
     * recognise calls a real image.
     */
    protected File picture(String name, int color) throws Exception {
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Waits until the core pool has run everything queued before.
     */
    protected static void drainCore() {
        // A one-element array lets the lambda set a flag that the await reads; the flag task is
        // queued last, so its running marks the point where earlier core work has run.
        final boolean[] done = {false};
        com.welrarex.middleware.utils.ThreadPoolExecutorUtils.executeOnCore(() -> done[0] = true);
        await("core pool", () -> done[0]);
    }
}

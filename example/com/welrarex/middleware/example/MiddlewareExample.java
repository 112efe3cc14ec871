/*
 * Runs the middleware once, end to end, under Robolectric. A VendorServer is started in the cache
 * folder, and its base is put in ApiClient.BASE_PROPERTY before initialize. The test then
 * activates, reads device and store data, renders both QR codes, recognizes a picture and
 * releases. Callbacks arrive through the main looper, so each call is followed by waitForResults,
 * which idles that looper until enough lines are printed. The finally block always stops the
 * server and clears the property, even when a step throws.
 */
package com.welrarex.middleware.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.network.ApiClient;
import com.welrarex.middleware.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's part: starts the middleware against the vendor server stand-in, shows what comes back
 * and releases it. Run under Robolectric, the Android host here; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareExample {
    /**
     * Counts every printed line, the test's own lines as well as callbacks, so each waitForResults
     * target has to include the lines the test printed itself.
     */
    private final AtomicInteger results = new AtomicInteger();

    private final MiddlewareEventCallback printer = new MiddlewareEventCallback() {
        @Override public void onInit(int code) { print("onInit(" + code + ")"); }
        @Override public void onUnbindDevice(boolean success, int err) { print("onUnbindDevice(" + success + ", " + err + ")"); }
        @Override public int onModelUpdate(long estimatedMillis) { print("onModelUpdate(" + estimatedMillis + ")"); return 0; }
        @Override public void onBeginLoadFeature() { print("onBeginLoadFeature()"); }
        @Override public void onBatchLearn() { print("onBatchLearn()"); }
        @Override public void onPreLearn(int result) { print("onPreLearn(" + result + ")"); }
        @Override public void onClearFeature() { print("onClearFeature()"); }
        @Override public void onLoadProgressChange(int percent, int type) { print("onLoadProgressChange(" + percent + ", " + type + ")"); }
        @Override public void onUpgradeModel(boolean success, int code) { print("onUpgradeModel(" + success + ", " + code + ")"); }
        @Override public void onUpdateStoreInfoResult(boolean result) { print("onUpdateStoreInfoResult(" + result + ")"); }
    };

    private void print(String line) {
        System.out.println(line);
        results.incrementAndGet();
    }

    /**
     * Polls at most 500 times with 20 ms sleeps, about ten seconds in all. If the count is still
     * short it returns quietly, so a callback that never came shows up as missing output, not as a
     * failure.
     */
    private void waitForResults(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.get() < count; i++) {
            // Runs the tasks posted to the paused main looper. Without this, main-thread posts
            // such as ActivationManager's first expiry check would never run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VendorServer server = new VendorServer(0, new File(context.getCacheDir(), "vendor-server"));
        System.setProperty(ApiClient.BASE_PROPERTY, server.base());
        try {
            Middleware middleware = Middleware.initialize(context, "DEMO", printer);
            // Waits for the first line, the onInit report.
            waitForResults(1);
            print("activationDevice(\"DEMO-CODE\")");
            middleware.activationDevice("DEMO-CODE");
            // The activation line makes two, so three means one callback arrived after it.
            waitForResults(3);
            print("isReady: " + Middleware.isReady());
            print("device serial: " + middleware.getDeviceSerial());
            print("middleware info: " + middleware.getMiddlewareInfo());
            Bitmap agent = middleware.getAgentQRCode();
            Bitmap user = middleware.getUserQRCode();
            print("QR codes: " + agent.getWidth() + "x" + agent.getHeight() + ", " + user.getWidth() + "x" + user.getHeight());
            print("setStoreInfo: " + middleware.setStoreInfo("Demo Shop", "Ann", "555-0100"));
            // Waits for one more line past the setStoreInfo print, which should be the store-info
            // result.
            waitForResults(results.get() + 1);
            print("store info: " + middleware.getStoreInfo());
            String picture = System.getProperty("example.picture", "example/apple.png");
            print("recognizeFile(" + picture + "): " + Arrays.toString(middleware.recognizeFile(picture)));
            middleware.release();
            print("released");
        } finally {
            server.stop();
            System.clearProperty(ApiClient.BASE_PROPERTY);
        }
    }
}

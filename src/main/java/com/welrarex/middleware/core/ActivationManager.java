/*
 * Asks the licence server about this device and turns each answer into a numeric result for
 * ActivationCallback. queryExpireTime and ActivateHttpCall share expiryCallback, so a code
 * activation and an expiry check report the same way. refreshCache sends the same request but only
 * logs failures. accept writes each answer into FeatureExtractor and AppConfig, and startTimer
 * compares the stored expiry with the clock. After release() the timer stops, and no result or
 * unbind answer reaches the callback.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.http.call.DeviceInfoHttpCall;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.http.call.UnbindHttpCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.network.ApiClient;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

/**
 * 激活管理: asks the licence server for the device's expiry and activates it with a code. Only an
 * accepted answer writes the expiry into the engine.
 * <p>
 * Result codes: 0 activated; 2 refused by the server, 3 no token, 4 server out of reach (these
 * three fall back to the last known expiry); 13 device type mismatch; 1 expired.
 */
public class ActivationManager {
    private final String deviceSerial;
    private final String vid;
    private final String pid;
    /**
     * Read by report and unbind; it is null until setCallback runs.
     */
    private ActivationCallback callback;
    private ScheduledFuture<?> timer;
    /**
     * volatile so that a release on one thread is seen by timer ticks and replies running on
     * others.
     */
    private volatile boolean released;

    public ActivationManager(Context context, String deviceSerial, String vid, String pid) {
        this.deviceSerial = deviceSerial;
        this.vid = vid;
        this.pid = pid;
    }

    /**
     * Sets the callback and starts the first check, once the caller's current work is done.
     */
    public void setCallback(ActivationCallback callback) {
        this.callback = callback;
        // The released check drops the posted query when release runs before the main looper
        // reaches it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!released) {
                queryExpireTime();
            }
        });
    }

    private String modelVersion() {
        Middleware middleware = Middleware.getInstance();
        // Before a Middleware instance exists, the request carries an empty model version.
        return middleware == null ? "" : middleware.getModelVersion();
    }

    private void report(int code) {
        // Every result is dropped once the manager is released, or while no callback is set.
        if (!released && callback != null) {
            callback.onActivationResult(code);
        }
    }

    private static int codeOf(HttpCall.CallError callError) {
        // Every CallError other than the three named here falls to 2.
        switch (callError) {
            case Network:
                return 4;
            case Token:
                return 3;
            case Inconsistent:
                return 13;
            default:
                return 2;
        }
    }

    /**
     * Keeps what an accepted answer says: the expiry (in the engine), probation and licence type.
     */
    private void accept(OsDeviceResult result) {
        // The engine takes the expiry as text, so the long is passed through String.valueOf.
        FeatureExtractor.setExpireTime(String.valueOf(result.expire_time));
        AppConfig.setBoolean("PROBATION", result.probation);
        AppConfig.setString("SOFT_TYPE", result.soft_type);
    }

    private final DeviceInfoHttpCall.DeviceInfoCallback expiryCallback = new DeviceInfoHttpCall.DeviceInfoCallback() {
        @Override
        public void onSuccess(OsDeviceResult osDeviceResult) {
            // The answer is stored before 0 is reported, so the callback already sees the new
            // expiry and licence data.
            accept(osDeviceResult);
            report(0);
        }

        @Override
        public void onError(HttpCall.CallError callError) {
            report(codeOf(callError));
        }
    };

    public void activate(String code, String storeName, String contact, String phone) {
        new ActivateHttpCall(code, storeName, contact, phone).execute();
    }

    /**
     * Asks the server for the expiry; the answer comes as an activation result.
     */
    public void queryExpireTime() {
        DeviceInfoHttpCall call = new DeviceInfoHttpCall(deviceSerial, modelVersion(), vid, pid);
        call.setHttpCallback(expiryCallback);
        call.execute();
    }

    /**
     * Tells the server the model now in use, keeping what it answers.
     */
    public void refreshCache() {
        DeviceInfoHttpCall call = new DeviceInfoHttpCall(deviceSerial, modelVersion(), vid, pid);
        // Unlike expiryCallback, this reports nothing to the callback, so a failed refresh changes
        // no result and is only logged.
        call.setHttpCallback(new DeviceInfoHttpCall.DeviceInfoCallback() {
            @Override
            public void onSuccess(OsDeviceResult osDeviceResult) {
                accept(osDeviceResult);
            }

            @Override
            public void onError(HttpCall.CallError callError) {
                LogcatManager.printLogcat("refresh device info %s", callError);
            }
        });
        call.execute();
    }

    /**
     * Checks the engine's expiry every ten minutes, reporting 1 once it has passed.
     */
    public synchronized void startTimer() {
        // A second call keeps the running timer instead of scheduling another.
        if (timer != null) {
            return;
        }
        // The first tick comes ten minutes after the call, then one every ten minutes. Once the
        // expiry in milliseconds has passed, every tick reports 1 again.
        timer = ThreadPoolExecutorUtils.scheduleAtFixedRate(() -> {
            if (System.currentTimeMillis() > FeatureExtractor.getExpireTime()) {
                report(1);
            }
        }, 10, 10, TimeUnit.MINUTES);
    }

    public String getSoftType() {
        return AppConfig.getString("SOFT_TYPE", "");
    }

    public void unbind() {
        UnbindHttpCall call = new UnbindHttpCall(deviceSerial, modelVersion(), vid, pid);
        call.setHttpCallback((result, code) -> {
            // Only a successful unbind clears the engine's expiry; the callback hears both
            // outcomes.
            if (result) {
                FeatureExtractor.clearExpireTime();
            }
            if (!released && callback != null) {
                callback.onUnbindResult(result, code);
            }
        });
        call.execute();
    }

    public synchronized void release() {
        released = true;
        if (timer != null) {
            // cancel(false) lets a tick that is already running finish, and the released flag
            // still stops it from reporting.
            timer.cancel(false);
            timer = null;
        }
    }

    /**
     * Activation with a code; the server answers with the device info.
     */
    private class ActivateHttpCall extends HttpCall<OsDeviceResult, Object> {
        private final String code, storeName, contact, phone;

        ActivateHttpCall(String code, String storeName, String contact, String phone) {
            this.code = code;
            this.storeName = storeName;
            this.contact = contact;
            this.phone = phone;
        }

        @Override
        public void execute() {
            // Nothing is posted when checkToken returns false.
            if (checkToken()) {
                // The form carries the code, the device's sn, vid and pid, and the three store
                // fields.
                FormBody body = new FormBody.Builder().add("code", code).add("sn", deviceSerial).add("vid", vid)
                        .add("pid", pid).add("store_name", storeName).add("store_contact", contact).add("store_mobile", phone).build();
                // The token travels in the query string and everything else in the form body.
                post(String.format("https://api.vendor.example/ososapi/index.php/api/sb_app/activate?token=%s", getToken()), body);
            }
        }

        @Override
        public void onResponse(OsDeviceResult result) {
            // Routing both outcomes to expiryCallback gives activation the same storage and result
            // codes as an expiry query.
            expiryCallback.onSuccess(result);
        }

        @Override
        public void onError(CallError callError) {
            expiryCallback.onError(callError);
        }

        @Override
        public Class<OsDeviceResult> getClassT() {
            // Returns OsDeviceResult, the same reply type the expiry query uses.
            return OsDeviceResult.class;
        }
    }

    /**
     * Implemented by the owner; both methods are called only while the manager is not released.
     */
    public interface ActivationCallback {
        void onActivationResult(int errCode);

        void onUnbindResult(boolean success, int err);
    }
}

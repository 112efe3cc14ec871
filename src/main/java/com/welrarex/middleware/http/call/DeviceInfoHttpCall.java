/*
 * Sends one GET for the device's licence info and forwards the outcome to the DeviceInfoCallback
 * set beforehand. onResponse passes the OsDeviceResult through as a success, and onError passes
 * the CallError on unchanged. getClassT names the type the response is expected to hold.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.network.ApiClient;

/**
 * Asks for the device's licence info, reporting the model version, vendor id and product id in
 * use. setHttpCallback must be called before execute.
 */
public class DeviceInfoHttpCall extends HttpCall<OsDeviceResult, DeviceInfoHttpCall.DeviceInfoCallback> {

    private final String sn, version, vid, pid;

    public DeviceInfoHttpCall(String sn, String version, String vid, String pid) {
        this.sn = sn;
        this.version = version;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public void execute() {
        // When checkToken fails, no request is made and neither callback method is ever called.
        if (checkToken()) {
            final String url = String.format("https://api.vendor.example/ososapi/index.php/api/sb_app/info/%s?token=%s&version=%s&vid=%s&pid=%s",
                    sn, getToken(), version, vid, pid);
            // The URL goes through ApiClient, which swaps the vendor base for the override when
            // that property is set.
            ApiClient.getInstance().get(url, httpRequestCallback, null);
        }
    }

    @Override
    public void onResponse(OsDeviceResult osDeviceResult) {
        callback.onSuccess(osDeviceResult);
    }

    @Override
    public void onError(CallError callError) {
        callback.onError(callError);
    }

    @Override
    public Class<OsDeviceResult> getClassT() {
        return OsDeviceResult.class;
    }

    public interface DeviceInfoCallback {
        void onSuccess(OsDeviceResult osDeviceResult);

        void onError(CallError callError);
    }
}

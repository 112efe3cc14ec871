/*
 * Asks the server to unbind this device. On success it refreshes device information with a
 * DeviceInfoHttpCall built from the constructor's sn, version, vid and pid. UnbindCallback
 * receives a success flag and a code: true with 0 once the unbind succeeds, and false with a code
 * chosen from the CallError otherwise.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.network.ApiClient;

public class UnbindHttpCall extends HttpCall<OsBaseResult, UnbindHttpCall.UnbindCallback> {

    private final String sn;
    private final String version, vid, pid;

    public UnbindHttpCall(String sn, String version, String vid, String pid) {
        this.sn = sn;
        this.version = version;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public void execute() {
        if (checkToken()) {
            final String url = String.format("https://api.vendor.example/ososapi/index.php/api/sb_app/jb?token=%s", getToken());
            // The request is a GET that carries only the token, so the device is not named in the
            // URL.
            ApiClient.getInstance().get(url, httpRequestCallback, RequestAction.UNBIND);
        }

    }

    @Override
    public void onResponse(OsBaseResult osBaseResult) {
        // The follow-up reports through its own callback below rather than through next, so its
        // outcome does not change the unbind result.
        DeviceInfoHttpCall deviceInfoHttpCall = new DeviceInfoHttpCall(sn, version, vid, pid);
        deviceInfoHttpCall.setHttpCallback(deviceInfoCallback);
        deviceInfoHttpCall.execute();
    }

    // The unbind already succeeded, so success is reported whatever the device info request returns
    private final DeviceInfoHttpCall.DeviceInfoCallback deviceInfoCallback = new DeviceInfoHttpCall.DeviceInfoCallback() {
        @Override
        public void onSuccess(OsDeviceResult osDeviceResult) {
            callback.onResult(true, 0);
        }

        @Override
        public void onError(CallError callError) {
            callback.onResult(true, 0);
        }
    };

    @Override
    public void onError(CallError callError) {
        // Network gives 4, a failed token fetch 12 and Inconsistent 13, while JsonSyntax and NotOk
        // fall through to 5.
        switch (callError) {
            case Network:
                callback.onResult(false, 4);
                break;
            case Token:
                callback.onResult(false, 12);
                break;
            case Inconsistent:
                callback.onResult(false, 13);
                break;
            default:
                callback.onResult(false, 5);
                break;
        }
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }

    public interface UnbindCallback {
        void onResult(boolean result, int code);
    }

}

/*
 * Sends the store name, contact person and phone number for this device as a form. The three
 * values are saved locally only after the server accepts them. The outcome reaches
 * StoreInfoCallback as one boolean, so setHttpCallback must be called before execute.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.config.AppConfig;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class StoreInfoHttpCall extends HttpCall<OsBaseResult, StoreInfoHttpCall.StoreInfoCallback> {

    private final String storeName, contactPerson, contactTel;

    public StoreInfoHttpCall(String storeName, String contactPerson, String contactTel) {
        this.storeName = storeName;
        this.contactPerson = contactPerson;
        this.contactTel = contactTel;
    }

    @Override
    public void execute() {
        if (checkToken()) {
            // The device serial goes in the path and the token in the query; the three values go
            // in the form fields store_name, store_contact and store_mobile.
            final String url = String.format("https://api.vendor.example/ososapi/index.php/api/sb_app/set/%s?token=%s", Middleware.getInstance().getDeviceSerial(), getToken());
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("store_name", storeName)
                    .addFormDataPart("store_contact", contactPerson)
                    .addFormDataPart("store_mobile", contactTel).build();
            post(url, body);
        }
    }

    @Override
    public void onResponse(OsBaseResult osBaseResult) {
        AppConfig.setString("STORE_NAME", storeName);
        AppConfig.setString("PHONE_NUMBER", contactTel);
        AppConfig.setString("USER_NAME", contactPerson);
        callback.onResult(true);
    }

    @Override
    public void onError(CallError callError) {
        // Every CallError, including a failed token fetch, is reported as false.
        callback.onResult(false);
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }

    public interface StoreInfoCallback {
        void onResult(boolean result);
    }
}

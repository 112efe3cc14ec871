/*
 * Sends every request to the vendor server through one shared OkHttpClient and reports the outcome
 * asynchronously to an HttpCallback. Each URL passes through resolve, so the base override applies
 * both to the static helpers here and to URLs built by callers. send reads the body and closes the
 * response before choosing between onSuccess and onFailure. Callbacks therefore only ever receive
 * a plain string.
 */
package com.welrarex.middleware.network;

import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The vendor server's client: asynchronous requests on okhttp. When the system property
 * {@value #BASE_PROPERTY} holds a base address, it replaces {@value #VENDOR_BASE} in every request.
 */
public class ApiClient {
    public static final String BASE_PROPERTY = "middleware.api.base";
    static final String VENDOR_BASE = "https://api.vendor.example";
    /**
     * Path prefix for the sb_app endpoints; the static helpers append the endpoint name and any
     * query to it.
     */
    private static final String API = VENDOR_BASE + "/ososapi/index.php/api/sb_app/";
    private static ApiClient instance;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Synchronized so concurrent first calls still share one instance and one connection pool.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    static String resolve(String url) {
        String base = System.getProperty(BASE_PROPERTY);
        // With the property set, a URL beginning with VENDOR_BASE keeps its path and query and
        // only that prefix is swapped. A null or empty property, or a URL with another prefix,
        // passes unchanged.
        return base != null && !base.isEmpty() && url.startsWith(VENDOR_BASE) ? base + url.substring(VENDOR_BASE.length()) : url;
    }

    public void post(String url, RequestBody body, HttpCallback<String> callback, RequestAction action) {
        post(url, body, callback, action, null);
    }

    /**
     * tag is handed back untouched to onSuccess; the shorter post and get forms always pass null
     * for it.
     */
    public void post(String url, RequestBody body, HttpCallback callback, RequestAction action, Map<String, String> tag) {
        send(new Request.Builder().url(resolve(url)).post(body).build(), callback, action, tag);
    }

    public void get(String url, HttpCallback<String> callback, RequestAction action) {
        send(new Request.Builder().url(resolve(url)).get().build(), callback, action, null);
    }

    private void send(Request request, HttpCallback callback, RequestAction action, Map<String, String> tag) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null callback makes the request fire-and-forget, and failures then go
                // unreported.
                if (callback != null) {
                    callback.onFailure(request.url().toString(), action, new HttpRequestError(e.toString()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body has to be read into a string before close, since closing the response
                // releases its stream; error responses read it too but then drop it.
                String body = response.body() == null ? null : response.body().string();
                response.close();
                if (callback == null) {
                    return;
                }
                // Any status outside 200 to 299 becomes a failure carrying only the code, such as
                // "HTTP 404".
                if (response.isSuccessful()) {
                    callback.onSuccess(body, action, tag);
                } else {
                    callback.onFailure(request.url().toString(), action, new HttpRequestError("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Asks for a device token.
     */
    public static void requestToken(String serial, RequestAction action, HttpCallback<String> callback) {
        getInstance().post(API + "token", new FormBody.Builder().add("sn", serial).build(), callback, action);
    }

    /**
     * Sends one recognition record with the device's counters.
     */
    public static void sendRecord(String token, String recordId, String serial, int version, int trc, int tsrc,
                                  String sku, String name, String time, String result, HttpCallback<String> callback) {
        RequestBody body = new FormBody.Builder().add("record_id", recordId).add("sn", serial)
                .add("version", String.valueOf(version)).add("trc", String.valueOf(trc)).add("tsrc", String.valueOf(tsrc))
                .add("sku", sku).add("name", name).add("time", time).add("result", result).build();
        // The token is supplied by the caller here, whereas uploadPicture reads it from AppConfig.
        getInstance().post(API + "record?token=" + token, body, callback, null);
    }

    /**
     * Uploads a learned picture under the name "sku" or "sku_name".
     */
    public static void uploadPicture(String name, String serial, String imgPath, boolean distinct, HttpCallback<String> callback) {
        File file = new File(imgPath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", name)
                .addFormDataPart("distinct", distinct ? "1" : "0")
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file)).build();
        getInstance().post(API + "pic/" + serial + "?token=" + AppConfig.getString("TOKEN"), body, callback, null);
    }
}

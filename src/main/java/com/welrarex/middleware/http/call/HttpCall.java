/*
 * Base for one server request that can be chained to others. A subclass builds and sends its
 * request in execute, usually after checkToken finds a stored, unexpired token. If there is none,
 * checkToken starts a TokenHttpCall whose next is this call, so the request runs again once the
 * token is saved. Every reply reaches httpRequestCallback, which parses it into getClassT and then
 * either calls onResponse and runs next, or routes the failure to onError as a CallError. A
 * stale-token reply triggers at most one token refresh and retry per instance, guarded by
 * tryToken.
 */
package com.welrarex.middleware.http.call;

import android.os.Looper;
import android.text.TextUtils;

import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.network.ApiClient;
import com.welrarex.middleware.network.HttpCallback;
import com.welrarex.middleware.network.HttpRequestError;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpCall<Result extends OsBaseResult, Callback> {

    /**
     * Set through setHttpCallback before execute, since some subclasses call it without a null
     * check.
     */
    protected Callback callback;
    /**
     * Call to run after this one succeeds; a TokenHttpCall also forwards its own failure to it as
     * CallError.Token.
     */
    protected HttpCall<?, ?> next;
    /**
     * Allows one token refresh per instance; it is cleared before the retry, so a second
     * stale-token reply falls through to the other error branches.
     */
    protected boolean tryToken = true;

    public final void post(String url, RequestBody body) {
        ApiClient.getInstance().post(url, body, httpRequestCallback, null);
    }

    public void setHttpCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract void execute();

    public abstract void onResponse(Result result);

    public abstract void onError(CallError callError);

    public abstract Class<Result> getClassT();

    /**
     * Returns this, not next, so a.setNext(b) returns a and chains read from their head.
     */
    public HttpCall<?, ?> setNext(HttpCall<?, ?> next) {
        this.next = next;
        return this;
    }

    protected final String getToken() {
        return AppConfig.getString("TOKEN");
    }

    protected boolean checkToken() {
        boolean fetchToken = false;
        // TOKEN_TIME holds the expiry in epoch milliseconds as saved by TokenHttpCall; once that
        // time has passed, the old token is dropped so it cannot be sent.
        if (System.currentTimeMillis() > AppConfig.getLong("TOKEN_TIME")) {
            AppConfig.remove("TOKEN");
            fetchToken = true;
        } else if (TextUtils.isEmpty(AppConfig.getString("TOKEN"))) {
            fetchToken = true;
        }

        if (fetchToken) {
            // Fetch a new token first; this call runs again once the token arrives
            TokenHttpCall fetchTokenCall = new TokenHttpCall();
            fetchTokenCall.setNext(HttpCall.this);
            fetchTokenCall.execute();
            // false tells the caller's execute not to send its request now; the token call will
            // run it again later.
            return false;
        }

        return true;
    }

    protected final HttpCallback<String> httpRequestCallback = new HttpCallback<String>() {


        public void onSuccess(String rawResult, RequestAction action) {
            // The token is masked so it does not end up in the log
            String loggedResult = rawResult == null ? null
                    : rawResult.replaceAll("\"token\"\\s*:\\s*\"[^\"]*\"", "\"token\":\"***\"");
            LogcatManager.printLogcat("%s %s, action=%s", HttpCall.this.getClass().getSimpleName(), loggedResult, action);
            // A null from parsing is treated as malformed JSON rather than as a server refusal.
            Result osBaseResult = JsonUtil.fromJson(rawResult, HttpCall.this.getClassT());
            if (osBaseResult == null) {
                onError(CallError.JsonSyntax);
            } else if (!osBaseResult.ok) {

                // Expired token or device mismatch: refresh the token once and retry
                if (tryToken && ("token过期".equals(osBaseResult.msg) || TextUtils.indexOf(osBaseResult.msg, "设备号不一致") >= 0)) {
                    tryToken = false;
                    TokenHttpCall fetchTokenCall = new TokenHttpCall();
                    fetchTokenCall.setNext(HttpCall.this);
                    fetchTokenCall.execute();
                } else if (!TextUtils.isEmpty(osBaseResult.msg) && osBaseResult.msg.contains("类型不一致")) {
                    onError(CallError.Inconsistent);
                } else {
                    onError(CallError.NotOk);
                }
            } else {
                onResponse(osBaseResult);
                // next runs only after onResponse on a successful reply; every error path ends the
                // chain here.
                if (next != null) {
                    // On the main thread the next request is handed to another thread; off it, the
                    // next request starts inline on the current thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ThreadPoolExecutorUtils.executeOnOther(() -> next.execute());
                    } else {
                        next.execute();
                    }

                }
            }
        }

        @Override
        public void onFailure(String url, RequestAction action, HttpRequestError error) {
            onError(CallError.Network);
            // The token is masked so it does not end up in the log
            String loggedUrl = url == null ? null : url.replaceAll("token=[^&]*", "token=***");
            LogcatManager.printLogcat("%s Failure url=%s, action=%s", HttpCall.this.getClass().getSimpleName(), loggedUrl, action);
        }

        @Override
        public void onSuccess(String rawResult, RequestAction action, Map map) {
            onSuccess(rawResult, action);
        }
    };

    public enum CallError {
        JsonSyntax,
        NotOk,
        Network,
        Token,
        Inconsistent
    }

}

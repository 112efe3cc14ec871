/*
 * Fetches a token for this device's serial and saves it, with its expiry, for checkToken to read.
 * It usually heads a chain whose next is the call that needed the token.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.network.ApiClient;

public class TokenHttpCall extends HttpCall<OsTokenResult, Object> {

    public TokenHttpCall() {
        // A token request never answers its own stale-token reply with another token refresh.
        tryToken = false;
    }

    @Override
    public void execute() {
        ApiClient.requestToken(Middleware.getInstance().getDeviceSerial(), RequestAction.TOKEN_DEVICE, httpRequestCallback);
    }

    @Override
    public void onResponse(OsTokenResult osTokenResult) {
        saveToken(osTokenResult);
    }

    public void saveToken(OsTokenResult osTokenResult) {
        AppConfig.setString("TOKEN", osTokenResult.token);
        // expires_time is in seconds; for example, 60 becomes 60000, so it can be compared with
        // System.currentTimeMillis in checkToken.
        AppConfig.setLong("TOKEN_TIME", osTokenResult.expires_time * 1000L);
    }

    @Override
    public void onError(CallError callError) {
        // The token is cleared so the next checkToken fetches a fresh one.
        AppConfig.remove("TOKEN");
        if (next != null) {
            next.onError(CallError.Token);
        }
    }

    @Override
    public Class<OsTokenResult> getClassT() {
        return OsTokenResult.class;
    }

}

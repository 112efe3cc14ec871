/*
 * Checks how UnbindHttpCall reports failures by running it against a MockWebServer. The server's
 * dispatcher issues tokens and plays back queued unbind replies. The server address reaches the
 * middleware through the ApiClient.BASE_PROPERTY system property, set before Middleware is
 * initialised. Each call has its replies queued first, then runs, and the test thread waits for
 * the callback to hand over a code.
 */
package com.welrarex.middleware.http.call;

import static org.junit.Assert.assertEquals;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.network.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import com.welrarex.middleware.core.MiddlewareTestBase;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class HttpCallTest extends MiddlewareTestBase {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> unbindReplies = new ArrayBlockingQueue<>(10);
    private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(10);
    /**
     * Counted on the server's dispatch thread and reset before the retry check.
     */
    private int unbindRequests;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().contains("/token")) {
                    // Every token request succeeds with a token that expires one minute from now,
                    // in epoch seconds.
                    return new MockResponse().setBody("{\"ok\":true,\"token\":\"t\",\"expires_time\":" + (System.currentTimeMillis() / 1000 + 60) + "}");
                }
                if (request.getPath().contains("/jb")) {
                    unbindRequests++;
                    String reply = unbindReplies.poll();
                    // An empty queue gives a not-ok reply, so extra requests still get an answer.
                    return new MockResponse().setBody(reply == null ? "{\"ok\":false}" : reply);
                }
                return new MockResponse().setBody("{\"ok\":false,\"msg\":\"\"}");
            }
        });
        server.start();
        System.setProperty(ApiClient.BASE_PROPERTY, server.url("/").toString().replaceAll("/$", ""));
        AppConfig.init(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getFilesDir().getPath());
        Middleware.initialize(new Middleware.ConfigBuilder().setContext(RuntimeEnvironment.getApplication()).setVid("V1").build());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private int unbind(String... replies) throws Exception {
        unbindReplies.addAll(java.util.Arrays.asList(replies));
        UnbindHttpCall call = new UnbindHttpCall("SN", "1", "V1", "03");
        call.setHttpCallback((result, code) -> codes.add(result ? 0 : code));
        call.execute();
        // The callback turns success into 0 and failure into its code. poll waits up to 20
        // seconds; a timeout yields null, which fails when unboxed to int.
        return codes.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void errorPaths() throws Exception {
        assertEquals("unparsable reply", 5, unbind("<html>"));
        assertEquals("not ok", 5, unbind("{\"ok\":false,\"msg\":\"refused\"}"));
        assertEquals("type mismatch", 13, unbind("{\"ok\":false,\"msg\":\"设备类型不一致\"}"));
        unbindRequests = 0;
        // With two expired-token replies queued and the counter reset, exactly one retry (two
        // unbind requests) is expected before the call gives up with 5.
        assertEquals("token expired twice", 5, unbind("{\"ok\":false,\"msg\":\"token过期\"}", "{\"ok\":false,\"msg\":\"token过期\"}"));
        assertEquals("retried once", 2, unbindRequests);
        AppConfig.remove("TOKEN");
        server.shutdown();
        // With the stored token removed, the server down and no replies queued, the expected code
        // is 12.
        assertEquals("no server", 12, unbind());
    }
}

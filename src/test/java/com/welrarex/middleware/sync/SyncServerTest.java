/*
 * Tests the sync server that lets scales on one network exchange learned features. The middleware
 * runs its own server, and a second SyncServer on the same port acts as the peer. The Wi-Fi
 * service gets fake DHCP info before each test. One test covers when the server may start, restart
 * and stop. The other sends features both ways and checks that a differing model version or a full
 * sku is refused.
 */
package com.welrarex.middleware.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.core.CountThresholds;
import com.welrarex.middleware.core.MiddlewareTestBase;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middlewareInterface.bean.FeatureResult;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncServerTest extends MiddlewareTestBase {
    private static final int PORT = 40164;
    private final List<FeatureResult> received = new CopyOnWriteArrayList<>();
    /**
     * Feature text the peer hands out from loadFeatureResult, copied from the middleware's own
     * stored kiwi feature.
     */
    private String peerFeature;

    /**
     * A scale on the same network that takes everything and offers peerFeature.
     */
    private final FeatureSyncListener peerListener = new FeatureSyncListener() {
        @Override
        public boolean checkSync(String sku, String model) {
            return true;
        }

        @Override
        public void onFeatureReceived(FeatureResult featureResult) {
            received.add(featureResult);
        }

        @Override
        public FeatureResult loadFeatureResult(String sku, String fid) {
            FeatureResult result = new FeatureResult();
            result.sku = sku;
            result.feature = peerFeature;
            return result;
        }
    };

    @Before
    public void loopbackNetwork() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        // Robolectric's shadow WifiManager returns this DhcpInfo from getDhcpInfo, so code reading
        // the network address gets these values.
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @Test
    public void serverStartsOnlyWhenReadyAndRestartsWhenAsked() {
        Middleware middleware = start(config().setSyncPort(PORT));
        // Until activatedEarlier and the "init 0" event, startServer leaves the server down. Once
        // ready, calling it twice with true must leave it running.
        middleware.startServer(false);
        assertFalse(middleware.isServerStartup());
        middleware.stopServer();
        activatedEarlier();
        middleware.getDeviceExpireTime();
        await("ready", () -> events.contains("init 0"));
        middleware.startServer(true);
        middleware.startServer(true);
        assertTrue(middleware.isServerStartup());
        middleware.release();
        events.clear();
        Middleware restarted = start(config().setSyncPort(PORT));
        // After release, a new Middleware on the same port must start the server on its own,
        // without startServer.
        await("auto start", restarted::isServerStartup);
        restarted.stopServer();
        assertFalse(restarted.isServerStartup());
    }

    @Test
    public void learnedFeaturesTravelBetweenScales() throws Exception {
        activatedEarlier();
        Middleware middleware = start(config().setSyncPort(PORT));
        middleware.startServer(false);
        SyncServer peer = new SyncServer(context, PORT);
        peer.setSyncListener(peerListener);
        peer.start();
        try {
            middleware.learnBitmap("kiwi", solid(Color.GREEN), false);
            peerFeature = FeatureDatabase.getInstance().getFeatureText(middleware.getSkuFeature("kiwi").get(0).id);
            peer.sendFeature("1", "kiwi", "9");
            // A refusal produces nothing to await, so the test sleeps briefly and then checks that
            // the count is unchanged.
            Thread.sleep(300);
            assertEquals("another model version is refused", 1, middleware.getSkuFeature("kiwi").size());
            peer.sendFeature("2", "kiwi", middleware.getModelVersion());
            await("feature from the peer", () -> middleware.getSkuFeature("kiwi").size() == 2);
            // The peer's copy has the same values as the learned feature, so the green picture
            // must still recognise as kiwi alone.
            assertArrayEquals(new String[]{"kiwi"}, middleware.recognizeBitmap(solid(Color.GREEN)));

            int limit = CountThresholds.normalFeatureLimit;
            CountThresholds.normalFeatureLimit = 2;
            try {
                peer.sendFeature("3", "kiwi", middleware.getModelVersion());
                Thread.sleep(300);
                assertEquals("a full sku is refused", 2, middleware.getSkuFeature("kiwi").size());
            } finally {
                // normalFeatureLimit is static, so it is restored in finally to keep the lowered
                // limit out of other tests.
                CountThresholds.normalFeatureLimit = limit;
            }

            middleware.learnBitmap("plum", solid(Color.BLUE), false);
            middleware.recognizeBitmap(solid(Color.BLUE));
            middleware.update("plum");
            await("feature sent to the peer", () -> !received.isEmpty());
            assertEquals("plum", received.get(0).sku);
            // 65 values is 1 + 4 × 4 × 4 by the shadow's getDimensions formula, so the test model
            // uses 4 bins.
            assertEquals(65, received.get(0).feature.split(",").length);
        } finally {
            peer.stop();
            // Stopping the peer twice is deliberate: the second stop must not throw.
            peer.stop();
        }
    }
}

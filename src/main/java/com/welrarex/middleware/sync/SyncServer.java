/*
 * Runs a UDP listener on a daemon thread and exchanges JSON messages with peer servers on the same
 * port. start binds and begins receiving, and sendFeature broadcasts an offer. handle answers each
 * incoming message. stop closes the socket, which ends the receive loop. The requested set links
 * the two ends of an exchange: a feature is accepted only if this server earlier asked that peer
 * for it.
 */
package com.welrarex.middleware.sync;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middlewareInterface.bean.FeatureResult;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 同步服务: shares learned features between the scales of one network. Every message is a UDP
 * broadcast on the sync port to the Wi-Fi network's broadcast address, naming its sender and,
 * for a reply, its receiver:
 * <ol>
 * <li>offer (sku, fid, model): a feature was learned here;</li>
 * <li>request (sku, fid): a peer whose checkSync holds asks for it;</li>
 * <li>feature (sku, feature): the sender's loadFeatureResult, which the asker adds.</li>
 * </ol>
 * Nothing is sent while the broadcast address is unknown, and a server ignores its own messages.
 */
public class SyncServer {
    private final Context context;
    private final int port;
    /**
     * A random id per instance, so this server's own broadcasts can be told apart from its peers'
     * and a restarted app counts as a new peer.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Each entry is the sender id and fid joined by "/", e.g. "abc/42". It is removed when the
     * feature arrives, so a second copy of the same feature is ignored.
     */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();
    private FeatureSyncListener listener;
    private DatagramSocket socket;

    static class SyncMessage {
        String type;
        String from;
        String to;
        String sku;
        String fid;
        String model;
        String feature;
    }

    public SyncServer(Context context, int port) {
        this.context = context;
        this.port = port;
    }

    public void setSyncListener(FeatureSyncListener listener) {
        this.listener = listener;
    }

    /**
     * Starts listening on the sync port; does nothing while running.
     */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        try {
            // The socket is created unbound because setReuseAddress only has a defined effect when
            // it is set before bind.
            DatagramSocket server = new DatagramSocket(null);
            server.setReuseAddress(true);
            server.setBroadcast(true);
            server.bind(new InetSocketAddress(port));
            socket = server;
            Thread thread = new Thread(() -> receive(server), "SyncServer-" + port);
            thread.setDaemon(true);
            thread.start();
            LogcatManager.printLogcat("sync server on %d", port);
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            // Closing makes the blocked receive throw; the loop then sees the socket closed and
            // exits without logging.
            socket.close();
            socket = null;
        }
    }

    public synchronized boolean isRunning() {
        return socket != null && !socket.isClosed();
    }

    /**
     * Offers a feature learned here to the peers.
     */
    public void sendFeature(String fid, String sku, String modelVersion) {
        SyncMessage message = new SyncMessage();
        message.type = "offer";
        message.sku = sku;
        message.fid = fid;
        message.model = modelVersion;
        send(message);
    }

    private void receive(DatagramSocket server) {
        // 65507 bytes is the largest UDP payload over IPv4, so no message is cut off; the one
        // buffer is reused for every packet.
        byte[] buffer = new byte[65507];
        while (!server.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                server.receive(packet);
                handle(JsonUtil.fromJson(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), SyncMessage.class));
            } catch (Exception e) {
                if (!server.isClosed()) {
                    LogcatManager.printLogcat(e);
                }
            }
        }
    }

    private void handle(SyncMessage message) {
        FeatureSyncListener listener = this.listener;
        // Drops this server's own messages and those addressed to another server. A message with
        // no receiver, such as an offer, is handled by every peer.
        if (message == null || listener == null || id.equals(message.from) || (message.to != null && !id.equals(message.to))) {
            return;
        }
        SyncMessage reply = new SyncMessage();
        reply.to = message.from;
        reply.sku = message.sku;
        if ("offer".equals(message.type) && listener.checkSync(message.sku, message.model)) {
            reply.type = "request";
            reply.fid = message.fid;
            requested.add(message.from + "/" + message.fid);
            send(reply);
        } else if ("request".equals(message.type)) {
            FeatureResult result = listener.loadFeatureResult(message.sku, message.fid);
            if (result != null) {
                reply.type = "feature";
                reply.fid = message.fid;
                reply.sku = result.sku;
                reply.feature = result.feature;
                send(reply);
            }
        } else if ("feature".equals(message.type) && requested.remove(message.from + "/" + message.fid)) {
            FeatureResult result = new FeatureResult();
            result.sku = message.sku;
            result.feature = message.feature;
            listener.onFeatureReceived(result);
        }
    }

    private void send(SyncMessage message) {
        DatagramSocket server = socket;
        InetAddress broadcast = broadcastAddress();
        if (server == null || broadcast == null) {
            return;
        }
        // The sender id is stamped here, so every outgoing message carries it even though callers
        // never set from.
        message.from = id;
        byte[] data = JsonUtil.toJson(message).getBytes(StandardCharsets.UTF_8);
        try {
            server.send(new DatagramPacket(data, data.length, broadcast, port));
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    }

    /**
     * @return the broadcast address of the Wi-Fi network, or null while the device has none
     */
    private InetAddress broadcastAddress() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0) {
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] address = new byte[4];
        for (int k = 0; k < 4; k++) {
            // DhcpInfo holds the first octet in the lowest byte, so shifting by k*8 yields the
            // octets in address order.
            address[k] = (byte) (broadcast >> (k * 8));
        }
        try {
            return InetAddress.getByAddress(address);
        } catch (Exception e) {
            return null;
        }
    }
}

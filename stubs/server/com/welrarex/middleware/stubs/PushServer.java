/*
 * Stand-in for the vendor's push server (http://socket.example:2929), which commands devices and
 * can't be had here: a socket.io server on loopback (netty-socketio) that takes each device's
 * login and sends it the uploadLog message, encrypted with the device serial as the protocol has it.
 */
package com.welrarex.middleware.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Records each socket.io client under the rid in its login message, and sendUploadLog sends an
 * encrypted upload request to the client registered for a serial. The login must come first, and
 * hasLogin tells a caller whether it has. The key is the serial's bytes, cut or padded to 32
 * bytes.
 */
public class PushServer {
    private final SocketIOServer server;
    private final Map<String, SocketIOClient> logins = new ConcurrentHashMap<>();

    public PushServer(int port) {
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        configuration.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(configuration);
        server.addEventListener("login", String.class, (client, data, ackRequest) -> {
            String rid = data.replaceAll(".*\"rid\"\\s*:\\s*\"([^\"]*)\".*", "$1");
            logins.put(rid, client);
        });
        server.start();
    }

    public boolean hasLogin(String serial) {
        return logins.containsKey(serial);
    }

    /**
     * Asks the device to upload the logs of a day (yyyyMMdd) under a document number.
     */
    public void sendUploadLog(String serial, String date, String documentNo) throws Exception {
        String message = "{\"type\":\"uploadLog\",\"rq\":\"" + date + "\",\"sjc\":\"" + System.currentTimeMillis()
                + "\",\"djbh\":\"" + documentNo + "\"}";
        byte[] key = Arrays.copyOf(serial.getBytes(StandardCharsets.UTF_8), 32);
        Arrays.fill(key, Math.min(serial.length(), 32), 32, (byte) 0x30);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String encrypted = Base64.getEncoder().withoutPadding().encodeToString(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        logins.get(serial).sendEvent(serial, encrypted);
    }

    public void stop() {
        server.stop();
    }
}

/*
 * Keeps one Socket.IO connection that logs in with the current rid on every connect and listens
 * for an event named after that rid. Each payload of that event is Base64 text, AES-decrypted with
 * a key built from the rid and parsed into a Message. An uploadLog message starts a
 * LogcatUploadCall with its rq and djbh values. A later connect call with a new rid moves the
 * listener from the old rid's event to the new one.
 */
package com.welrarex.middleware.socket;

import io.socket.client.Socket;
import io.socket.client.IO;
import io.socket.emitter.Emitter;

import android.util.Base64;

import com.welrarex.middleware.http.call.LogcatUploadCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.JsonUtil;

import java.net.URI;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SocketClient {

    private String rid;
    private Socket socket = null;
    private final Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogcatManager.printLogcat("SocketClient connect call");
            // Runs on every connect, including reconnects, and sends the rid stored by the latest
            // connect call.
            socket.emit("login", String.format("{\"rid\":\"%s\"}", rid));
        }
    };
    private final Emitter.Listener eventListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // args is passed on as the vararg array itself, so %s shows only its first element.
            LogcatManager.printLogcat("SocketClient event call %s", args);
            String data = null;
            if (args != null && args.length != 0) {
                data = (String) args[0];
                // decrypt returns null on any failure, and that null is what reaches
                // JsonUtil.fromJson.
                data = decrypt(data);
            }
            LogcatManager.printLogcat("SocketClient event json %s", data);
            Message message = JsonUtil.fromJson(data, Message.class);

            if (message == null) {
                return;
            }

            // Only uploadLog triggers an action; any other type is ignored.
            switch (message.type) {
                case "uploadLog":
                    new LogcatUploadCall(message.rq, message.djbh).execute();
                    break;
            }
        }
    };

    /**
     * 解密
     */
    private String decrypt(String cryptString) {
        try {
            // The key is 32 bytes: the rid's bytes first, then the constant byte below in every
            // remaining slot. An rid longer than 32 bytes makes arraycopy throw, and the catch
            // returns null.
            byte[] key = new byte[32];
            byte[] ridBytes = rid.getBytes();
            System.arraycopy(ridBytes, 0, key, 0, ridBytes.length);
            for (int i = ridBytes.length; i < key.length; i++) {
                key[i] = 0x30;
            }

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE , secretKeySpec);
            // The text is Base64-decoded with the NO_PADDING flag before AES/ECB decryption, and
            // the result is read as UTF-8.
            byte[] result = cipher.doFinal(Base64.decode(cryptString, Base64.NO_PADDING));
            return new String(result, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void connect(String rid) {
        LogcatManager.printLogcat("SocketClient connect()");
        // While connected, the call returns without changing rid or moving the listener.
        if (isConnected()) {
            return;
        }

        if (socket != null) {
            // Detaches the listener from the previous rid's event, so only the new rid's messages
            // are handled.
            socket.off(this.rid, eventListener);
        }
        this.rid = rid;

        // The socket and its general listeners are created once; later calls reuse them.
        if (socket == null) {
            socket = IO.socket(URI.create("http://socket.example:2929"));
            socket.on("connect", connectListener);
            socket.on("connecting", new SocketLogCallback("connecting"));
            socket.on("disconnect", new SocketLogCallback("disconnect"));
            socket.on("error", new SocketLogCallback("error"));
            socket.on("message", new SocketLogCallback("message"));
        }
        //订阅rid 服务器推送的uploadLog消息
        socket.on(rid, eventListener);
        socket.connect();
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }
}

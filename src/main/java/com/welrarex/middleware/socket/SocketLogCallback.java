/*
 * Socket.IO listener that logs a fixed label, given at construction, with the event's first
 * argument, or null when the event has no arguments.
 */
package com.welrarex.middleware.socket;

import io.socket.emitter.Emitter;

import com.welrarex.middleware.log.LogcatManager;

class SocketLogCallback implements Emitter.Listener {
    private final String message;

    public SocketLogCallback(String message) {
        this.message = message;
    }

    @Override
    public void call(Object... args) {
        Object obj = null;

        if (args != null && args.length > 0) {
            obj = args[0];
        }

        LogcatManager.printLogcat("SocketClient %s %s", message, obj);
    }
}

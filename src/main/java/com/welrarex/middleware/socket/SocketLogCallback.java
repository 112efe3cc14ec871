package com.welrarex.middleware.socket;

import vendor.socketio.emitter.EventEmitter;

import com.welrarex.middleware.log.LogcatManager;

class SocketLogCallback implements EventEmitter.EventListener {
    private final String message;

    public SocketLogCallback(String message) {
        this.message = message;
    }

    @Override
    public void onEvent(Object... args) {
        Object obj = null;

        if (args != null && args.length > 0) {
            obj = args[0];
        }

        LogcatManager.printLogcat("SocketClient %s %s", message, obj);
    }
}

/*
 * Stand-in for the UVC camera library's USB monitor (com.serenegiant.usb, names as the middleware
 * uses them). It finds the attached devices through UsbManager, grants and connects the ones the
 * listener asks for; a device cannot be driven here, so UVCCamera stands in for it.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class b {
    /**
     * Monitor events: attach, detach, connect, cancel, disconnect.
     */
    public interface f {
        void OSnn(UsbDevice device);

        void OSNn(UsbDevice device);

        void OSNN(UsbDevice device, g ctrlBlock, boolean createNew);

        void OSNN(UsbDevice device);

        void OSNN(UsbDevice device, g ctrlBlock);
    }

    /**
     * A connection to one device.
     */
    public static class g {
        private final UsbDevice device;

        g(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice osNN() {
            return device;
        }
    }

    private final Context context;
    private final f listener;
    private final List<g> connections = new ArrayList<>();
    private boolean registered;

    public b(Context context, f listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Registers the monitor: every attached device is reported as attached.
     */
    public void Osnn() {
        registered = true;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : new ArrayList<>(manager.getDeviceList().values())) {
            listener.OSnn(device);
        }
    }

    /**
     * Grants the device and connects it.
     */
    public void osNN(UsbDevice device) {
        if (!registered) {
            listener.OSNN(device);
            return;
        }
        g ctrlBlock = new g(device);
        connections.add(ctrlBlock);
        listener.OSNN(device, ctrlBlock, true);
    }

    /**
     * Unregisters the monitor.
     */
    public void oSNN() {
        registered = false;
    }

    /**
     * Disconnects every device.
     */
    public void OSNN() {
        for (g ctrlBlock : new ArrayList<>(connections)) {
            listener.OSNN(ctrlBlock.osNN(), ctrlBlock);
        }
        connections.clear();
    }
}

/*
 * Stand-in for the UVC camera library's USB monitor (com.serenegiant.usb). It finds the attached
 * devices through UsbManager, grants and connects the ones the listener asks for; a device cannot
 * be driven here, so UVCCamera stands in for it.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class USBMonitor {
    /**
     * Monitor events: attach, detach, connect, cancel, disconnect.
     */
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onCancel(UsbDevice device);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
    }

    /**
     * A connection to one device.
     */
    public static class UsbControlBlock {
        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final List<UsbControlBlock> connections = new ArrayList<>();
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Registers the monitor: every attached device is reported as attached.
     */
    public void register() {
        // Reports only the devices attached at this moment; the real monitor also follows later
        // attaches and detaches.
        registered = true;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : new ArrayList<>(manager.getDeviceList().values())) {
            listener.onAttach(device);
        }
    }

    /**
     * Grants the device and connects it.
     */
    public void requestPermission(UsbDevice device) {
        // Connects at once with no permission dialog; the real monitor asks the user first and
        // reports onCancel when refused.
        if (!registered) {
            listener.onCancel(device);
            return;
        }
        UsbControlBlock ctrlBlock = new UsbControlBlock(device);
        connections.add(ctrlBlock);
        listener.onConnect(device, ctrlBlock, true);
    }

    /**
     * Unregisters the monitor.
     */
    public void unregister() {
        registered = false;
    }

    /**
     * Disconnects every device.
     */
    public void destroy() {
        for (UsbControlBlock ctrlBlock : new ArrayList<>(connections)) {
            listener.onDisconnect(ctrlBlock.getDevice(), ctrlBlock);
        }
        connections.clear();
    }
}

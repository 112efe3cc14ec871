/*
 * Gathers device identifiers and helpers used for licensing and hardware lookup: the Bluetooth and
 * wlan0 MAC addresses, a trial check, a package data wipe and a USB device search. The readers
 * return null, rather than throwing, when a value is missing or cannot be read.
 */
package com.welrarex.middleware.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.net.NetworkInterface;

/**
 * 设备标识
 */
public class DeviceIdUtil {
    /**
     * What Android reports when an app may not read a MAC address.
     */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    /**
     * @return the Bluetooth MAC, or null when it cannot be read
     */
    public static String getBluetoothMac(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String mac = adapter == null ? null : adapter.getAddress();
            // Any exception, such as one caused by a missing permission, also ends in null.
            return mac == null || HIDDEN_MAC.equals(mac) ? null : mac;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the MAC of wlan0, or null when there is none
     */
    public static String getWlanMac() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null || address.length == 0) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // Each byte becomes two upper-case hex digits, and a negative byte is printed
                // unsigned, so bytes 0x0a and 0xff give "0A:FF".
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A trial edition (package name ending in ".trial") that was never activated uses the bare
     * generated serial, without the product id in front. It grants nothing.
     */
    public static boolean checkTrial(Context context, long expireTime) {
        // An expireTime of 0 is taken as never activated; any other value, or a package without
        // the suffix, gives false.
        return expireTime == 0 && context.getPackageName().endsWith(".trial");
    }

    /**
     * Clears the app's data through the device's package manager; does nothing where there is none.
     */
    public static void clearPackageData(String packageName) {
        // Without the pm binary the method returns at once instead of failing inside exec.
        if (!new File("/system/bin/pm").exists()) {
            return;
        }
        try {
            // The process is started but not waited for, so the data may still be being cleared
            // when this returns.
            Runtime.getRuntime().exec(new String[]{"/system/bin/pm", "clear", packageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the attached device with these ids, or null
     */
    public static UsbDevice findUsbDevice(Context context, int productId, int vendorId) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }
        // When several devices match both ids, whichever the device map yields first is returned.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getProductId() == productId && device.getVendorId() == vendorId) {
                return device;
            }
        }
        return null;
    }
}

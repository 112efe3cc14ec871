/*
 * Static helpers for the feature pipeline. They cover an MD5 of a file's contents, parsing a
 * feature vector from text, a stable serial from build properties, the CPU ABI, and whole-file
 * UTF-8 read and write.
 */
package com.welrarex.middleware.utils;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * 特征与文件工具
 */
public class FeatureParser {

    /**
     * @return the upper-case hex md5 of the file, or null when it cannot be read
     */
    public static String md5OfFile(File file) {
        // A directory or a missing file gives null without anything being opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks so large files are hashed without loading them whole.
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Parses comma-separated floats, with or without surrounding brackets.
     *
     * @return the vector, or null when the text is not one
     */
    public static float[] parseFeature(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            // Example: "[0.5, -1, 2e3]" loses its brackets and becomes {0.5, -1.0, 2000.0}; a
            // bracket on only one side is kept and then fails to parse.
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        if (trimmed.isEmpty()) {
            return null;
        }
        // split drops trailing empty strings, so "1,2," gives two values, while an empty middle
        // entry as in "1,,2" gives null.
        String[] parts = trimmed.split(",");
        float[] feature = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                feature[i] = Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return feature;
    }

    /**
     * A serial derived from the device's build identity, so it is the same on every run.
     */
    public static String generateSerial() {
        String identity = Build.BRAND + Build.BOARD + Build.DEVICE + Build.HARDWARE + Build.MODEL + Build.PRODUCT + Build.ID;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Keeps the first 16 of the 32 hex digits, so the serial is 16 upper-case characters.
            return toHex(digest.digest(identity.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (Exception e) {
            // The fallback gives up to 8 hex characters, so its length differs from the digest
            // form.
            return Integer.toHexString(identity.hashCode()).toUpperCase();
        }
    }

    public static String getCpuArch() {
        String[] abis = Build.SUPPORTED_ABIS;
        // The first supported ABI is the preferred one; os.arch is used only when the list is
        // missing or empty.
        return abis != null && abis.length > 0 ? abis[0] : System.getProperty("os.arch");
    }

    public static void writeFile(File file, String content) throws IOException {
        // Overwrites any existing content; a missing parent folder makes it throw.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the file's text, or null when it cannot be read
     */
    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

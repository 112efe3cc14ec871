/*
 * Static helpers for the app's files: renaming a legacy folder, making and recursively deleting
 * folders, copying a file or an Android asset to a path, and writing a bitmap as PNG. The copy
 * helpers make the destination's parent folders first, while saveBitmap does not. The boolean
 * results of mkdirs, renameTo and delete are ignored everywhere, so a failed rename or delete
 * passes silently.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具. None of these throw; a failure is printed.
 */
public class FileUtils {

    /**
     * 准备缓存路径: moves the pictures of the legacy middleware_picture folder to AI_Pic_Backup,
     * the name the database paths were rewritten to.
     */
    public static void prepareDir(File dir) {
        moveDir(dir, "middleware_picture", "AI_Pic_Backup");
    }

    /**
     * Renames parent/fromName to parent/toName when the first exists and the second does not.
     */
    public static void moveDir(File parent, String fromName, String toName) {
        if (parent == null) {
            return;
        }
        File from = new File(parent, fromName);
        File to = new File(parent, toName);
        // The check on to keeps an existing target from being overwritten or merged: when both
        // folders exist, nothing moves and the legacy folder stays where it is.
        if (from.exists() && !to.exists()) {
            from.renameTo(to);
        }
    }

    public static void makeDir(String path) {
        new File(path).mkdirs();
    }

    public static void deleteDirectory(String path) {
        // Goes through the recursive deleteFile, so this also works on a plain file path.
        deleteFile(new File(path));
    }

    public static void deleteFile(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        // listFiles gives null for a plain file, which ends the recursion. Children are removed
        // first because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void copyFile(String src, String dst) {
        try {
            File target = new File(dst);
            // getParentFile is null for a bare name such as "a.png", which then resolves against
            // the working directory.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            // REPLACE_EXISTING overwrites dst; without it Files.copy throws when dst already
            // exists.
            Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyAsset(Context context, String assetName, String dstPath) {
        File target = new File(dstPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        // try-with-resources closes the asset stream even when the copy fails.
        try (InputStream in = context.getAssets().open(assetName)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as PNG before returning.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        // FileOutputStream truncates an existing file. Unlike copyFile, the parent folder is not
        // made, so a missing folder ends in a printed exception and no file.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

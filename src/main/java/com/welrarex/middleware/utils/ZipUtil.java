/*
 * Packs files and folder trees into a zip, and extracts a zip into a folder, both through
 * java.util.zip. Zipping walks folders recursively and writes only file entries, so an empty
 * folder leaves no trace in the archive. Extracting rebuilds folders from the entries' paths. Both
 * methods pass IOException on to the caller.
 */
package com.welrarex.middleware.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtil {

    /**
     * Zips the files; a folder goes in with everything under it, below its own name.
     */
    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        // Closing the stream writes the zip's central directory, without which the archive cannot
        // be read. FileOutputStream replaces any existing zipFile.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                // Each top-level entry is named by its bare file name, so two listed files with
                // the same name collide and ZipOutputStream throws a duplicate-entry ZipException.
                add(out, file, file.getName());
            }
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Entry names always use "/"; for example, folder "pics" holding "a.png" gives
                    // the entry "pics/a.png".
                    add(out, child, name + "/" + child.getName());
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }

    /**
     * Extracts into targetDir, which is made when missing, keeping the entries' paths.
     */
    public static void unzipFile(File zip, File targetDir) throws IOException {
        targetDir.mkdirs();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry paths keep their folder parts, so "pics/a.png" is written to
                // targetDir/pics/a.png.
                File target = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // This runs for every file entry because an archive need not list a folder's entry
                // before the files in it.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}

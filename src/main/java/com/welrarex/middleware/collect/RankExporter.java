/*
 * Saves ranked CollectBean images as PNG files in a directory, then zips the directory and deletes
 * it. writeNextHit is called first and saves only the first selected entry, clearing its slot to
 * null; finish writes the remaining entries and skips the cleared slots.
 */
package com.welrarex.middleware.collect;

import net.lingala.zip4j.ZipFile;

import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RankExporter {

    private final File dir;
    private List<CollectBean> ranks = new ArrayList<>(20);

    public RankExporter(File dir) {
        this.dir = dir;
    }

    private void writeRank(final int position, final CollectBean collectBean) {
        String filename;
        if (collectBean.hit) {
            // Index 0 becomes rank1.png, or rank1_hit.png when hit is set.
            filename = String.format("rank%d_hit.png", position + 1);
        } else {
            filename = String.format("rank%d.png", position + 1);
        }
        File file = new File(dir, filename);
        FileUtils.saveBitmap(collectBean.image, file.getPath());
    }

    public void addRanks(List<CollectBean> ranks) {
        this.ranks.addAll(ranks);
    }

    public void writeNextHit() {
        for (int i = 0; i < ranks.size(); i++) {
            CollectBean fileRank = ranks.get(i);
            if (fileRank.selected) {
                writeRank(i, fileRank);
                // Null marks the entry as already written, so finish skips it.
                ranks.set(i, null);
                break;
            }
        }
    }

    public void finish() {
        try {
            for (int i = 0; i < ranks.size(); i++) {
                if (ranks.get(i) == null) {
                    continue;
                }
                writeRank(i, ranks.get(i));
            }
            // 打包成zip文件
            File[] files = dir.listFiles();
            if (files != null) {
                // The zip sits beside the directory: dir temp_abc gives temp_abc.zip, which is
                // renamed to abc.zip after its first five characters are cut.
                File zipFile = new File(dir.getPath() + ".zip");
                ZipFile zipUtils = new ZipFile(zipFile);
                zipUtils.addFiles(Arrays.asList(files));
                zipFile.renameTo(new File(zipFile.getParent(), zipFile.getName().substring("temp_".length())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block, so the image directory is deleted even when writing or zipping
        // throws.
        FileUtils.deleteFile(dir);
    }
}

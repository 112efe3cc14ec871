/*
 * Packs recognition image directories into zip files under the app's external "collect" directory
 * and uploads them one at a time to a per-device URL. collect starts writing images through
 * RankExporter, then finishes the zip on a single-thread executor and starts an upload. Each
 * successful upload deletes its file on that executor and starts the next, so uploads chain until
 * no eligible file is left. Failures are only logged and leave the file for a later pass.
 */
package com.welrarex.middleware.collect;

import android.content.Context;
import android.util.Log;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.network.ApiClient;
import com.welrarex.middleware.network.HttpCallback;
import com.welrarex.middleware.network.HttpRequestError;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Collector {

    /**
     * One worker at most, with core size 0, so the thread ends after 3 idle minutes. The queue is
     * unbounded, so tasks run in submission order and AbortPolicy rejects only after shutdown.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0, 1, 3, TimeUnit.MINUTES,
            new LinkedBlockingQueue<>(), Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());

    private File collectDir;
    private String uploadUrl;

    public Collector(Context context) {
        String deviceSerial = Middleware.getInstance().getDeviceSerial();
        uploadUrl = "https://api.vendor.example/ososapi/index.php/core/tp/rankup/" + deviceSerial;
        collectDir = context.getExternalFilesDir("collect");
        if (!collectDir.exists()) {
            collectDir.mkdir();
        }
    }

    /**
     * Starts an upload only when no task is waiting in the executor queue, so pending collect work
     * runs first. It skips temp_ names, which are still being written, deletes stray directories,
     * and posts the first regular file before breaking, so at most one upload is in flight per
     * call.
     */
    private void uploadNext() {
        if (executor.getQueue().size() == 0) {
            File[] files = collectDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length
                        && executor.getQueue().size() == 0; i++) {
                    File file = files[i];
                    if (file.getName().startsWith("temp_")) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        FileUtils.deleteFile(file);
                        continue;
                    }
                    MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("file", file.getName(),
                                    RequestBody.create(MediaType.parse("multipart/form-data"), file))
                            .build();
                    Map<String, String> tag = new HashMap<>();
                    // The path travels in the request tag so the success callback knows which file
                    // to delete.
                    tag.put("path", file.getPath());
                    ApiClient.getInstance().post(uploadUrl, requestBody,
                            uploadListener, null, tag);
                    break;
                }
            }
        }
    }

    private final HttpCallback uploadListener = new HttpCallback() {
        public void handleUploadSuccess(String response, Map tag) {
            LogcatManager.printLogcat("Collector %s", response);
            // Deletion and the next upload run on the executor, so they stay serialized with
            // collect's finish tasks.
            executor.execute(() -> {
                File file = new File((String) tag.get("path"));
                file.delete();
                Log.e("CollectorImp", file.getName() + " - " + response);
                uploadNext();
            });
        }

        @Override
        public void onFailure(String url, RequestAction action, HttpRequestError error) {
            LogcatManager.printLogcat(error != null ? error.getMessage() : null);
        }

        @Override
        public void onSuccess(Object response, RequestAction action, Map tag) {
            handleUploadSuccess((String) response, tag);
        }
    };

    public File getCollectDir() {
        return collectDir;
    }

    /**
     * writeNextHit runs on the caller's thread; the other images and the zip are written on the
     * executor. RankExporter removes "temp_".length() leading characters from the zip name, so a
     * directory named temp_X ends up as X.zip, which uploadNext picks up.
     */
    public void collect(File imageDir, List<CollectBean> ranks) {
        LogcatManager.printLogcat("collect %s", imageDir.getName());
        RankExporter collectTask = new RankExporter(imageDir);
        collectTask.addRanks(ranks);
        collectTask.writeNextHit();
        executor.execute(() -> {
            collectTask.finish();
            uploadNext();
        });
    }

}

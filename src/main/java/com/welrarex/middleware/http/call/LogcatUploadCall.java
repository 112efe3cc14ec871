/*
 * Zips the log files in the app's AI_log folder and uploads the zip as a multipart form to a path
 * keyed by documentNo. Passing a date keeps only the files whose names contain it. The file list
 * is fixed in the constructor. execute waits for a valid token, builds date.zip beside the logs
 * and posts it. onResponse and onError both delete that zip afterwards.
 */
package com.welrarex.middleware.http.call;

import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.core.MiddlewareCore;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.ZipUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class LogcatUploadCall extends HttpCall<OsBaseResult, Object> {

    private final File logDir;
    /**
     * CopyOnWriteArrayList lets execute remove entries while looping over the list, because its
     * iterator walks a snapshot.
     */
    private final List<File> logFiles;
    private final String date, documentNo;
    private File logFile;

    public LogcatUploadCall(String date, String documentNo) {
        this.date = date;
        this.documentNo = documentNo;
        MiddlewareCore core = (MiddlewareCore) Middleware.getInstance();
        logDir = core.getContext().getExternalFilesDir("AI_log");

        File[] files = logDir.listFiles();
        logFiles = new CopyOnWriteArrayList<>();
        if (files != null) {
            // An empty date selects every file; otherwise a file matches when its name contains
            // date anywhere.
            if (TextUtils.isEmpty(date)) {
                logFiles.addAll(Arrays.asList(files));
            } else {
                for (File file : files) {
                    if (file.getName().contains(date)) {
                        logFiles.add(file);
                    }
                }
            }
        }
    }

    @Override
    public void execute() {
        if (checkToken()) {
            // Leave out a zip left over from an earlier upload
            for (File selectFile : logFiles) {
                // With date "x" this drops x.zip from the list; when date is empty, the name
                // compared is ".zip".
                if (TextUtils.equals(date + ".zip", selectFile.getName())) {
                    logFiles.remove(selectFile);
                }
            }
            LogcatManager.printLogcat("logcat file size %d", logFiles.size());
            logFile = new File(logDir, date + ".zip");

            try {
                // With nothing to zip, no new archive is made, and the form below may carry an
                // empty file part instead.
                if (!logFiles.isEmpty()) {
                    ZipUtil.zipFiles(logFiles, logFile);
                }

                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                if (logFile.exists()) {
                    builder.addFormDataPart("file", logFile.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), logFile));
                } else {
                    builder.addFormDataPart("file", "");
                }
                LogcatManager.printLogcat("upload logcat");
                final String url = String.format("https://api.vendor.example/ososapi/index.php/api/lgtk/up/%s?token=%s", documentNo, getToken());
                post(url, builder.build());
            } catch (Exception e) {
                LogcatManager.printLogcat(e);
                if (logFile.exists()) {
                    logFile.delete();
                }
            }
        }
    }

    @Override
    public void onResponse(OsBaseResult osBaseResult) {
        LogcatManager.printLogcat("LogcatHttCall %s", osBaseResult.msg);
        logFile.delete();
    }

    @Override
    public void onError(CallError callError) {
        LogcatManager.printLogcat("LogcatHttCall %s", callError.name());
        // logFile is still null when the token fetch fails before execute ever got past
        // checkToken.
        if (logFile != null) {
            logFile.delete();
        }
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}

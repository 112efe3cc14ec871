/*
 * Keeps track of which model folder the engine loads and of the model version stored features are
 * stamped with, and fetches newer models. Each folder's osnn.model is read as a properties file
 * whose "version" key gives its version and whose "always_learn" key sets always-learn mode. Call
 * order: loadModel picks modelPath, checkAndUpdate records it as in use, and finishLoad drops a
 * download that is no newer. downloadModel asks the server, starts a file download into the
 * incoming folder, and modelFileCallback moves a whole arrival into the download folder; every
 * outcome reaches the registered callback through finishDownload.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.text.TextUtils;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.network.ApiClient;
import com.welrarex.middleware.utils.FeatureParser;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 模型管理: the model the engine loads. The bundled model lies in the asset folder named by
 * BuildConfig.engine and is copied to files/model/bundled; a downloaded one arrives in
 * files/model/incoming and is moved to files/model/download once whole. MODEL_LATEST_VERSION
 * holds the version of the model in use, which every stored feature is stamped with, and
 * MODEL_PATH its folder.
 */
public class ModelManager {
    static final String MODEL_FILE = "osnn.model";
    /**
     * A lazily created singleton; getInstance is synchronized so only one is ever made.
     */
    private static ModelManager instance;

    private Context context;
    private String modelPath;
    private boolean alwaysLearn;
    private ModelInfo modelInfo;
    private ModelDownloadCallback downloadCallback;
    private boolean downloading;

    public static synchronized ModelManager getInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }

    /**
     * @return the vector length of the loaded model
     */
    public static int getFeatureDim() {
        return FeatureExtractor.getDimensions();
    }

    /**
     * @return the version of the model in use, -1 before any
     */
    public int getVersion() {
        // Stays -1 until checkAndUpdate or a finished download stores a version.
        return AppConfig.getInt("MODEL_LATEST_VERSION", -1);
    }

    private Context context() {
        // Falls back to the middleware's context when loadModel or downloadModel has not stored
        // one yet.
        return context != null ? context : Middleware.getInstance().getContext();
    }

    private File bundledDir() {
        return new File(context().getFilesDir(), "model/bundled");
    }

    private File downloadDir() {
        return new File(context().getFilesDir(), "model/download");
    }

    private File incomingDir() {
        return new File(context().getFilesDir(), "model/incoming");
    }

    private static Properties read(InputStream in) {
        Properties properties = new Properties();
        try (InputStream stream = in) {
            properties.load(stream);
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
        return properties;
    }

    private static int versionOf(Properties properties) {
        try {
            // A missing or non-numeric version counts as -1.
            return Integer.parseInt(properties.getProperty("version", "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int versionOf(File dir) {
        File file = new File(dir, MODEL_FILE);
        try {
            // A folder without the model file, or one that cannot be read, has version -1.
            return file.isFile() ? versionOf(read(new FileInputStream(file))) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private int bundledVersion() {
        try {
            return versionOf(read(context().getAssets().open(BuildConfig.engine.name() + "/" + MODEL_FILE)));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @return whether a model newer than the one in use is at hand, bundled or downloaded
     */
    public boolean hasNewModelVersion() {
        int current = getVersion();
        // False while no version is in use. With version 3 in use, bundled 3 and download 5, it
        // returns true.
        return current != -1 && Math.max(bundledVersion(), versionOf(downloadDir())) > current;
    }

    /**
     * Copies the bundled model when its copy differs, then picks the folder to load: the newest
     * model with useNew (or when none is in use yet), else the one in use.
     */
    public void loadModel(Context context, boolean useNew) {
        this.context = context;
        File bundled = bundledDir();
        // The bundled folder is refreshed only when the copied file's MD5 differs from the one
        // built in; a copy failure is logged and the older copy stays.
        if (!TextUtils.equals(FeatureParser.md5OfFile(new File(bundled, MODEL_FILE)), BuildConfig.assetsModelMd5)) {
            try {
                for (String name : context.getAssets().list(BuildConfig.engine.name())) {
                    FileUtils.copyAsset(context, BuildConfig.engine.name() + "/" + name, new File(bundled, name).getPath());
                }
            } catch (Exception e) {
                LogcatManager.printLogcat(e);
            }
        }
        String current = AppConfig.getString("MODEL_PATH", "");
        // The newest model is chosen when asked for, when none is recorded, or when the recorded
        // folder has no readable version.
        if (useNew || TextUtils.isEmpty(current) || versionOf(new File(current)) == -1) {
            File download = downloadDir();
            // Ties go to the bundled copy: download 4 against bundled 4 picks bundled.
            modelPath = (versionOf(download) > versionOf(bundled) ? download : bundled).getPath();
        } else {
            modelPath = current;
        }
        // A missing key or unreadable file leaves always-learn off.
        alwaysLearn = Boolean.parseBoolean(readModel().getProperty("always_learn", "false").trim());
    }

    private Properties readModel() {
        try {
            return read(new FileInputStream(new File(modelPath, MODEL_FILE)));
        } catch (Exception e) {
            return new Properties();
        }
    }

    public String getModelPath() {
        return modelPath;
    }

    /**
     * Records the loaded model as the one in use.
     *
     * @return whether it differs from the model the stored features were computed with
     */
    public boolean checkAndUpdate(boolean useNew) {
        int previous = getVersion();
        int loaded = versionOf(readModel());
        AppConfig.setLong("MODEL_LATEST_VERSION", loaded);
        AppConfig.setString("MODEL_PATH", modelPath);
        LogcatManager.printLogcat("model %d -> %d (useNew %s)", previous, loaded, useNew);
        // True only on a real change: -1 to 4 gives false, 3 to 4 gives true.
        return previous != -1 && previous != loaded;
    }

    /**
     * After a successful load, drops a downloaded model that is no newer than the one in use.
     */
    public void finishLoad() {
        File download = downloadDir();
        // A missing download folder reads as -1 and is therefore always passed to deleteFile.
        if (!download.getPath().equals(modelPath) && versionOf(download) <= getVersion()) {
            FileUtils.deleteFile(download);
        }
    }

    /**
     * 常驻学习: the model in use asks to collect every confirmed recognition.
     */
    public boolean isAlwaysLearn() {
        return alwaysLearn;
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    public void setDownloadCallback(ModelDownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    /**
     * Asks the server for the latest model and downloads it.
     *
     * @return false while a download is running
     */
    public synchronized boolean downloadModel(Context context) {
        // The flag is cleared only in finishDownload, so a second request is refused until the
        // first one ends.
        if (downloading) {
            return false;
        }
        this.context = context;
        downloading = true;
        new ModelInfoHttpCall().execute();
        return true;
    }

    private void finishDownload(boolean success, String path, int code) {
        synchronized (this) {
            downloading = false;
        }
        if (downloadCallback != null) {
            downloadCallback.onDownloaded(success, path, code);
        }
    }

    private void notifyProgress(long done, long max) {
        Middleware middleware = Middleware.getInstance();
        // Skipped when the size is unknown; done is capped at max, so 120 of 100 is shown as 100
        // of 100.
        if (middleware instanceof MiddlewareCore && max > 0) {
            ((MiddlewareCore) middleware).notifyModelProgress((int) Math.min(done, max), (int) max);
        }
    }

    private final DownloadManager.DownloadCallback modelFileCallback = new DownloadManager.DownloadCallback() {
        @Override
        public void onDownloadFile(boolean isSuccess, String filePath, String tag) {
            // Other downloads share this manager and are ignored by tag.
            if (!"model".equals(tag)) {
                return;
            }
            File dir = new File(filePath).getParentFile();
            // Only a model that arrived whole takes the place of the downloaded one.
            boolean whole = isSuccess && versionOf(dir) == modelInfo.version;
            File download = downloadDir();
            if (whole) {
                // The old download is deleted first so the rename into its place can succeed.
                FileUtils.deleteFile(download);
            }
            if (whole && dir.renameTo(download)) {
                notifyProgress(modelInfo.size, modelInfo.size);
                modelPath = download.getPath();
                // The new version is recorded as in use as soon as the move succeeds.
                AppConfig.setLong("MODEL_LATEST_VERSION", modelInfo.version);
                AppConfig.setString("MODEL_PATH", modelPath);
                finishDownload(true, modelPath, 0);
            } else {
                // A partial, mismatched or unmovable arrival is discarded and reported as code 2.
                FileUtils.deleteFile(dir);
                finishDownload(false, null, 2);
            }
        }

        @Override
        public void onEstimatedTimeChange(String tag, long estimatedTime) {
            if ("model".equals(tag)) {
                // Progress is measured by the size the incoming file has reached so far.
                notifyProgress(new File(incomingDir(), MODEL_FILE).length(), modelInfo.size);
            }
        }

        @Override
        public void onDownloadCancel(String tag) {
            if ("model".equals(tag)) {
                finishDownload(false, null, 3);
            }
        }
    };

    /**
     * Asks for the latest model: its version, address and size.
     */
    private class ModelInfoHttpCall extends HttpCall<ModelInfo, Object> {
        @Override
        public void execute() {
            if (checkToken()) {
                ApiClient.getInstance().get(String.format("https://api.vendor.example/ososapi/index.php/api/sb_app/model?token=%s", getToken()),
                        httpRequestCallback, null);
            }
        }

        @Override
        public void onResponse(ModelInfo info) {
            // A version no newer than the one in use, or an empty address, ends with code 1 and no
            // download.
            if (info.version <= getVersion() || TextUtils.isEmpty(info.url)) {
                finishDownload(false, null, 1);
                return;
            }
            modelInfo = info;
            File dir = incomingDir();
            // The incoming folder is emptied so that nothing left from an earlier attempt is
            // mistaken for the new model.
            FileUtils.deleteFile(dir);
            FileUtils.makeDir(dir.getPath());
            // Removing before adding keeps the callback from being registered twice across
            // downloads.
            DownloadManager.getInstance().removeDownloadCallback(modelFileCallback);
            DownloadManager.getInstance().addDownloadCallback(modelFileCallback);
            DownloadManager.getInstance().downloadFile(info.url, new File(dir, MODEL_FILE).getPath(), "model");
        }

        @Override
        public void onError(CallError callError) {
            // A network error maps to 4, a token error to 12 and any other error to 5.
            finishDownload(false, null, callError == CallError.Network ? 4 : callError == CallError.Token ? 12 : 5);
        }

        @Override
        public Class<ModelInfo> getClassT() {
            return ModelInfo.class;
        }
    }

    /**
     * The latest model on the server.
     */
    public static class ModelInfo extends OsBaseResult {
        public int version;
        public String url;
        public long size;
    }

    public interface ModelDownloadCallback {
        /**
         * @param code 0 ok, 1 nothing newer, 2 download failed, 3 cancelled, 4 network, 5 refused, 12 no token
         */
        void onDownloaded(boolean success, String path, int code);
    }
}

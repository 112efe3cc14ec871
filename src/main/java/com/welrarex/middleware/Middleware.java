/*
 * Defines the app-facing middleware API as an abstract class whose single instance is held in a
 * static field. The initialize overloads fill in defaults and funnel into
 * initialize(MiddlewareConfig). That method builds a MiddlewareCore on the first call and
 * afterwards only adds the new callback to the existing instance. getInstance and isReady read the
 * field, and release clears it. Most operations are abstract. The concrete ones supply default
 * arguments, resolve the current USB camera through CameraManager, and build and validate a
 * MiddlewareConfig through ConfigBuilder.
 */
package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.AutoCamera;
import com.welrarex.middleware.camera.BaseCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.UsbCamera;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.core.MiddlewareCore;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>中台公开类</b>
 * <p>该类提供Android应用和中台之间的通信接口，使用者可以声明对象实例并初始化中台操作</p>
 *
 * <p>成员内部类:
 * <ul>
 * <li><b>{@link ConfigBuilder}</b> 中台初始化配置构造器
 * <li><b>{@link MiddlewareConfig}</b> 中台初始化配置
 * </ul>
 * </p>
 */
public abstract class Middleware {

    /**
     * Shared instance: set by the first initialize call, cleared by release, and read directly by
     * getInstance and isReady.
     */
    private static Middleware middleware;

    /**
     * 初始化单例
     *
     * @param vid 供应商iD
     */
    public static Middleware initialize(Context context, String vid) {
        // Delegates with no callback; each shorter overload adds one default and calls the next.
        return initialize(context, vid, null);
    }

    public static Middleware initialize(Context context, String vid, MiddlewareEventCallback callback) {
        // 40064 is also the port that build falls back to when a port is out of range.
        return initialize(context, vid, 40064, callback);
    }

    public static Middleware initialize(Context context, String vid, int port, MiddlewareEventCallback callback) {
        // A null path is replaced in build by the app's external files directory.
        return initialize(context, vid, null, port, callback);
    }

    public static Middleware initialize(Context context, String vid, String path, int port, MiddlewareEventCallback callback) {
        // Uses the build-time product id and opens the camera by default.
        return initialize(context, vid, path, BuildConfig.pid, port, true, callback);
    }

    public static Middleware initialize(Context context, String vid, String path, String pid, int port, boolean openCamera, MiddlewareEventCallback callback) {
        return initialize(new ConfigBuilder().setContext(context).setVid(vid).setPath(path).setPid(pid).setSyncPort(port).setOpenCamera(openCamera).setCallback(callback).build());
    }

    /**
     * Only the first call uses the config's settings. Later calls ignore everything but its
     * callback, which is added to the existing instance. A different vid, path or port therefore
     * takes effect only after release.
     */
    public static Middleware initialize(MiddlewareConfig config) {
        if (middleware == null) {
            middleware = new MiddlewareCore(config);
        } else {
            middleware.addMiddlewareEventCallback(config.callback);
        }
        return middleware;
    }

    /**
     * 获取中台(单例)对象
     * <p>注意: 若获取时中台未初始化，则返回{@code null}</p>
     *
     * @return 中台接口对象
     */
    public static Middleware getInstance() {
        // Null before the first initialize and after release.
        return middleware;
    }

    /**
     * False when no instance exists; otherwise the answer of the implementation's ready().
     */
    public static boolean isReady() {
        return middleware != null && middleware.ready();
    }

    /**
     * Returns the device of a UsbCamera unless both productId and vendorId are -1; any other
     * camera type gives null.
     */
    private UsbDevice getCamera(BaseCamera baseCamera) {
        if (baseCamera instanceof UsbCamera) {
            int pid = ((UsbCamera) baseCamera).productId;
            int vid = ((UsbCamera) baseCamera).vendorId;
            return pid == -1 && vid == -1 ? null : ((UsbCamera) baseCamera).getDevice();
        }
        return null;
    }

    public abstract Context getContext();

    /**
     * 激活设备
     *
     * @param code 激活码
     */
    public void activationDevice(String code) {
        // Activates with empty strings, not null, for name, contact and phone number.
        activationDevice(code, "", "", "");
    }

    /**
     * 激活设备
     */
    public abstract void activationDevice(String code, String name, String contact, String phoneNumber);

    /**
     * 注册中台更新监听回调
     */
    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback callback);

    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback callback);

    public abstract String getDeviceSerial();

    public abstract void setCameraBrightness(int percent);

    public abstract int getCameraBrightness();

    public abstract void zoomCamera();

    public abstract void shrinkCamera();

    public abstract int getCameraMaxZoom();

    public abstract Size getPreviewSize();

    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule rule);

    public abstract boolean setCameraDevice(UsbDevice device);

    public abstract void getDeviceExpireTime();

    /**
     * Backs the static isReady check.
     */
    protected abstract boolean ready();

    /**
     * Uses RecognizeConfig.DEFAULT; recognizeBitmap and recognizeFile follow the same pattern.
     */
    public String[] recognize() {
        return recognize(RecognizeConfig.DEFAULT);
    }

    /**
     * 捕获图片并识别结果
     */
    public abstract String[] recognize(RecognizeConfig config);

    public String[] recognizeBitmap(Bitmap bitmap) {
        return recognizeBitmap(bitmap, RecognizeConfig.DEFAULT);
    }

    public abstract String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config);

    /**
     * 给置顶的图片文件预测，并返回图像上的预测结果
     *
     * @param path 图片文件路径
     */
    public String[] recognizeFile(String path) {
        return recognizeFile(path, RecognizeConfig.DEFAULT);
    }

    /**
     * @param path   图片文件路径
     * @param config  识别配置选项
     */
    public abstract String[] recognizeFile(String path, RecognizeConfig config);

    public abstract String[] getResults();

    public abstract boolean saveRecognizedPicture(String path);

    public void update(String sku) {
        // Passes null as name.
        update(sku, null);
    }

    public abstract void update(String sku, String name);

    /**
     * 获取支持识别的SKU
     */
    public abstract Set<String> getSkuList();

    /**
     * @param file  商品图片文件
     */
    public abstract boolean learnPicture(String sku, File file, boolean isDistinct);

    /**
     * @param bitmap 商品图形
     */
    public abstract boolean learnBitmap(String sku, Bitmap bitmap, boolean isDistinct);

    public abstract void batchLearn();

    /**
     * 预学习
     */
    public abstract void preLearn(List<Product> products);

    public abstract void batchLearnByPicture();

    public abstract void delete(String sku);

    /**
     * 修改SKU的字段
     */
    public abstract boolean reviseSku(String sku, String newSku);

    public abstract boolean setCorpArea(CropArea captureArea);

    public abstract CropArea getCorpArea();

    /**
     * 获取中台版本信息
     */
    public abstract MiddlewareInfo getMiddlewareInfo();

    public abstract boolean revoke(String sku);

    public abstract void complete();

    public abstract String getModelVersion();

    public abstract Bitmap snapshot();

    public abstract Map<String, Boolean> getDistinctMap();

    public abstract boolean snapshot(Bitmap bitmap);

    /**
     * 设置相机图像预览显示
     *
     * @param surface 需要显示的画面
     * @return 是否预览回显成功
     */
    public abstract boolean setPreviewDisplay(Surface surface);

    /**
     * 去除相机图像预览显示
     *
     * @param surface 需要显示的画面
     */
    public abstract void removePreviewDisplay(Surface surface);

    public abstract boolean isCameraOpen();

    public abstract void clearFeature();

    protected abstract boolean reloadFeature();

    public abstract File packFile();

    public abstract int unpack(File file);

    public abstract boolean packFeature(File file);

    public abstract int unpackFeature(File file, boolean isAppend);

    public abstract boolean downloadNewModel();

    /**
     * @return 是否有新版模型
     */
    public abstract boolean hasNewModel();

    public abstract void upgradeModel();

    public abstract Bitmap getAgentQRCode();

    public abstract Bitmap getUserQRCode();

    /**
     * Takes the current camera from CameraManager and, for an AutoCamera, looks through to its
     * delegate before extracting the UsbDevice. It returns null when no camera is set or the
     * camera is not a UsbCamera with a known id.
     */
    public UsbDevice getCamera() {
        final BaseCamera camera = CameraManager.getInstance().getCamera();
        if (camera == null) {
            return null;
        }
        if (camera instanceof AutoCamera) {
            return getCamera(((AutoCamera) camera).getDelegate());
        }
        return getCamera(camera);
    }

    public abstract void unbind();

    public abstract StoreInfo getStoreInfo();

    public abstract void startServer(boolean auto);

    public abstract void stopServer();

    public abstract boolean isServerStartup();

    public abstract List<FeatureInfo> getSkuFeature(String sku);

    public abstract void deleteFeature(FeatureInfo info);

    public abstract List<String> getFastLearnList();

    public abstract void deleteFastLearn(String sku);

    public abstract void configureModel(boolean useNew);

    public abstract int setStoreInfo(String storeName, String contactPerson, String contactTel);

    /**
     * build supplies defaults only for pid, path and port; rule stays null and cameraApi,
     * cameraVid and cameraPid stay 0 unless set.
     */
    public static class MiddlewareConfig {
        public Context context;
        public String vid;
        public String pid;
        public String path;
        public int port;
        public MiddlewareEventCallback callback;
        public boolean openCamera;
        public CameraManager.SelectionRule rule;
        public int cameraApi;
        public int cameraVid;
        public int cameraPid;

        /**
         * Protected, so code outside this package and its subclasses gets a config through
         * ConfigBuilder.
         */
        protected MiddlewareConfig() {}
    }

    public static class ConfigBuilder {

        /**
         * The builder returns this same instance from build, so setters called afterwards still
         * change the config already handed out.
         */
        private final MiddlewareConfig config;

        public ConfigBuilder() {
            this.config = new MiddlewareConfig();
        }

        public ConfigBuilder setContext(Context context) {
            config.context = context;
            return this;
        }

        public ConfigBuilder setVid(String vid) {
            config.vid = vid;
            return this;
        }

        public ConfigBuilder setPid(String pid) {
            config.pid = pid;
            return this;
        }

        public ConfigBuilder setPath(String path) {
            config.path = path;
            return this;
        }

        public ConfigBuilder setOpenCamera(boolean openCamera) {
            config.openCamera = openCamera;
            return this;
        }

        public ConfigBuilder setCallback(MiddlewareEventCallback callback) {
            config.callback = callback;
            return this;
        }

        public ConfigBuilder setSyncPort(int port) {
            config.port = port;
            return this;
        }

        public ConfigBuilder setCameraApi(int api) {
            config.cameraApi = api;
            return this;
        }

        public ConfigBuilder setCameraSelectionRule(CameraManager.SelectionRule rule) {
            config.rule = rule;
            return this;
        }

        public ConfigBuilder setCameraVid(int vid) {
            config.cameraVid = vid;
            return this;
        }

        public ConfigBuilder setCameraPid(int pid) {
            config.cameraPid = pid;
            return this;
        }

        /**
         * A context and a non-empty vid are required, and both failures throw
         * NullPointerException, even for an empty vid. An empty pid then becomes BuildConfig.pid
         * and a null path becomes the app's external files directory. A port outside 1 to 65535
         * becomes 40064, so setSyncPort(0) and setSyncPort(70000) both end as 40064.
         */
        public MiddlewareConfig build() {
            if (config.context == null) {
                throw new NullPointerException("context is null");
            }
            if (TextUtils.isEmpty(config.vid)) {
                throw new NullPointerException("vid is null");
            }
            if (TextUtils.isEmpty(config.pid)) {
                config.pid = BuildConfig.pid;
            }
            if (config.path == null) {
                config.path = config.context.getExternalFilesDir(null).toString();
            }
            if (config.port < 1 || config.port > 65535) {
                config.port = 40064;
            }
            return config;
        }
    }

    /**
     * Reads the PROBATION flag from AppConfig, false when unset; final, so implementations cannot
     * change this check.
     */
    public final boolean isProbation() {
        return AppConfig.getBoolean("PROBATION", false);
    }

    /**
     * 释放中台
     */
    public void release() {
        // Only drops the static reference, so the next initialize call builds a new
        // MiddlewareCore.
        middleware = null;
    }

}

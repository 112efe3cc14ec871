/*
 * Acts as the concrete middleware: it works out a device serial, prepares config, logging,
 * storage, the database and an optional camera, and then builds the activation and sync managers
 * that drive the rest. An activation result leads to startInit, which creates the
 * FeatureExtractor. loadFeatures then loads the model and features on a core thread and ends in
 * notifyInit. notifyInit passes the code to every registered callback and, on success, starts the
 * periodic record task, the socket connection and the activation timer. Recognition methods
 * extract a vector, search the CountThresholds instance, keep the last SKUs and arm featureReady,
 * which update() uses once to record statistics and decide on learning. Most public operations
 * first require ready(), meaning an engine exists and features are loaded. The engine reference is
 * cleared on expiry, load failure, unbind and release.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.gson.reflect.TypeToken;
import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.ParamRunnable;
import com.welrarex.middleware.network.ApiClient;
import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.callback.CameraCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.BaseCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.collect.RecordTask;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.http.call.StoreInfoHttpCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.socket.SocketClient;
import com.welrarex.middleware.sync.FeatureSyncListener;
import com.welrarex.middleware.sync.SyncServer;
import com.welrarex.middleware.utils.DeviceIdUtil;
import com.welrarex.middleware.utils.FeatureParser;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.QrCodeUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.ZipUtil;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.FeatureResult;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 中台口
 */
public final class MiddlewareCore extends Middleware implements CameraCallback, StoreInfoHttpCall.StoreInfoCallback {

    /**
     * 管理Sku 特征值
     */
    private final CountThresholds learnManager = new CountThresholds();
    /**
     * app上下文
     */
    private final Context appContext;
    /**
     * 设备序列号
     */
    private final String deviceSerial;
    /**
     * 中台事件回调队列
     */
    private final Set<MiddlewareEventCallback> callbacks = new CopyOnWriteArraySet<>();
    /**
     * 特征提取计算单元
     */
    private FeatureExtractor recognitionEngine;
    /**
     * 定时任务 (记录识别数量)
     */
    private ScheduledFuture<?> scheduledTask = null;
    /**
     * 激活业务
     */
    private final ActivationManager activationManager;
    /**
     * 同步业务
     */
    private final SyncServer syncServer;
    /**
     * 激活回调
     */
    private final ActivationManager.ActivationCallback activationCallback;
    /**
     * 识别到的商品sku
     */
    private final ArrayList<String> recognizedSkus = new ArrayList<>();
    /**
     * 特征值是否可用
     */
    private final AtomicBoolean featureReady = new AtomicBoolean(false);
    /**
     * 随机数
     */
    private final Random random = new Random();
    /**
     * 同步回调
     */
    private final FeatureSyncListener syncCallback;
    /**
     * socket的链接业务
     */
    private final SocketClient socketClient = new SocketClient();

    /**
     * The two listeners are built before anything else because activationManager and syncServer
     * receive them at the end of the constructor. The activation callback reads the deviceSerial
     * field. That is safe only because activation results arrive after this constructor has
     * finished assigning it.
     */
    public MiddlewareCore(MiddlewareConfig config) {
        //定义激活回调
        activationCallback = new ActivationManager.ActivationCallback() {
            // Maps activation error codes onto init results. Code 0 is a fresh success. Codes 2 to
            // 4 fall back to the locally stored expire time. Any other code is passed straight to
            // notifyInit.
            @Override
            public void onActivationResult(int err_code) {
                LogcatManager.printLogcat("%s err_code = %d", "Middleware", err_code);
                switch (err_code) {
                    case 0: { //激活成功
                        //记录蓝牙mac地址
                        String bluetoothMac = DeviceIdUtil.getBluetoothMac(appContext);
                        //记录无线网卡mac地址
                        String wlanMac = DeviceIdUtil.getWlanMac();
                        // Stores the MAC addresses next to the serial. On a later start, the
                        // constructor compares these values to decide whether to keep the stored
                        // serial when a newly generated one differs.
                        AppConfig.setString("BLUETOOTH_MAC", bluetoothMac);
                        AppConfig.setString("WLAN0_MAC", wlanMac);
                        AppConfig.setString("ACTIVATION_SERIAL", deviceSerial);
                        startInit();
                    }
                    break;
                    case 2:
                    case 3:
                    case 4: {
                        //获取最后设备过期时间
                        long lastExpire = FeatureExtractor.getExpireTime();
                        if (lastExpire == 0) {//从未激活过
                            notifyInit(err_code);
                        } else {//检测是否已过期
                            // A known expire time that has already passed reports code 1 in place
                            // of the original 2, 3 or 4. For example, err_code 3 with a future
                            // expire time still goes on to startInit, so the device keeps working
                            // offline until that time.
                            if (System.currentTimeMillis() > lastExpire) {//过期
                                notifyInit(1);
                                return;
                            }
                            startInit();
                        }
                    }
                    break;
                    default:
                        notifyInit(err_code);
                        break;
                }
            }

            // On success, only the engine reference is dropped. This makes ready() false, so
            // recognition and most management calls stop. Every listener hears the result either
            // way.
            @Override
            public void onUnbindResult(boolean success, int err) {
                if (success) {
                    recognitionEngine = null;
                }
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onUnbindDevice(success, err);
                }
            }
        };
        //同步监听
        syncCallback = new FeatureSyncListener() {
            /**
             * 校验条件
             * @param model String 同步的模型
             * @return boolean
             */
            @Override
            public boolean checkSync(String sku,String model) {
                //判断模型是否一致
                if(!TextUtils.equals(getModelVersion(), model)){
                    // Rejects a feature when the sender's model version string differs from the
                    // local one from getModelVersion. Features from another model would not be
                    // comparable with the loaded vectors.
                    LogcatManager.printLogcat("同步失败,模型不一致");
                    return false;
                }
                //判断特征值还能否加数据
                if(!learnManager.canAdd(sku)){
                    LogcatManager.printLogcat("同步失败,%s特征值已满",sku);
                    return false;
                }
                return true;
            }
            @Override
            public void onFeatureReceived(FeatureResult featureResult) {
                // The payload is a comma-separated float list. If a token is not a number,
                // Float.parseFloat throws NumberFormatException out of this listener.
                String[] split = featureResult.feature.split(",");
                LogcatManager.printLogcat("添加%s特征值 %d", featureResult.sku, split.length);
                // Only vectors whose length equals the model's feature dimension are stored. Any
                // other length is logged with its count and dropped without error.
                if (split.length == ModelManager.getFeatureDim()) {
                    float[] features = new float[split.length];
                    for (int i = 0; i < split.length; i++) {
                        features[i] = Float.parseFloat(split[i]);
                    }
                    // The row is saved with an empty picture path and score 0. The returned row id
                    // becomes the in-memory feature id, so later deletes by id can reach both
                    // copies.
                    long newId = FeatureDatabase.getInstance().insertFeatureAndPic(featureResult.sku, "", featureResult.feature, 0);
                    learnManager.addFeature(new Feature(featureResult.sku, features, String.valueOf(newId)), false, 1);
                }
            }

            // Looks up the stored text of a feature by its id so the sync server can send it. It
            // returns null when no row holds that id.
            @Override
            public FeatureResult loadFeatureResult(String sku, String fid) {
                //根据特征ID 获取数据库的特征值
                String feature = FeatureDatabase.getInstance().getFeatureText(fid);
                if(feature == null){
                    LogcatManager.printLogcat("get Feature null");
                    return null;
                }else{
                    LogcatManager.printLogcat("发送特征值");
                }
                FeatureResult featureResult = new FeatureResult();
                featureResult.feature = feature;
                featureResult.sku = sku;
                return featureResult;
            }
        };
        //获取上下文
        Context context = config.context;
        this.appContext = context;
        //初始化日志管理器
        LogcatManager.getInstance().init(context);
        LogcatManager.printLogcat("====== Middleware =======");
        //初始化配置加载
        AppConfig.init(context, config.path);
        //是否是试用版
        boolean isTrialEdition = DeviceIdUtil.checkTrial(context, FeatureExtractor.getExpireTime());
        // A trial device uses the generated serial on its own. Otherwise config.pid is prefixed to
        // it, so the same hardware gives different serials in trial and non-trial modes.
        String deviceSerial = isTrialEdition ? FeatureParser.generateSerial() : config.pid + FeatureParser.generateSerial();
        // The generated serial is the default, so on a first run with nothing stored the two
        // values are equal and the mismatch branch is skipped.
        String storeSerial = AppConfig.getString("ACTIVATION_SERIAL", deviceSerial);
        //判断生成的sn和存储的sn不一致
        if (!deviceSerial.equals(storeSerial)) {
            //记录蓝牙mac地址
            String bluetoothMac = DeviceIdUtil.getBluetoothMac(config.context);
            //记录无线网卡mac地址
            String wlanMac = DeviceIdUtil.getWlanMac();
            // When the serials differ, the stored one is kept if the Bluetooth MAC matches the
            // stored one, else if the WLAN MAC matches, else if neither MAC can be read. For
            // example, generated "A", stored "B" and a matching Bluetooth MAC give "B". If no
            // condition holds, the generated serial is kept.
            LogcatManager.printLogcat("sn不一致 %s %s", bluetoothMac, wlanMac);
            //mac地址与记录一致时沿用已存储的sn
            if (bluetoothMac != null && TextUtils.equals(bluetoothMac, AppConfig.getString("BLUETOOTH_MAC"))) {
                //条件1成立
                LogcatManager.printLogcat("条件1符合");
                deviceSerial = AppConfig.getString("ACTIVATION_SERIAL");
            } else if (wlanMac != null && TextUtils.equals(wlanMac, AppConfig.getString("WLAN0_MAC"))) {
                //条件2成立
                LogcatManager.printLogcat("条件2符合");
                deviceSerial = AppConfig.getString("ACTIVATION_SERIAL");
            } else if (bluetoothMac == null && wlanMac == null) {
                //拿不到mac地址
                LogcatManager.printLogcat("条件3符合");
                deviceSerial = AppConfig.getString("ACTIVATION_SERIAL");
            }
            //序列号长度不小于26时清除应用数据
            if(deviceSerial.length() >= 26){
                // This length check runs only inside the mismatch branch, on whichever serial was
                // chosen above. A serial of 26 or more characters clears this package's data.
                DeviceIdUtil.clearPackageData(config.context.getPackageName());
            }
        }
        // The final value is assigned once here. notifyInit, loadFeatures, the QR codes and
        // getMiddlewareInfo all read it.
        this.deviceSerial = deviceSerial;
        LogcatManager.printLogcat(deviceSerial);
        //初始化下载
        DownloadManager.init(context);
        //初始化数据库
        FeatureDatabase.init(context);
        //准备缓存路径
        File externalDir = context.getExternalFilesDir(null);
        // The external files directory is the root for backup pictures, zip exports and unpack
        // scratch folders used later in this class.
        FileUtils.prepareDir(externalDir);
        //另外准备图片备份路径
        FileUtils.makeDir(new File(context.getExternalFilesDir(null), "AI_Pic_Backup").getPath());
        //如果需要初始化摄像头
        if (config.openCamera) {
            //指定摄像头初始化的方式
            CameraManager.getInstance().setApi(config.cameraApi);
            //摄像头选择规则
            if (config.rule == null) {
                // With no rule in the config, the persisted CAMERA_TYPE is used, with AUTO as the
                // default. setCameraSelectionRule writes the same key.
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(AppConfig.getInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.value)));
            } else {
                CameraManager.getInstance().setRule(config.rule);
            }
            // Brightness comes from config and defaults to 50. setCameraBrightness persists it
            // under the same key.
            CameraManager.getInstance().setBrightness(AppConfig.getInt("BRIGHTNESS", 50));
            // A vendor or product id from the config is used only when it is positive. Otherwise
            // the persisted value is used, or -1 when none was ever stored by setCameraDevice.
            CameraManager.getInstance().open(context,
                    config.cameraVid > 0 ? config.cameraVid : AppConfig.getInt("CAMERA_VID", -1),
                    config.cameraPid > 0 ? config.cameraPid : AppConfig.getInt("CAMERA_PID", -1)
            );
        }
        //添加配置中的回调
        this.addMiddlewareEventCallback(config.callback);
        //初始化激活管理器
        activationManager = new ActivationManager(config.context, deviceSerial, config.vid, config.pid);
        // The callback is set after construction. Results from this manager therefore reach
        // onActivationResult only once this line has run.
        activationManager.setCallback(activationCallback);
        //初始化同步管理器
        syncServer = new SyncServer(config.context, config.port);
        // The sync server is created but not started. It starts after a successful load when
        // AUTO_START_SYNC is set, or through startServer.
        syncServer.setSyncListener(syncCallback);
    }

    /**
     * Shared entry point after activation. Returns code 6 below Android 5.0 without touching the
     * engine.
     */
    private void startInit() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            notifyInit(6);
            return;
        }
        // Locks the same monitor as the synchronized recognize and revoke, so engine creation
        // cannot overlap those calls. If an engine already exists, init reports success without
        // reloading, so repeated activation does no extra work.
        synchronized (this) {
            boolean expire = System.currentTimeMillis() > FeatureExtractor.getExpireTime();
            LogcatManager.printLogcat("init > expire = %s", expire);
            if (expire) { //失效
                notifyInit(1);
            } else {
                //判断是否释放过 多次激活的情况不会走这里
                if (recognitionEngine == null) {
                    //1创建算法引擎
                    recognitionEngine = new FeatureExtractor();
                    //2判断数据库是否空 & 比较是否新模型
                    if (!learnManager.isReady()) {
                        // A new model is offered only when features are already stored. An empty
                        // database goes straight to loading with the new model.
                        int count = FeatureDatabase.getInstance().countFeatures();
                        boolean use_new_model = true;
                        //判断特征数量
                        if (count != 0 && ModelManager.getInstance().hasNewModelVersion()) {
                            LogcatManager.printLogcat("MODEL_PATH=%s,LATEST_VERSION=%d", AppConfig.getString("MODEL_PATH", ""), AppConfig.getInt("MODEL_LATEST_VERSION", 0));
                            //询问是否更新模型 传入预估时长
                            int res = 0;
                            // Each listener is asked in turn and the last return value wins. With
                            // no listeners, res stays 0 and the new model is used. The estimate
                            // passed is count × 300; for example, 200 stored features give 60000.
                            for (MiddlewareEventCallback callback : callbacks) {
                                res = callback.onModelUpdate(count * 300L);
                            }
                            // A result of 1 keeps the current model. A result of 2 returns with
                            // the engine created but no features loaded, so ready() stays false
                            // until configureModel calls loadFeatures.
                            if (res == 1) {
                                use_new_model = false;
                                LogcatManager.printLogcat("使用当前模型");
                            } else if (res == 2) {
                                LogcatManager.printLogcat("询问后决定");
                                //由外部决定后再加载
                                return;
                            }
                        }
                        //3加载特征值
                        loadFeatures(use_new_model);
                    } else {
                        notifyInit(0);
                    }
                } else {
                    notifyInit(0);
                }
            }
        }
    }

    /**
     * 加载特征值
     */
    void loadFeatures(boolean use_new_model) {
        // Does nothing when no engine exists. The listener below is told loading has begun before
        // the background work is queued.
        LogcatManager.printLogcat("useNewModel %s", use_new_model);
        //判断引擎是否初始化
        if (recognitionEngine == null) {
            return;
        }
        //通知正在加载特征值
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onBeginLoadFeature();
        }
        //加载特征值 查询数据库 计算特征门限
        ThreadPoolExecutorUtils.executeOnCore(new ParamRunnable<Boolean>(use_new_model) {
            // Runs on the core executor. param carries the use-new-model flag into both loadModel
            // and checkAndUpdate.
            @Override
            public void run() {
                //1.加载模型
                ModelManager.getInstance().loadModel(appContext, param);
                PreDatabase.getInstance().init(appContext);
                LogcatManager.printLogcat("load data model path %s", ModelManager.getInstance().getModelPath());
                // The engine uses one thread on a single-core device and two otherwise. Any
                // non-zero init result reports code 8 and leaves the engine object in place with
                // no features loaded.
                if (0 == recognitionEngine.init(ModelManager.getInstance().getModelPath(), Runtime.getRuntime().availableProcessors() == 1 ? 1 : 2)) {
                    //2.绑定的蓝牙mac
                    String bluetoothMac = DeviceIdUtil.getBluetoothMac(appContext);
                    //3.无线网卡的mac
                    String wlanMac = DeviceIdUtil.getWlanMac();
                    // The MACs and serial are written again on every successful model init. This
                    // keeps the serial-matching check in the constructor current.
                    AppConfig.setString("BLUETOOTH_MAC", bluetoothMac);
                    AppConfig.setString("WLAN0_MAC", wlanMac);
                    AppConfig.setString("ACTIVATION_SERIAL", deviceSerial);
                    LogcatManager.printLogcat("bluetoothMac = %s, wlanMac = %s", bluetoothMac, wlanMac);
                    //4.判断是否加载新模型的信息
                    boolean updateModel = ModelManager.getInstance().checkAndUpdate(param);
                    //5.配置裁切区域
                    setCorpArea(CropArea.parse(AppConfig.getString("CROP")));
                    //6.准备特征管理器
                    learnManager.prepare(appContext);
                    //加载特征值
                    if (learnManager.loadFeatures(updateModel, 0, MiddlewareCore.this)) {
                        // finishLoad runs only after features load. The activation cache is
                        // refreshed only when checkAndUpdate reported a model update.
                        ModelManager.getInstance().finishLoad();
                        //7.判断是否满足更新激活模型
                        if (updateModel) {
                            activationManager.refreshCache();
                        }
                        //加载完成
                        notifyInit(0);
                        // The sync server restarts automatically only when startServer was last
                        // called with autoRun true. stopServer clears this flag.
                        if(AppConfig.getBoolean("AUTO_START_SYNC",false)){
                            syncServer.start();
                        }
                    } else {
                        //加载失败
                        recognitionEngine = null;
                        // A failed feature load drops the engine reference so ready() is false,
                        // then reports code 5.
                        notifyInit(5);
                    }
                } else {
                    //加载模型失败
                    notifyInit(8);
                }
            }
        });
    }

    /**
     * 通知中台初始化结果
     *
     * @param code 0-成功  1-过期
     */
    void notifyInit(int code) {
        // Code 0 starts the work that follows a successful init. Code 1 tears everything down.
        // Other codes only reach the listeners.
        LogcatManager.printLogcat("InitCallback code = %d", code);
        if (code == 0) {
            //定时任务执行
            if (scheduledTask == null) {
                // The null check keeps repeated successes from scheduling a second RecordTask. It
                // runs immediately and then every 30 minutes. The socket connect and activation
                // timer below run again on every success.
                scheduledTask = ThreadPoolExecutorUtils.scheduleAtFixedRate(new RecordTask(), 0, 30, TimeUnit.MINUTES);
            }
            socketClient.connect(deviceSerial);
            activationManager.startTimer();
        } else if (code == 1) {
            // On expiry, the engine is uninitialised and cleared, the sync server stopped, the
            // record task cancelled without interrupting a running pass, and the loaded features
            // released. After this, ready() is false.
            if (recognitionEngine != null) {
                //逆初始化算法引擎
                recognitionEngine.unInit();
                recognitionEngine = null;
            }
            if (syncServer.isRunning()) {
                syncServer.stop();
            }
            //定时任务
            if (scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduledTask = null;
            }

            //销毁特征值
            if (learnManager.isReady()) {
                learnManager.release();
            }

        }
        // Each listener's exception is caught, so one failing listener does not stop the others
        // from hearing the init code.
        for (MiddlewareEventCallback callback : callbacks) {
            try {
                callback.onInit(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogcatManager.getInstance().printMiddlewareInfo(getMiddlewareInfo());
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    /**
     * 识别方法
     *
     * @param config RecognizeConfig 识别配置信息
     * @return String[] 识别结果
     */
    @Override
    public synchronized String[] recognize(RecognizeConfig config) {
        //检查算法有无激活
        if (recognitionEngine == null) {
            // Returns null when there is no engine or the camera is closed. A frame that yields no
            // match returns an empty array, so callers can tell failure from no result.
            LogcatManager.printLogcat("算法未激活");
            return null;
        }
        //是否开启摄像头
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return null;
        }
        BaseCamera camera = CameraManager.getInstance().getCamera();
        int previewWidth = camera.getPreviewWidth();
        int previewHeight = camera.getPreviewHeight();
        //开始时间
        long start = System.currentTimeMillis();
        //跟踪次数
        int tracked = 0;
        //结果
        String[] result = null;
        // Without a config, the search returns up to 5 SKUs with sv enabled and single-frame mode.
        int top_k = 5;
        boolean sv = true;
        boolean isFull = false;
        if (config == null) {
            //没有需求
        } else {
            top_k = config.getTop_k();
            sv = config.isSv();
            isFull = config.isAccurate();
        }
        //高精度 需要跟踪
        byte[] buffer;
        // In accurate mode, frames are read until opticalFlow succeeds on two consecutive frames.
        // A failure resets the count and waits 40 ms, so the loop ends only after two successful
        // tracks in a row. Tracking state is reset afterwards.
        if (isFull) {
            do {
                buffer = CameraManager.getInstance().getByteBuffer();
                if (!recognitionEngine.opticalFlow(buffer, previewWidth, previewHeight)) {
                    //跟踪到第二次才开始特征计算
                    tracked = 0;
                    ThreadPoolExecutorUtils.sleep(40);
                } else {
                    tracked++;
                }
            } while (tracked < 2);
            //resetOpticalFlow
            recognitionEngine.resetOpticalFlow();
        } else {
            buffer = CameraManager.getInstance().getByteBuffer();
        }
        //获取特征值
        int ret = recognitionEngine.getFeature(buffer, previewWidth, previewHeight);
        LogcatManager.printLogcat("get feature ret = %d, time=%dms", ret, (System.currentTimeMillis() - start));
        // Result 0 searches the features. Result 2 makes the camera reconnect. Any other result,
        // like 2, returns an empty array.
        if (ret == 0) {
            // The engine keeps the last extracted vector in its cache. getFeatureCache, savePhoto
            // and update's learning step all reuse it later. The loop below logs its first ten
            // components.
            float[] cache = recognitionEngine.getCache();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                builder.append(cache[i]).append(",");
            }
            Log.e("GGGGG", builder.toString());
            // The previous results are cleared only on a successful extraction. After a failed
            // frame, getResults still returns the earlier SKUs.
            recognizedSkus.clear();
            result = learnManager.search(cache, sv, top_k);
            // The flag is armed even when the search returns null. This lets exactly one following
            // update() use this extraction.
            featureReady.set(true);
            if (result != null) {
                recognizedSkus.addAll(Arrays.asList(result));
            }
        } else if (ret == 2) {
            CameraManager.getInstance().reconnect();
        }
        LogcatManager.printLogcat("search time : %dms", (System.currentTimeMillis() - start));
        //处理结果
        return result == null ? new String[0] : result;
    }

    /**
     * 识别图片方法
     *
     * @param bitmap Bitmap 用于识别的图片
     * @param config RecognizeConfig 识别配置信息
     * @return String[] 识别结果
     */
    @Override
    public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) {
        //检查算法有无激活
        if (recognitionEngine == null) {
            // Not synchronized, unlike recognize. It shares the engine cache, recognizedSkus and
            // featureReady with the other recognition methods, so results of concurrent calls
            // overwrite each other.
            LogcatManager.printLogcat("算法未激活");
            return null;
        }
        //判断图片
        if (bitmap == null || bitmap.isRecycled()) {
            LogcatManager.printLogcat("无效bitmap");
            return null;
        }
        //开始时间
        long start = System.currentTimeMillis();
        //结果
        int top_k = 5;
        boolean sv = true;
        if (config == null) {
            //没有需求
        } else {
            top_k = config.getTop_k();
            sv = config.isSv();
        }
        //获取特征值
        int ret = recognitionEngine.getFeature(bitmap);
        LogcatManager.printLogcat("get feature ret = %d, time=%dms", ret, (System.currentTimeMillis() - start));
        String[] result = null;
        if (ret == 0) {
            float[] cache = recognitionEngine.getCache();
            recognizedSkus.clear();
            // A null cache leaves the result null and the flag unarmed. recognizedSkus has already
            // been cleared at this point.
            if (cache != null) {
                result = learnManager.search(cache, sv, top_k);
                featureReady.set(true);
            }
            if (result != null) {
                recognizedSkus.addAll(Arrays.asList(result));
            }
        }
        LogcatManager.printLogcat("search time : %dms", (System.currentTimeMillis() - start));
        //处理结果
        return result == null ? new String[0] : result;
    }

    /**
     * 识别图片文件方法
     *
     * @param filePath 用于识别的图片路径
     * @param config   RecognizeConfig 识别配置信息
     * @return String[] 识别结果 识别失败时返回null 识别成功但无结果时返回空数组
     */
    @Override
    public String[] recognizeFile(String filePath, RecognizeConfig config) {
        //检查算法有无激活
        if (recognitionEngine == null) {
            LogcatManager.printLogcat("算法未激活");
            return null;
        }
        //判断图片
        if (TextUtils.isEmpty(filePath)) {
            LogcatManager.printLogcat("文件路径为空");
            return null;
        }
        //判断文件合法性
        File file = new File(filePath);
        // byState is a bit mask: 1 for missing, 2 for unreadable, 4 for not a regular file. A path
        // that does not exist gives 7, because canRead and isFile are also false for it. An
        // unreadable regular file gives 2.
        int byState = 0;
        if (!file.exists()) {
            byState += 1;
        }
        if (!file.canRead()) {
            byState += 2;
        }
        if (!file.isFile()) {
            byState += 4;
        }
        if (byState != 0) {
            LogcatManager.printLogcat("文件异常" + byState);
            return null;
        }
        //开始时间
        long start = System.currentTimeMillis();
        //结果
        int top_k = 5;
        boolean sv = true;
        if (config == null) {
            //没有需求
        } else {
            top_k = config.getTop_k();
            sv = config.isSv();
        }
        //获取特征值
        int ret = recognitionEngine.getFeature(filePath);
        LogcatManager.printLogcat("get feature ret = %d, time=%dms", ret, (System.currentTimeMillis() - start));
        String[] result = null;
        if (ret == 0) {
            float[] cache = recognitionEngine.getCache();
            recognizedSkus.clear();
            if (cache != null) {
                result = learnManager.search(cache, sv, top_k);
                featureReady.set(true);
            }
            if (result != null) {
                recognizedSkus.addAll(Arrays.asList(result));
            }
        }
        LogcatManager.printLogcat("search time : %dms", (System.currentTimeMillis() - start));
        //处理结果
        return result == null ? new String[0] : result;
    }

    /**
     * Returns a copy of the SKUs from the last successful recognition. Changes to the array do not
     * affect later update() ranking.
     */
    @Override
    public String[] getResults() {
        return recognizedSkus.toArray(new String[0]);
    }

    /**
     * 保存识别图片
     *
     * @param filePath 识别图保存路径
     * @return boolean
     */
    @Override
    public boolean saveRecognizedPicture(String filePath) {
        // A picture is saved only when an engine exists and holds a cached frame. savePhoto writes
        // that cached frame.
        return recognitionEngine != null && recognitionEngine.getCache() != null && this.savePhoto(filePath);
    }

    /**
     * 获取尝试识别次数
     *
     * @return int
     */
    public int getRecognizeCount() {
        // These counters are written with setLong in update() and read back with getInt. Because
        // update() increments TRC only when updateSku succeeds, the two counters can differ.
        return AppConfig.getInt("TRC");
    }

    /**
     * 获取成功识别次数
     *
     * @return int
     */
    public int getSuccessCount() {
        return AppConfig.getInt("TSRC");
    }

    @Override
    public void update(String sku, String name) {
        // Needs a loaded engine and features. An empty SKU is ignored.
        if (recognitionEngine == null || !learnManager.isReady()) {
            LogcatManager.printLogcat("update fail");
            return;
        }
        //更新数据库
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        //检查当前识别结果是否使用过了
        if (!featureReady.get()) {
            // featureReady is armed by a recognition and by revoke, and disarmed here and by
            // complete. A second update for the same recognition is therefore refused.
            LogcatManager.printLogcat("feature already used");
            return;
        }
        featureReady.set(false);
        // The TRC count and the clearing of stored records depend only on whether updateSku
        // succeeded. Whether the SKU was among the results does not matter here.
        boolean learn = learnManager.updateSku(sku);
        //是否匹配成功
        if (learn) {
            //累计学习次数
            AppConfig.setLong("TRC", getRecognizeCount() + 1);
            FeatureDatabase.getInstance().clearRecords();
        }
        // The SKU's rank in the last results drives the statistics. For example, with results [A,
        // B, C], update("B") gives index 1, so TSRC is incremented, insertRecord(false, false) is
        // written and the list is reordered. A SKU not in the results gives -1 and skips both
        // steps.
        int index = recognizedSkus.indexOf(sku);
        //记录识别成功次数
        if (index >= 0) {
            AppConfig.setLong("TSRC", getSuccessCount() + 1);
            //排名记录
            FeatureDatabase.getInstance().insertRecord(index == 0, recognizedSkus.size() == 1);
        }
        //更新数据关联
        FeatureDatabase.getInstance().recordUsage(sku);
        LogcatManager.printLogcat("update sku=%s index=%d", sku, index);
        //排序
        if (recognizedSkus.size() >= 2 && index >= 0) {
            learnManager.reorder(sku);
        }
        //判断是否自动学习: 是否常驻学习 & 是否可以累计特征 & sku是否需要加载
        boolean always = ModelManager.getInstance().isAlwaysLearn();
        // Learning is allowed when the manager can still take features for this SKU. Even when it
        // cannot, nextInt(100) < 5 lets values 0 to 4 through, about one call in twenty.
        boolean canAdd = learnManager.canAdd(sku) || random.nextInt(100) < 5;
        // skuLoad is true when the SKU is active or pending in the manager. It decides whether the
        // learn task loads the SKU, or whether a SkuLoadTask runs alone when no learning happens.
        boolean skuLoad = learnManager.isSkuActive(sku) || learnManager.isSkuPending(sku);
        //判断是否需要学习
        if (canAdd || always) {
            // A picture is saved only when features will be added. Always-learn mode without
            // canAdd sends a task with a null path and null features.
            String imgPath = null;
            //学习逻辑
            if (canAdd) {
                // getExternalFilesDir("AI_Pic_Backup") resolves to the same folder the other
                // methods build by appending /AI_Pic_Backup. Files are named by the current
                // millisecond.
                File skuDir = new File(appContext.getExternalFilesDir("AI_Pic_Backup"), sku);
                File file = new File(skuDir.getPath(), System.currentTimeMillis() + ".png");
                imgPath = file.getPath();
                //保存图片
                FileUtils.makeDir(skuDir.getPath());
                savePhoto(file.getPath());
            }
            //执行学习任务
            LearnTask learnTask = new LearnTask();
            learnTask.setAlways(always);
            learnTask.setLearn(canAdd);
            learnTask.setLoad(skuLoad);
            // The vector comes from the engine cache of the recognition that armed featureReady.
            // It must be read here, before another recognition replaces the cache.
            learnTask.setFeatures(canAdd ? getFeatureCache() : null);
            learnTask.setImgPath(imgPath);
            learnTask.setSku(sku);
            learnTask.setName(name);
            // The learn task runs on the core executor, the same one that loads and deletes
            // features, so these jobs are queued there rather than run from the caller's thread.
            ThreadPoolExecutorUtils.executeOnCore(learnTask);
        }else if(skuLoad){
            ThreadPoolExecutorUtils.executeOnCore(new SkuLoadTask(sku));
            LogcatManager.printLogcat("!update & !learn sku=%s", sku);
        }else {
            LogcatManager.printLogcat("!update & !learn sku=%s", sku);
        }
    }

    @Override
    public Set<String> getSkuList() {
        //判断特征值是否已加载
        if (learnManager.isReady()) {
            // Returns null rather than an empty set while features are not loaded.
            return learnManager.getSkus();
        }
        return null;
    }

    /**
     * 批量学习
     */
    @Override
    public void batchLearn() {
        // Needs a loaded engine and features. The reload runs on the other executor with mode 2
        // and the new-model flag set, and onBatchLearn fires after loadFeatures returns.
        if (recognitionEngine == null || !learnManager.isReady()) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            learnManager.clear();
            learnManager.loadFeatures(true, 2, MiddlewareCore.this);
            //回调
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    /**
     * 预学习
     *
     * @param products List<Product> 预学习的商品数据
     */
    @Override
    public void preLearn(List<Product> products) {
        // Codes sent to onPreLearn: 0 for a null or empty list, -1 when not ready, -2 when
        // beginLearn fails, otherwise the value from learn().
        if (products == null || products.isEmpty()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(0);
            }
            return;
        }
        //模型未加载完成
        if (!ready()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(-1);
            }
            return;
        }
        ParamRunnable<List<Product>> runnable = new ParamRunnable<List<Product>>(products) {
            @Override
            public void run() {
                PreLearner learner = new PreLearner();
                if (!learner.beginLearn()) {
                    for (MiddlewareEventCallback callback : callbacks) {
                        callback.onPreLearn(-2);
                    }
                    return;
                }
                int result = learner.learn(param);
                learner.endLearn();
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onPreLearn(result);
                }
            }
        };

        //判断是不是主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Work started on the main thread moves to the other executor. Any other caller runs
            // it in place, so its onPreLearn callbacks fire before preLearn returns.
            ThreadPoolExecutorUtils.executeOnOther(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 图片与sku一致批量学习
     */
    @Override
    public void batchLearnByPicture() {
        if (recognitionEngine == null || !learnManager.isReady()) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            // Readiness is checked again inside the task because features may be released between
            // scheduling and running. The reload uses mode 1.
            if (learnManager.isReady()) {
                learnManager.clear();
            }
            learnManager.loadFeatures(true, 1, MiddlewareCore.this);
            //回调
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    @Override
    public boolean learnPicture(String sku, File picFile, boolean isDistinct) {
        // Adds one picture as a learned feature. It returns false when not ready, when the SKU or
        // file is missing, or when extraction fails; nothing is stored in those cases.
        if (recognitionEngine == null || !learnManager.isReady()) {
            return false;
        }
        if (TextUtils.isEmpty(sku) || picFile == null) {
            return false;
        }
        // This one timestamp names the stored copy and measures the duration written to the log.
        long time = System.currentTimeMillis();
        //提取特征值
        float[] features = new float[ModelManager.getFeatureDim()];
        if (!extractPhotoFeature(features, picFile.getPath())) {
            LogcatManager.printLogcat("learn fail");
            return false;
        }
        File skuDir = new File(appContext.getExternalFilesDir(null).getPath() + "/AI_Pic_Backup", sku);
        // Distinct pictures get an "_HQ" suffix, for example 1700000000000_HQ.png. deleteFastLearn
        // later removes exactly the files whose names contain "HQ".
        File file = new File(skuDir.getPath(), String.format("%d%s.png", time, isDistinct ? "_HQ" : ""));
        String imgPath = file.getPath();
        //保存图片
        FileUtils.makeDir(skuDir.getPath());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < features.length; i++) {
            if (i > 0) {
                builder.append(",");
            }
            // Rounds each component to six decimals before storing and adding it. For example,
            // 0.12345678 × 1000000 rounds to 123457 and becomes 0.123457. The text and the
            // in-memory array therefore hold the same values.
            features[i] = Math.round(features[i] * 1000000) / 1000000.0f;
            builder.append(features[i]);
        }
        // Distinct pictures are stored with score 1 and the rest with 0. unpackFeature treats
        // score 1 as distinct when it imports.
        long newId = FeatureDatabase.getInstance().insertFeatureAndPic(sku, imgPath, builder.toString(), isDistinct ? 1 : 0);
        learnManager.addFeature(new Feature(sku, features, String.valueOf(newId)), isDistinct, 0);
        // The source file is copied only after the database insert, so the row's picture path can
        // point to a file that does not exist yet.
        FileUtils.copyFile(picFile.getPath(), imgPath);
        // The upload name is the SKU alone, or SKU_name when the database holds a name. The upload
        // passes no result callback.
        String name = FeatureDatabase.getInstance().getName(sku);
        if (TextUtils.isEmpty(name)) {
            name = sku;
        } else {
            name = sku + "_" + name;
        }
        ApiClient.uploadPicture(name, getDeviceSerial(), imgPath, isDistinct, null);
        LogcatManager.printLogcat("update path=%s, time = %dms", imgPath, (System.currentTimeMillis() - time));
        // Resizes the stored copy after upload has been requested; the original file passed in is
        // left untouched.
        FeatureExtractor.resize(imgPath);
        return true;
    }

    @Override
    public boolean learnBitmap(String sku, Bitmap bitmap, boolean isDistinct) {
        if (recognitionEngine == null || !learnManager.isReady()) {
            return false;
        }
        if (TextUtils.isEmpty(sku) || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        //提取特征值
        float[] features = new float[ModelManager.getFeatureDim()];
        // The bitmap is first written to the backup folder because extraction reads from a file
        // path. If extraction fails, that file is deleted and false is returned.
        File skuDir = new File(appContext.getExternalFilesDir(null).getPath() + "/AI_Pic_Backup", sku);
        File file = new File(skuDir.getPath(), System.currentTimeMillis() + String.format("%s.png", isDistinct ? "_HQ" : ""));
        String imgPath = file.getPath();
        //保存图片
        FileUtils.makeDir(skuDir.getPath());
        FileUtils.saveBitmap(bitmap,imgPath);
        if(extractPhotoFeature(features, imgPath)){
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < features.length; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                features[i] = Math.round(features[i] * 1000000) / 1000000.0f;
                builder.append(features[i]);
            }
            long newId = FeatureDatabase.getInstance().insertFeatureAndPic(sku, imgPath, builder.toString(), isDistinct ? 1 : 0);
            learnManager.addFeature(new Feature(sku, features, String.valueOf(newId)), isDistinct, 0);
            String name = FeatureDatabase.getInstance().getName(sku);
            if (TextUtils.isEmpty(name)) {
                name = sku;
            } else {
                name = sku + "_" + name;
            }
            ApiClient.uploadPicture(name, getDeviceSerial(), imgPath, isDistinct, null);
            FeatureExtractor.resize(imgPath);
            return true;
        }else{
            FileUtils.deleteFile(imgPath);
        }
        return false;
    }

    /**
     * 设备激活
     *
     * @param code        String 激活码
     * @param name        String 门店名字
     * @param contact     String 联系人
     * @param phoneNumber String 联系电话
     */
    @Override
    public void activationDevice(String code, String name, String contact, String phoneNumber) {
        LogcatManager.printLogcat("activation device");
        // The result arrives later through onActivationResult, not as a return value.
        activationManager.activate(code, name, contact, phoneNumber);
    }

    /**
     * 移除中台事件回调
     *
     * @param middlewareEventCallback MiddlewareEventCallback 中台事件回调
     */
    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback middlewareEventCallback) {
        callbacks.remove(middlewareEventCallback);
    }

    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * 设置摄像头亮度
     *
     * @param brightness int 亮度
     */
    @Override
    public void setCameraBrightness(int brightness) {
        // Persisted so the constructor applies it on the next start.
        AppConfig.setLong("BRIGHTNESS", brightness);
        CameraManager.getInstance().setBrightness(brightness);
    }

    /**
     * 获取摄像头亮度
     *
     * @return int 当前亮度
     */
    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    /**
     * 放大摄像头
     */
    @Override
    public void zoomCamera() {
        // Zoom moves one step from its current value. No range check is done here, and the same
        // holds for shrinkCamera.
        BaseCamera camera = CameraManager.getInstance().getCamera();
        if (camera == null) {
            return;
        }
        //1.获取摄像头当前的缩放值
        int zoom = camera.getZoom();
        camera.setZoom(zoom + 1);
    }

    /**
     * 缩小摄像头
     */
    @Override
    public void shrinkCamera() {
        BaseCamera camera = CameraManager.getInstance().getCamera();
        if (camera == null) {
            return;
        }
        //1.获取摄像头当前的缩放值
        int zoom = camera.getZoom();
        camera.setZoom(zoom - 1);
    }

    /**
     * 获取摄像头最大缩放倍率
     *
     * @return int 最大倍率
     */
    @Override
    public int getCameraMaxZoom() {
        // Returns 0 when no camera object exists.
        BaseCamera camera = CameraManager.getInstance().getCamera();
        if (camera == null) {
            return 0;
        }
        return camera.getMaxZoom();
    }

    /**
     * 获取传递给运行时的缓冲尺寸， (非摄像头预览尺寸)
     *
     * @return Size 传递给运行时的缓冲尺寸
     */
    @Override
    public Size getPreviewSize() {
        BaseCamera camera = CameraManager.getInstance().getCamera();
        if (camera == null) {
            return null;
        }
        return new Size(camera.getPreviewWidth(), camera.getPreviewHeight());
    }

    /**
     * 设置指定摄像头选择规则
     *
     * @param rule CameraManager.SelectionRule 摄像头选择规则
     * @return boolean true-规则已变更并重新打开摄像头 false-规则未变
     */
    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        // Setting the rule already in use returns false and does not reopen the camera.
        if (CameraManager.getInstance().getRule() == rule) {
            return false;
        }
        // The rule is persisted so a later constructor with no rule in its config uses it. The
        // camera is then closed and reopened with the stored ids.
        AppConfig.setLong("CAMERA_TYPE", rule.value);
        CameraManager.getInstance().setRule(rule);
        //关闭摄像头
        CameraManager.getInstance().close();
        //开启摄像头
        CameraManager.getInstance().open(appContext, AppConfig.getInt("CAMERA_VID", -1), AppConfig.getInt("CAMERA_PID", -1));
        return true;
    }

    /**
     * 设置摄像头设备
     *
     * @param device UsbDevice 传null 移除已记录的设备
     * @return true-设备变更 并重新打开摄像头 false-设备与上次使用的一致 不做处理
     */
    @Override
    public boolean setCameraDevice(UsbDevice device) {
        // Compares the new device with the stored ids, where -1 means nothing is stored.
        int pid = AppConfig.getInt("CAMERA_PID", -1);
        int vid = AppConfig.getInt("CAMERA_VID", -1);
        boolean changed = false;
        //传null 要移除对应名字的存储
        if (device == null) {
            AppConfig.remove("CAMERA_PID");
            AppConfig.remove("CAMERA_VID");
            // Clearing counts as a change only when both ids were stored. With just one stored,
            // the keys are still removed but the camera is not reopened.
            changed = (pid != -1 && vid != -1);
        } else if (device.getVendorId() != vid || device.getProductId() != pid) {
            AppConfig.setLong("CAMERA_PID", device.getProductId());
            AppConfig.setLong("CAMERA_VID", device.getVendorId());
            changed = true;
        }
        Log.e("Middleware", "change = " + changed);
        // Reopens with the stored ids, which are -1 after a removal.
        if (changed) {
            //关闭摄像头
            CameraManager.getInstance().close();
            //开启摄像头
            CameraManager.getInstance().open(appContext, AppConfig.getInt("CAMERA_VID", -1), AppConfig.getInt("CAMERA_PID", -1));
        }
        return changed;
    }

    @Override
    public void getDeviceExpireTime() {
        activationManager.queryExpireTime();
    }

    /**
     * True only while an engine exists and features are loaded. Expiry, load failure, unbind and
     * release each make this false.
     */
    @Override
    protected boolean ready() {
        //判断算法引擎是否初始化
        //判断特征值加载是否完成
        return recognitionEngine != null && learnManager.isReady();
    }

    /**
     * 添加中台事件回调
     *
     * @param middlewareEventCallback MiddlewareEventCallback 中台事件回调
     */
    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback middlewareEventCallback) {
        if (middlewareEventCallback != null) {
            callbacks.add(middlewareEventCallback);
        }
    }

    /**
     * 算法关联 获取特征值
     *
     * @return float[]
     */
    float[] getFeatureCache() {
        // Reads the engine directly. Callers must make sure an engine exists, as update() does
        // before it calls this.
        return recognitionEngine.getCache();
    }

    /**
     * 算法关联 提取照片特征值
     *
     * @param feature  存放特征值
     * @param filePath 照片路径
     * @return boolean
     */
    boolean extractPhotoFeature(float[] feature, String filePath) {
        // Fills the given array in place. A zero status from the engine means success.
        return recognitionEngine.getPhotoFeature(filePath, feature) == 0;
    }

    /**
     * 算法关联 获取校验管理器
     *
     * @return CountThresholds
     */
    public CountThresholds getLearnManager() {
        return learnManager;
    }

    /**
     * 算法关联 保存缓存图到指定路径
     *
     * @param filePath 照片保存路径
     * @return boolean
     */
    public boolean savePhoto(String filePath) {
        // mkdir creates only the last folder, so the grandparent directory must already exist or
        // the save fails.
        if (recognitionEngine == null) {
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File targetFile = new File(filePath);
        File parent = targetFile.getParentFile();
        if (parent == null) {
            return false;
        }
        if (!parent.exists()) {
            if (!parent.mkdir()) {
                return false;
            }
        }
        return recognitionEngine.savePhoto(filePath);
    }

    /**
     * 算法关联 保存整图
     *
     * @param filePath 照片保存路径
     * @return boolean
     */
    public boolean saveWholePhoto(String filePath) {
        if (recognitionEngine == null) {
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File targetFile = new File(filePath);
        File parent = targetFile.getParentFile();
        if (parent == null) {
            return false;
        }
        if (!parent.exists()) {
            if (!parent.mkdir()) {
                return false;
            }
        }
        return recognitionEngine.saveWholePhoto(filePath);
    }

    /**
     * 删除sku
     *
     * @param sku String
     */
    @Override
    public void delete(final String sku) {
        // An empty SKU is ignored. The in-memory removal, the usage history and the picture folder
        // are all cleared on the core executor, after work already queued there.
        if(!TextUtils.isEmpty(sku)) {
            //放入核心线程执行
            ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
                @Override
                public void run() {
                    learnManager.removeSku(sku);
                    //删除历史记录
                    FeatureDatabase.getInstance().deleteUsageBySku(sku);
                    //删除图片目录
                    FileUtils.deleteDirectory(appContext.getExternalFilesDir(null).getPath() + "/AI_Pic_Backup/" + sku);
                }
            });
        }
    }

    /**
     * 更新PLU
     *
     * @param oldSku String 需要修改的原SKU
     * @param newSku String 需要修改的新SKU
     * @return boolean
     */
    @Override
    public boolean reviseSku(String oldSku, String newSku) {
        // The manager is called with the new SKU first and the old SKU second. Nothing changes
        // while features are not loaded.
        return learnManager.isReady() && learnManager.reviseSku(newSku, oldSku);
    }

    /**
     * 设置裁切区域
     *
     * @param corpArea CropArea 裁切区域
     * @return boolean
     */
    @Override
    public boolean setCorpArea(CropArea corpArea) {
        // A null area removes the stored crop and sends a zero area to the engine. Without an
        // engine it returns true.
        if (corpArea == null) {
            LogcatManager.printLogcat("set corp area : null");
            AppConfig.remove("CROP");
            if (recognitionEngine != null) {
                return recognitionEngine.setCropArea(0, 0, 0, 0);
            }
        } else {
            LogcatManager.printLogcat("set corp area : %s", corpArea.toString());
            // The area is stored whether or not an engine exists. loadFeatures reads the stored
            // value back and applies it once the model is loaded.
            if (recognitionEngine != null) {
                AppConfig.setString("CROP", corpArea.toString());
                return recognitionEngine.setCropArea(corpArea.getX(), corpArea.getY(), corpArea.getW(), corpArea.getH());
            }
            AppConfig.setString("CROP", corpArea.toString());
        }
        return true;
    }

    /**
     * 获取裁切区域
     *
     * @return CropArea
     */
    @Override
    public CropArea getCorpArea() {
        LogcatManager.printLogcat("get corp area");
        return CropArea.parse(AppConfig.getString("CROP"));
    }

    /**
     * 算法获取中台信息
     *
     * @return MiddlewareInfo
     */
    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        MiddlewareInfo middlewareInfo = new MiddlewareInfo();
        middlewareInfo.setVer(String.valueOf(BuildConfig.VersionCode));
        middlewareInfo.setExpireTime(FeatureExtractor.getExpireTime());
        middlewareInfo.setDeviceSerial(deviceSerial);
        middlewareInfo.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        middlewareInfo.setCpuArch(FeatureParser.getCpuArch());
        middlewareInfo.setFirmware(Build.DISPLAY);
        // The feature count comes from the in-memory manager, not from the database.
        middlewareInfo.setFeatureCount(String.valueOf(learnManager.count()));
        return middlewareInfo;
    }

    /**
     * 撤销识别结果
     *
     * @param sku String
     * @return 是否成功
     */
    @Override
    public synchronized boolean revoke(String sku) {
        // A successful revoke re-arms featureReady when the engine still holds a cached vector.
        // The next update() can then apply a corrected SKU to the same recognition.
        if(learnManager.isReady()) {
            if (learnManager.revokeSku(sku)) {
                featureReady.set(recognitionEngine != null && recognitionEngine.getCache() != null);
                return true;
            }
        }
        return false;
    }

    /**
     * 识别完成
     */
    @Override
    public void complete() {
        // Ends the recognition cycle: disarms update() and has the engine recycle its cached
        // frame.
        if (recognitionEngine != null) {
            featureReady.set(false);
            recognitionEngine.recycle();
        }
    }

    @Override
    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public Map<String, Boolean> getDistinctMap() {
        return FeatureDatabase.getInstance().getUploadStatus();
    }

    @Override
    public String getModelVersion() {
        // A missing version gives an empty string. Sync checks and unpackFeature compare that
        // string directly.
        int version = AppConfig.getInt("MODEL_LATEST_VERSION", -1);
        return version == -1 ? "" : String.valueOf(version);
    }

    /**
     * 摄像头拍照
     *
     * @param des Bitmap 拍摄内容存放缓冲区
     * @return boolean 如果失败返回false 否则返回true
     */
    @Override
    public boolean snapshot(Bitmap des) {
        return CameraManager.getInstance().snapshot(des);
    }

    /**
     * 设置摄像头预览
     *
     * @param surface Surface
     * @return boolean 是否启用预览 true-启用 注意 如果摄像头未开启，也返回false
     */
    @Override
    public boolean setPreviewDisplay(Surface surface) {
        return CameraManager.getInstance().setPreviewDisplay(surface);
    }

    /**
     * 移除摄像头预览
     *
     * @param surface Surface
     */
    @Override
    public void removePreviewDisplay(Surface surface) {
        CameraManager.getInstance().removePreviewDisplay(surface);
    }

    /**
     * 返回摄像头是否开启
     *
     * @return boolean true-开启 false-未开启
     */
    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    /**
     * 清除特征值
     */
    @Override
    public void clearFeature() {
        // Runs on the core executor. Memory is cleared only when loaded, but the database is reset
        // in every case, and onClearFeature then fires.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                LogcatManager.printLogcat("start clear feature");
                if(learnManager.isReady()) {
                    learnManager.clear();
                }
                FeatureDatabase.getInstance().resetAll();
                LogcatManager.printLogcat("clear feature finish");
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onClearFeature();
                }
            }
        });
    }

    /**
     * 重新加载数据库
     */
    @Override
    public boolean reloadFeature() {
        //1算法是否激活
        if(!ready()){
            // Returns false when not ready. Otherwise it returns true once the reload has been
            // queued, before it runs.
            return false;
        }
        //2重新加载
        ThreadPoolExecutorUtils.executeOnCore(()->{
            // The database is closed before the reload, which uses mode 0 with the current model.
            FeatureDatabase.getInstance().close();
            learnManager.clear();
            learnManager.loadFeatures(false, 0, MiddlewareCore.this);
        });
        return true;
    }

    @Override
    public void onProgress(int progress, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            // Maps load progress onto the 50 to 100 part of type-0 progress. For example, 30 of 60
            // gives 0.5 × 50 + 50 = 75. notifyFeatureProgress covers 0 to 50.
            int percent = (int) (progress * 1.0f / max * 50 + 50);
            callback.onLoadProgressChange(Math.min(percent, 100), 0);
        }
    }

    /**
     * 模型下载监听
     */
    private final ModelManager.ModelDownloadCallback modelDownloadCallback = new ModelManager.ModelDownloadCallback() {
        @Override
        public void onDownloaded(boolean success, String path, int code) {
            // On success, the engine is re-initialised with the downloaded file and a batch
            // relearn is queued. The version is then stored, so the relearn may run after
            // getModelVersion has changed. Every listener hears the result, including failures.
            if (success) {
                recognitionEngine.init(path, Runtime.getRuntime().availableProcessors() == 1 ? 1 : 2);
                //重新批量学习
                batchLearn();
                //修改模型版本号
                AppConfig.setLong("MODEL_LATEST_VERSION", ModelManager.getInstance().getModelInfo().version);
            }
            //通知下载结果
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUpgradeModel(success, code);
            }
        }
    };

    public void notifyModelProgress(int progress, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            // Type-1 progress for the model download, from 0 to 100. For example, 3 of 4 gives 75.
            float percent = (progress * 1.0f / max * 100);
            callback.onLoadProgressChange(Math.min((int) percent, 100), 1);
        }
    }

    public void notifyFeatureProgress(int progress, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            // Type-0 progress for the first half of feature loading, capped at 50. For example, 10
            // of 20 gives 25.
            float percent = (progress * 1.0f / max * 50);
            callback.onLoadProgressChange(Math.min((int) percent, 50), 0);
        }
    }

    /**
     * 下载新模型
     *
     * @return boolean
     */
    @Override
    public boolean downloadNewModel() {
        // Requires a loaded engine and features. The download result comes back through
        // modelDownloadCallback.
        if (!ready()) {
            return false;
        }
        //1.设置下载的回调
        ModelManager.getInstance().setDownloadCallback(modelDownloadCallback);
        return ModelManager.getInstance().downloadModel(appContext);
    }

    /**
     * 是否有新模型记录
     *
     * @return boolean
     */
    @Override
    public boolean hasNewModel() {
        //获取最新的模型版本信息
        return ModelManager.getInstance().hasNewModelVersion() && FeatureDatabase.getInstance().countFeatures() > 0;
    }

    /**
     * 算法关联 获取二维码
     *
     * @return Bitmap
     */
    @Override
    public Bitmap getAgentQRCode() {
        // Encodes the device serial and the activation manager's soft type as query parameters of
        // the QR code content.
        String content = String.format("https://portal.example/H5/#/activate?device_id=%s&softType=%s", getDeviceSerial(), activationManager.getSoftType());
        return QrCodeUtil.createQrCode(content, 400, 0);
    }

    @Override
    public Bitmap getUserQRCode() {
        String content = String.format("https://portal.example/H5/#/nonLogin?device_id=%s", getDeviceSerial());
        return QrCodeUtil.createQrCode(content, 400, 0);
    }

    @Override
    public void unbind() {
        //检查算法是否激活
        if (!ready()) {
            // When not ready, listeners get a failure with code 1 at once and no unbind request is
            // sent.
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUnbindDevice(false, 1);
            }
            return;
        }
        activationManager.unbind();
    }

    /**
     * 打包特征
     *
     * @return File 压缩包文件
     */
    @Override
    public File packFile() {
        // Returns null when not ready, when no features are loaded, or when zipping throws.
        if (!ready()) {
            return null;
        }
        if (learnManager.count() == 0) {
            return null;
        }
        try {
            File file = new File(appContext.getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            File temp = new File(appContext.getExternalFilesDir(null), "distinctMap.txt");
            FeatureParser.writeFile(temp, JsonUtil.toJson(getDistinctMap()));
            // The archive holds the distinct map as distinctMap.txt plus the whole backup picture
            // folder. The temporary map file is deleted once zipping succeeds.
            ZipUtil.zipFiles(Arrays.asList(temp, appContext.getExternalFilesDir("AI_Pic_Backup")), file);
            temp.delete();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 批量学习指定路径的文件
     *
     * @param zipFile 压缩包文件
     * @return int -1-未激活 -2-压缩包文件错误 -3-解压失败 0-0张图成功学习。正数-x张图成功学习
     */
    @Override
    public int unpack(File zipFile) {
        if (!ready()) {
            // Return codes: -1 not ready, -2 missing or non-file archive, -3 extraction failure,
            // otherwise the number of pictures learned.
            return -1;
        }
        if (zipFile == null || !zipFile.exists() || !zipFile.isFile()) {
            return -2;
        }
        // Extraction goes into a fresh folder named by the current millisecond, and the folder is
        // deleted after learning.
        File targetPath = new File(appContext.getExternalFilesDir(null), String.valueOf(System.currentTimeMillis()));
        //准备图片备份目录
        FileUtils.makeDir(appContext.getExternalFilesDir("AI_Pic_Backup").getPath());
        //指定路径解压
        try {
            ZipUtil.unzipFile(zipFile, targetPath);
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.deleteFile(targetPath);
            return -3;
        }
        // The map links a picture file name to its distinct flag. With no map file, every picture
        // is learned as non-distinct.
        Map<String, Boolean> map = null;
        File temp = new File(targetPath, "distinctMap.txt");
        //判断映射文件是否存在
        if (temp.exists()) {
            String json = FeatureParser.readFile(temp);
            if (!TextUtils.isEmpty(json)) {
                map = JsonUtil.fromJson(json, new TypeToken<Map<String, Boolean>>() {
                }.getType());
            }
        }
        int count = 0;
        // Expects an AI_Pic_Backup/<sku>/<picture> layout, where each folder name becomes the SKU.
        // Entries that are not directories give null from listFiles and are skipped.
        File[] files = new File(targetPath, "AI_Pic_Backup").listFiles();
        if (files != null) {
            for (File file : files) {
                File[] pictures = file.listFiles();
                if (pictures == null) {
                    continue;
                }
                for (File picture : pictures) {
                    // Each picture goes through learnPicture, which copies it into the backup
                    // folder under a new timestamped name. The count includes only successful
                    // learns.
                    if (learnPicture(file.getName(), picture, map != null && Boolean.TRUE.equals(map.get(picture.getName())))) {
                        count += 1;
                    }
                }
            }
        }
        FileUtils.deleteFile(targetPath);
        return count;
    }

    /**
     * 导出特征值数据库
     *
     * @return boolean
     */
    @Override
    public boolean packFeature(File targetFile) {
        // Unlike the other export calls, this one does not require ready(). It needs only a target
        // path, an existing middleware.db and a writable parent folder.
        if (targetFile == null || TextUtils.isEmpty(targetFile.getPath())) {
            return false;
        }
        //判断需要打包的文件是否存在
        File dbFile = getContext().getDatabasePath("middleware.db");
        if (!dbFile.exists()) {
            LogcatManager.printLogcat("db不存在");
            return false;
        }
        //判断父目录
        File targetParent = targetFile.getParentFile();
        if (targetParent == null || !targetParent.canWrite()) {
            LogcatManager.printLogcat("父目录是空或无权限写入");
            return false;
        }
        //目标文件存在删除
        if (targetFile.exists() && targetFile.isFile()) {
            // An existing target file is deleted before zipping.
            targetFile.delete();
        }
        //打包
        try {
            ZipUtil.zipFiles(Collections.singletonList(dbFile), targetFile);
            LogcatManager.printLogcat("打包成功%s", targetFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 用于恢复上次识别数据的特征值
     *
     * @param featureFile 特征值压缩包 或 特征值库文件.db
     * @param isAppend    是否不清空特征值追加
     * @return -1表示未激活 -2表示文件异常 -3表示解压失败  -4 表示模型不对
     */
    @Override
    public int unpackFeature(File featureFile, boolean isAppend) {
        // Return codes: -1 not ready, -2 bad or unreadable file or an archive without
        // middleware.db, -3 extraction failure, -4 no rows for the current model, 0 for an empty
        // version table, otherwise the number of imported rows.
        if (!ready()) {
            return -1;
        }
        if (featureFile == null) {
            return -2;
        }
        //判断文件是否存在
        if (!featureFile.exists()) {
            LogcatManager.printLogcat("文件不存在%s", featureFile.getPath());
            return -2;
        }
        //判断是不是文件
        if (!featureFile.isFile()) {
            LogcatManager.printLogcat("%s不是文件", featureFile.getPath());
            return -2;
        }
        //判断是否能读取
        if (!featureFile.canRead()) {
            LogcatManager.printLogcat("%s无权限访问", featureFile.getPath());
            return -2;
        }
        //解压读取
        int dotIndex = featureFile.getName().lastIndexOf(".");
        // The extension keeps its dot and the comparison is case-sensitive. "a.zip" is unpacked,
        // but "a.ZIP" or a name with no dot is opened directly as a database file.
        String type = dotIndex == -1 ? null : featureFile.getName().substring(dotIndex);
        //临时文件
        File tempZip = null;
        File unZipDir = null;
        //判断读取类型
        if (TextUtils.equals(".zip", type)) { //压缩包
            //首先拷贝文件到应用目录
            tempZip = new File(getContext().getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            // The archive is copied into app storage and extracted next to the copy. Both
            // temporary names come from the current millisecond.
            FileUtils.copyFile(featureFile.getPath(), tempZip.getPath());
            //创建临时解压地址
            unZipDir = new File(tempZip.getParent(), String.valueOf(System.currentTimeMillis()));
            unZipDir.mkdir();
            //解压到指定位置
            try {
                ZipUtil.unzipFile(tempZip, unZipDir);
            } catch (IOException e) {
                e.printStackTrace();
                FileUtils.deleteFile(unZipDir);
                tempZip.delete();
                return -3;
            }
            // Only middleware.db at the archive root is used. Any other content is ignored.
            featureFile = new File(unZipDir, "middleware.db");
            if (!featureFile.exists()) {
                FileUtils.deleteFile(unZipDir);
                tempZip.delete();
                return -2;
            }
        }
        //判断特征值文件正常
        SQLiteDatabase sqLiteDatabase;
        try {
            // If the file cannot be opened as a database, the temporary files are removed and -2
            // is returned.
            sqLiteDatabase = SQLiteDatabase.openDatabase(featureFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            FileUtils.deleteFile(unZipDir);
            FileUtils.deleteFile(tempZip);
            return -2;
        }
        // Lists the distinct model versions in the source. An empty table returns 0 without
        // clearing local data.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT VERSION FROM FRESH GROUP BY VERSION", null);
        if (cursor.getCount() == 0) {
            cursor.close();
            sqLiteDatabase.close();
            FileUtils.deleteFile(unZipDir);
            FileUtils.deleteFile(tempZip);
            return 0;
        }
        //判断模型正确
        cursor.moveToFirst();
        boolean isModelTrue = false;
        // It is enough for any one version in the source to equal the local model version.
        while (!cursor.isAfterLast()) {
            if (TextUtils.equals(cursor.getString(0), getModelVersion())) {
                isModelTrue = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (!isModelTrue) {
            sqLiteDatabase.close();
            //清理临时解压的目录
            FileUtils.deleteFile(unZipDir);
            FileUtils.deleteFile(tempZip);
            return -4;
        }
        // Local memory and database are cleared only after the source has passed every check. A
        // rejected file therefore leaves existing features intact.
        if (!isAppend) {
            learnManager.clear();
            FeatureDatabase.getInstance().resetAll();
        }
        int count = 0;
        // Only rows of the current model version are imported. Because a matching version was
        // found above, num is at least 1 and the progress division cannot be by zero.
        cursor = sqLiteDatabase.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES FROM FRESH WHERE VERSION = ?", new String[]{getModelVersion()});
        //记录进度总数
        final int num = cursor.getCount();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String sku = cursor.getString(0);
            String featureText = cursor.getString(1);
            // Each row is copied into the local database with an empty picture path. A score of
            // exactly 1 marks the feature as distinct in memory. Unlike sync, vector length is not
            // checked against the model dimension here.
            float scores = cursor.getFloat(cursor.getColumnIndex("SCORES"));
            String[] split = featureText.split(",");
            float[] features = new float[split.length];
            for (int i = 0; i < split.length; i++) {
                features[i] = Float.parseFloat(split[i]);
            }
            long id = FeatureDatabase.getInstance().insertFeatureAndPic(sku, "", featureText, scores);
            Feature feature = new Feature(sku, features, String.valueOf(id));
            learnManager.addFeature(feature, scores == 1, 1);
            //进度
            count += 1;
            for (MiddlewareEventCallback callback : callbacks) {
                // Type-2 progress per imported row. For example, row 3 of 12 gives 25.
                float value = (count * 1.0f / num * 100);
                callback.onLoadProgressChange(Math.min(((int) value), 100), 2);
            }
            cursor.moveToNext();
        }
        cursor.close();
        sqLiteDatabase.close();
        FileUtils.deleteFile(unZipDir);
        FileUtils.deleteFile(tempZip);
        return count;
    }

    /**
     * 开启服务器
     *
     * @param autoRun boolean 是否自动重启同步服务器
     */
    @Override
    public void startServer(boolean autoRun) {
        if (!ready()) {
            return;
        }
        // When not ready, the call returns before saving the flag, so autoRun is not remembered
        // either.
        AppConfig.setBoolean("AUTO_START_SYNC", autoRun);
        syncServer.start();
    }

    /**
     * 关闭服务器
     */
    @Override
    public void stopServer() {
        // Clears the auto-start flag so the next successful load does not restart the server.
        AppConfig.setBoolean("AUTO_START_SYNC", false);
        syncServer.stop();
    }

    /**
     * 检查服务器是否启动
     *
     * @return boolean
     */
    @Override
    public boolean isServerStartup() {
        return syncServer.isRunning();
    }

    /**
     * 获取SKU的特征列表
     *
     * @param sku String
     * @return List<FeatureInfo>
     */
    @Override
    public List<FeatureInfo> getSkuFeature(String sku) {
        // Returns null when not ready.
        if (!ready()) {
            return null;
        }
        return FeatureDatabase.getInstance().getFeatureInfos(sku);
    }

    /**
     * 删除特征值
     */
    @Override
    public void deleteFeature(FeatureInfo featureInfo) {
        if (!ready() || featureInfo == null) {
            return;
        }
        // Removes the picture file, the database row and the in-memory vector for one feature id,
        // in that order.
        FileUtils.deleteFile(FeatureDatabase.getInstance().getPicPath(featureInfo.id));
        FeatureDatabase.getInstance().deleteById(featureInfo.id);
        learnManager.removeFeature(featureInfo.sku, featureInfo.id);
    }
    /**
     * 获取快速学习商品列表
     */
    @Override
    public List<String> getFastLearnList() {
        if(!ready()){
            return null;
        }
        return FeatureDatabase.getInstance().getAllSkus();
    }
    /**
     * 删除快速学习商品
     */
    @Override
    public void deleteFastLearn(String sku) {
        if(!ready()){
            return;
        }
        // Only picture files whose names contain "HQ" are deleted, which are the distinct pictures
        // from learnPicture and learnBitmap. Other pictures of the SKU stay.
        File[] files = new File(String.format("%s/%s/%s",appContext.getExternalFilesDir(null).getPath(),"AI_Pic_Backup",sku)).listFiles();
        if(files != null) {
            for (File file : files) {
                if (file.getName().contains("HQ")) {
                    file.delete();
                }
            }
        }
        FeatureDatabase.getInstance().deleteFeature(sku);
        learnManager.removeFastLearn(sku);
    }
    /**
     * 配置模型并加载特征值
     *
     * @param useNew boolean 是否使用新模型
     */
    @Override
    public void configureModel(boolean useNew) {
        // Continues a startInit that stopped at code 2 from onModelUpdate. It does nothing once
        // features are loaded.
        if(!learnManager.isReady()){
            loadFeatures(useNew);
        }
    }

    /**
     * 升级模型库
     */
    @Override
    public void upgradeModel() {
        // Needs an engine and a pending newer model. Features are released and the engine
        // uninitialised, but the engine object is kept, so loadFeatures can re-init it with the
        // new model.
        if (recognitionEngine == null) {
            LogcatManager.printLogcat("ai未初始化,无法升级模型库");
            return;
        }
        if (!ModelManager.getInstance().hasNewModelVersion()) {
            LogcatManager.printLogcat("无需升级模型库");
            return;
        }
        if (learnManager.isReady()) {
            learnManager.release();
        }
        //1.释放模型
        recognitionEngine.unInit();
        //2.使用新模型重新加载
        loadFeatures(true);
    }

    /**
     * 设置门店信息
     *
     * @param storeName     String 店铺名字
     * @param contactPerson String 联系人
     * @param contactTel    String 联系电话
     * @return int 0-开始请求 -1-店铺名字为空 -2-联系人名字为空 -3-联系电话为空
     */
    @Override
    public int setStoreInfo(String storeName, String contactPerson, String contactTel) {
        //判断店铺名字为空
        if (TextUtils.isEmpty(storeName)) {
            // Return codes: -1 for an empty store name, -2 for an empty contact, -3 for an empty
            // phone, and 0 once the request starts.
            return -1;
        }
        //判断联系人名字为空
        if (TextUtils.isEmpty(contactPerson)) {
            return -2;
        }
        //判断联系电话为空
        if (TextUtils.isEmpty(contactTel)) {
            return -3;
        }
        //开始网络请求
        StoreInfoHttpCall storeInfoHttpCall = new StoreInfoHttpCall(storeName, contactPerson, contactTel);
        // This class is the request's callback, so the result arrives through onResult, which
        // forwards it to every listener.
        storeInfoHttpCall.setHttpCallback(this);
        storeInfoHttpCall.execute();
        return 0;
    }

    /**
     * 修改门店信息返回是否成功
     *
     * @param result boolean true-更新成功 false-更新失败。
     */
    @Override
    public void onResult(boolean result) {
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onUpdateStoreInfoResult(result);
        }
    }

    /**
     * 获取门店信息
     *
     * @return StoreInfo
     */
    @Override
    public StoreInfo getStoreInfo() {
        // Missing values are returned as empty strings.
        return new StoreInfo(AppConfig.getString("STORE_NAME", ""), AppConfig.getString("USER_NAME", ""), AppConfig.getString("PHONE_NUMBER", ""));
    }

    /**
     * 发送特征
     *
     * @param fid String 特征ID
     * @param sku String sku
     */
    public void sendFeature(String fid, String sku) {
        LogcatManager.printLogcat("send Feature %s", sku);
        // The current model version is sent along so the receiver's checkSync can reject vectors
        // from another model.
        syncServer.sendFeature(fid, sku,getModelVersion());
    }
    /**
     * 资源释放
     */
    @Override
    public void release() {
        // Tears down in order: engine, camera, sync server, record task, listeners, loaded
        // features, activation manager, then the base class. Listeners are cleared before the
        // other teardown calls, so they hear nothing from them.
        if (recognitionEngine != null) {
            //逆初始化算法引擎
            recognitionEngine.unInit();
            recognitionEngine = null;
        }
        if (CameraManager.getInstance().isOpen()) {
            CameraManager.getInstance().release();
        }
        if (syncServer.isRunning()) {
            syncServer.stop();
        }
        //定时任务
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        callbacks.clear();
        //销毁特征值
        if (learnManager.isReady()) {
            learnManager.release();
        }
        activationManager.release();
        super.release();
    }
}

/*
 * Gathers every event the middleware raises toward the app into one interface the app implements.
 * All methods are void except onModelUpdate, whose return value decides how a model change goes
 * on. The example implements each one by printing its arguments and returns 0 from onModelUpdate.
 */
package com.welrarex.middleware.callback;

/**
 * 中台事件回调, implemented by the app.
 */
public interface MiddlewareEventCallback {
    /**
     * @param code 0 ok, 1 expired, 2-4 activation failure, 5 feature load failed, 6 api below 21, 8 model load failed
     */
    void onInit(int code);

    void onUnbindDevice(boolean success, int err);

    /**
     * @param estimatedMillis time the feature rebuild is expected to take
     * @return 1 keep the current model, 2 defer until configureModel, anything else use the new model
     */
    int onModelUpdate(long estimatedMillis);

    void onBeginLoadFeature();

    void onBatchLearn();

    /**
     * @param result 0 empty list, -1 not ready, -2 pre.db unavailable, else the count learned
     */
    void onPreLearn(int result);

    void onClearFeature();

    /**
     * @param type 0 feature load, 1 model download, 2 feature import
     */
    void onLoadProgressChange(int percent, int type);

    void onUpgradeModel(boolean success, int code);

    void onUpdateStoreInfoResult(boolean result);
}

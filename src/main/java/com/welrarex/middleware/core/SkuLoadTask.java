/*
 * Brings one sku fully back into recognition on a worker thread. It reads the sku's stored
 * features from the database and marks the sku enabled there. It then hands those features to the
 * core's learn manager and logs how many were loaded. When the middleware instance is not yet
 * created, nothing at all changes.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureStore;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.log.LogcatManager;

/**
 * Loads all the features of a sku that is loaded only as averages, or disabled for being idle, in
 * place of what the gallery holds of it.
 */
public class SkuLoadTask implements Runnable {
    private final String sku;

    public SkuLoadTask(String sku) {
        this.sku = sku;
    }

    @Override
    public void run() {
        MiddlewareCore core = (MiddlewareCore) Middleware.getInstance();
        if (core == null) {
            return;
        }
        FeatureStore store = FeatureDatabase.getInstance().getFeatureStore(sku);
        FeatureDatabase.getInstance().setFeatureEnabled(sku, true);
        core.getLearnManager().loadSku(sku, store);
        LogcatManager.printLogcat("sku %s loaded %d features", sku, store.features.size());
    }
}

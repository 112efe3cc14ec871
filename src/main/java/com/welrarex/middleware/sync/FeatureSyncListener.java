/*
 * Implemented by the gallery so SyncServer can decide whether to ask for an offered feature. It
 * also returns a feature that a peer requests and stores one that arrives.
 */
package com.welrarex.middleware.sync;

import com.welrarex.middlewareInterface.bean.FeatureResult;

/**
 * What the sync server asks of the gallery; called on the server's thread.
 */
public interface FeatureSyncListener {
    /**
     * @return whether a feature of sku, computed with the model, is wanted here
     */
    boolean checkSync(String sku, String model);

    void onFeatureReceived(FeatureResult featureResult);

    /**
     * @return the feature a peer asked for, or null
     */
    FeatureResult loadFeatureResult(String sku, String fid);
}

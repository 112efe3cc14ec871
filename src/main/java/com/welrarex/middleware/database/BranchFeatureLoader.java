/*
 * Builds a FeatureStore from the feature database. It first purges expired usage entries and
 * counts the stored features, then gives the store that count and the listener. Up to 100 rows
 * load in a single call; above that, the calling thread and a pool thread each fill part of the
 * same store in parallel. The caller blocks on a one-shot latch until the pool thread finishes,
 * then averages are computed and the store is returned.
 */
package com.welrarex.middleware.database;

import android.util.Log;

import com.welrarex.middleware.bean.FeatureStore;
import com.welrarex.middleware.callback.CameraCallback;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BranchFeatureLoader {

    /**
     * Has a count of one and is released by the pool thread after its share is loaded.
     */
    private final CountDownLatch otherHalf = new CountDownLatch(1);

    public FeatureStore features = new FeatureStore();

    public FeatureStore loadFeatures(CameraCallback progressListener){
        //清理过期的特征值
        List<String> usageList = FeatureDatabase.getInstance().cleanExpiredUsage();
        //统计当前特征库中特征值的数量
        final int total = FeatureDatabase.getInstance().countFeatures();

        Log.e("HHHHHHHH","total "+total);

        features.setProgressListener(total,progressListener);

        // The IDs returned by the expiry cleanup go to the store before any feature row is added.
        features.setFilterIds(usageList);
        LogcatManager.printLogcat("BranchFeatureLoader start load %d", total);
        //如果超过100个，则分两步加载
        if (total > 100) {
            // Example: total 201 gives half 100, so the caller's call gets arguments (100, 0) and
            // the pool thread's call gets (101, 100).
            final int half = total /2;
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                @Override
                public void run() {
                    //加载另一半数据
                    FeatureDatabase.getInstance().loadFeatures(features, total - half, half);
                    otherHalf.countDown();
                    LogcatManager.printLogcat("BranchFeatureLoader2 unlock");
                }
            });
            //加载一半数据
            FeatureDatabase.getInstance().loadFeatures(features, half, 0);
            LogcatManager.printLogcat("BranchFeatureLoader1 unlock");
            // Waits until the pool thread has loaded its half.
            try {
                otherHalf.await();
            } catch (InterruptedException e) {
                // If the wait is interrupted, the interrupt flag is restored and averaging goes
                // ahead without waiting for the pool thread's share.
                Thread.currentThread().interrupt();
            }
        } else {
            FeatureDatabase.getInstance().loadFeatures(features, total, 0);
        }
        features.computeAverages();
        LogcatManager.printLogcat("BranchFeatureLoader load end %d", features.features.size());
        return features;
    }
}

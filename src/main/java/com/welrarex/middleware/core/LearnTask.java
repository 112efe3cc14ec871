/*
 * A runnable that acts on a confirmed recognition according to the flags set before run. Run
 * order: the sku is loaded in full first, then the last search's candidates are collected in
 * always-learn mode, and finally the confirmed picture's feature is stored, added to the gallery,
 * uploaded and sent. Loading comes first because loadSku replaces the sku's whole entry list,
 * which would discard an entry added before it. run returns at once when no MiddlewareCore exists.
 */
package com.welrarex.middleware.core;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.collect.Collector;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.network.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Learns from a confirmed recognition: stores the confirmed picture's feature, loads the sku in
 * full when it was only averaged, and in always-learn mode sends the ranked pictures to the
 * collection.
 */
public class LearnTask implements Runnable {
    /**
     * Created lazily and shared by every task.
     */
    private static Collector collector;

    private boolean always;
    private boolean learn;
    private boolean load;
    private float[] features;
    private String imgPath;
    private String sku;
    private String name;

    public void setAlways(boolean always) {
        this.always = always;
    }

    public void setLearn(boolean learn) {
        this.learn = learn;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public void setFeatures(float[] features) {
        // Cloned, so the rounding done by toText below changes only this copy.
        this.features = features == null ? null : features.clone();
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        MiddlewareCore core = (MiddlewareCore) Middleware.getInstance();
        if (core == null) {
            return;
        }
        if (load) {
            new SkuLoadTask(sku).run();
        }
        if (always) {
            collect(core);
        }
        if (learn && features != null && imgPath != null) {
            // toText rounds features in place, so the stored text and the vector added to the
            // gallery agree.
            String text = CountThresholds.toText(features);
            long id = FeatureDatabase.getInstance().insertFeatureAndPic(sku, imgPath, text, 0);
            // The row id becomes the feature id; adding it with type 0 just after a confirmation
            // lets revokeSku delete it again.
            core.getLearnManager().addFeature(new Feature(sku, features, String.valueOf(id)), false, 0);
            String productName = TextUtils.isEmpty(name) ? FeatureDatabase.getInstance().getName(sku) : name;
            // The picture is labelled sku_name when a name is known from the setter or the
            // database, otherwise with the sku alone.
            ApiClient.uploadPicture(TextUtils.isEmpty(productName) ? sku : sku + "_" + productName,
                    core.getDeviceSerial(), imgPath, false, null);
            FeatureExtractor.resize(imgPath);
            core.sendFeature(String.valueOf(id), sku);
        }
    }

    /**
     * Sends the last recognition's candidates, in rank order, each with its picture: the confirmed
     * one with the current picture, the others with the picture of the feature they matched.
     */
    private void collect(MiddlewareCore core) {
        if (collector == null) {
            collector = new Collector(core.getContext());
        }
        // The timestamp gives every collection its own temporary folder.
        File dir = new File(collector.getCollectDir(), "temp_" + System.currentTimeMillis());
        dir.mkdirs();
        List<CollectBean> ranks = new ArrayList<>();
        for (String candidate : core.getResults()) {
            CollectBean bean = new CollectBean();
            // Only the confirmed sku is marked as both hit and selected; core.getResults supplies
            // the rank order.
            bean.hit = bean.selected = candidate.equals(sku);
            if (bean.hit) {
                File whole = new File(dir, "whole.png");
                // The current photo goes through a temporary file that is deleted once it has been
                // decoded.
                core.saveWholePhoto(whole.getPath());
                bean.image = BitmapFactory.decodeFile(whole.getPath());
                whole.delete();
            } else {
                String id = core.getLearnManager().lastMatchId(candidate);
                // A candidate with no remembered match, or no stored picture, is sent without an
                // image.
                String picture = id == null ? null : FeatureDatabase.getInstance().getPicPath(id);
                bean.image = TextUtils.isEmpty(picture) ? null : BitmapFactory.decodeFile(picture);
            }
            ranks.add(bean);
        }
        collector.collect(dir, ranks);
    }
}

/*
 * Stores feature vectors and per-sku match scores. A feature whose sku is in filterIds goes into a
 * per-sku AveragedFeature; any other feature goes into features, plus a MatchInfo in an id-ordered
 * set in zeroMatches or nonZeroMatches, chosen by whether its score is exactly zero.
 * computeAverages runs after the additions and turns each accumulated average into up to two extra
 * features, listed in zeroMatches with score 2.0. The maps are concurrent, and set updates
 * synchronize on the store; after each direct add, a registered listener is cast to MiddlewareCore
 * and told the feature count against maxSize.
 */
package com.welrarex.middleware.bean;

import com.welrarex.middleware.callback.CameraCallback;
import com.welrarex.middleware.core.MiddlewareCore;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 特征和识别信息存储
 */
public class FeatureStore {

    /**
     * Orders by ids parsed as ints, so every id must be a numeric string or parseInt throws; "10"
     * sorts after "9", unlike string order. Distinct objects with equal ids compare as -1 rather
     * than 0, so a TreeSet using this keeps both.
     */
    public static final Comparator ID_ORDER = (Comparator<MatchInfo>) (o1, o2) -> {
        if (o1 == o2) {
            return 0;
        }
        return Integer.parseInt(o1.id) > Integer.parseInt(o2.id) ? 1 : -1;
    };

    public List<Feature> features;
    /**
     * Keyed by sku; each set holds the MatchInfo entries of that sku's features.
     */
    public Map<String, SortedSet<MatchInfo>> zeroMatches = new ConcurrentHashMap<>();
    public Map<String, SortedSet<MatchInfo>> nonZeroMatches = new ConcurrentHashMap<>();
    public List<String> filterIds;
    public Map<String, AveragedFeature> averages;
    private CameraCallback progressListener;
    /**
     * Total passed to the listener with the current count, for example 37 of 200.
     */
    private int maxSize;

    public FeatureStore() {
        features = new CopyOnWriteArrayList<>();
        averages = new ConcurrentHashMap<>();
    }

    public void setProgressListener(int maxSize, CameraCallback progressListener) {
        this.progressListener = progressListener;
        this.maxSize = maxSize;
    }

    /**
     * 添加特征向量及其分数信息
     *
     * @param feature 特征向量
     * @param score   特征向量对应score值
     * @param type    类型
     */
    public void addFeature(Feature feature, float score, int type) {
        // 若特征对应sku在过滤列表中，则只做特征值合并，存于averages中
        if (filterIds != null && filterIds.contains(feature.getSku())) {
            // score为1时忽略
            if (score == 1.0f) {
                // Filtered features with a score of exactly 1.0 are dropped entirely, neither
                // averaged nor stored.
                return;
            }
            // Locks the store so that two threads cannot both see no entry and each create an
            // AveragedFeature for the same sku, and so that accumulate calls do not interleave.
            synchronized (this) {
                AveragedFeature avgFeature = averages.get(feature.getSku());
                if (avgFeature == null) {
                    avgFeature = new AveragedFeature();
                    averages.put(feature.getSku(), avgFeature);
                }
                avgFeature.accumulate(feature);
            }
        } else {
            feature.setDynamic(score == 0.0f);
            this.features.add(feature);
            // 实例化MatchInfo类存放分数信息
            MatchInfo matchInfo = new MatchInfo();
            matchInfo.score = score;
            matchInfo.id = feature.getId();
            matchInfo.type = type;
            // 按score是否为0分开存储
            Map<String, SortedSet<MatchInfo>> matches;
            // Exact float comparison: only a score of 0.0 goes to zeroMatches, and something like
            // 0.0001 goes to nonZeroMatches.
            if (score == 0.0f) {
                matches = this.zeroMatches;
            } else {
                matches = this.nonZeroMatches;
            }
            // 同步添加匹配信息
            synchronized (this) {
                SortedSet<MatchInfo> id_score = matches.get(feature.getSku());
                // 为空则新建 按id排序
                if (id_score == null) {
                    id_score = new TreeSet<>(ID_ORDER);
                    id_score.add(matchInfo);
                    matches.put(feature.getSku(), id_score);
                } else {
                    id_score.add(matchInfo);
                }
            }
            if (this.progressListener != null) {
                // The count covers every feature in the list, including any added earlier by
                // computeAverages.
                int size = this.features.size();
                ((MiddlewareCore) progressListener).notifyFeatureProgress(size, maxSize);
            }
        }

    }

    /**
     * Builds a new HashMap, but its values are the same SortedSet instances, so changes through
     * the result reach the store's sets.
     */
    public Map<String, SortedSet<MatchInfo>> getZeroMatches() {
        Map<String, SortedSet<MatchInfo>> copyMatches = new HashMap<>();
        final Set<String> keySet = zeroMatches.keySet();
        for (String key : keySet) {
            copyMatches.put(key, zeroMatches.get(key));
        }
        return copyMatches;
    }

    public Map<String, SortedSet<MatchInfo>> getNonZeroMatches() {
        Map<String, SortedSet<MatchInfo>> copyMatches = new HashMap<>();
        final Set<String> keySet = nonZeroMatches.keySet();
        for (String key : keySet) {
            copyMatches.put(key, nonZeroMatches.get(key));
        }
        return copyMatches;
    }

    public void setFilterIds(List<String> filterIds) {
        this.filterIds = filterIds;
    }

    public void computeAverages() {
        // Ids count up from Integer.MIN_VALUE, giving "-2147483648", "-2147483647" and so on, the
        // smallest ints, so these entries sort at the front of their sku's set.
        int id = Integer.MIN_VALUE;
        final Set<String> strings = averages.keySet();
        for (String sku : strings) {
            AveragedFeature averagedFeature = this.averages.get(sku);
            if (averagedFeature != null) {
                averagedFeature.average();
                // sumSecond stays null when a sku got only one vector; addFeatureVector then
                // returns without adding a second feature.
                addFeatureVector(averagedFeature.sku, String.valueOf(id++), averagedFeature.sumFirst);
                addFeatureVector(averagedFeature.sku, String.valueOf(id++), averagedFeature.sumSecond);
            }
        }
    }

    /**
     * Score 2.0 and type 0 mark average-derived entries; they always go into zeroMatches, without
     * the lock and without a progress notification.
     */
    void addFeatureVector(String sku, String id, float[] avgVec) {
        if (avgVec == null) {
            return;
        }
        Feature feature = new Feature(sku, avgVec, id);
        MatchInfo matchInfo = new MatchInfo();
        matchInfo.score = 2.0f;
        matchInfo.id = id;
        matchInfo.type = 0;
        SortedSet<MatchInfo> id_score = zeroMatches.get(feature.getSku());
        if (id_score == null) {
            id_score = new TreeSet<>(ID_ORDER);
            zeroMatches.put(feature.getSku(), id_score);
        }
        id_score.add(matchInfo);

        this.features.add(feature);
    }

    /**
     * equals and hashCode use only id, but the sorted sets order and dedupe through ID_ORDER
     * instead.
     */
    public static class MatchInfo {
        public float score;
        public String id;
        public int type;

        @Override
        public String toString() {
            return "Info{" +
                    "scores=" + score +
                    ", id='" + id + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MatchInfo that = (MatchInfo) o;

            return id != null ? id.equals(that.id) : that.id == null;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }

    /**
     * Keeps two running sums per sku. The first vector seeds sumFirst and the second seeds
     * sumSecond. After that, useFirst flips on each add, so the two sums take turns: for v1 to v5,
     * sumFirst gets v1 and v4 (count 2) and sumSecond gets v2, v3 and v5 (count 3).
     */
    public class AveragedFeature {
        float[] sumFirst;
        float[] sumSecond;
        float countFirst = 0;
        float countSecond = 0;
        boolean useFirst;
        String sku;

        public void accumulate(Feature feature) {
            this.sku = feature.getSku();
            if (sumFirst == null) {
                // Keeps the feature's own array rather than a copy, so later additions and
                // average() change that feature's vector in place.
                sumFirst = feature.getVector();
                countFirst = 1;
            } else if (sumSecond == null) {
                sumSecond = feature.getVector();
                countSecond = 1;
            } else {
                if (useFirst) {
                    addVector(sumFirst, feature.getVector());
                    countFirst++;
                } else {
                    addVector(sumSecond, feature.getVector());
                    countSecond++;
                }
            }
        }

        /**
         * Divides in place, looping over sumFirst's length, so a non-null sumSecond must be the
         * same length. The countSecond check keeps a null sumSecond from being touched.
         */
        void average() {
            for (int i = 0; i < sumFirst.length; i++) {
                if (countFirst > 0) {
                    sumFirst[i] /= countFirst;
                }
                if (countSecond > 0) {
                    sumSecond[i] /= countSecond;
                }
            }
        }

        void addVector(float[] a, float[] b) {
            if (a.length != b.length) {
                // A vector of a different length is skipped without flipping useFirst, so the next
                // vector goes to the same sum.
                return;
            }
            useFirst = !useFirst;
            for (int i = 0; i < a.length; i++) {
                a[i] += b[i];
            }
        }

    }
}

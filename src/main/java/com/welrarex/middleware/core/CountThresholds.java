/*
 * Holds every sku's features in memory and ranks skus by cosine similarity to a query vector,
 * remembering the last search so a later confirmation, its undo and a reorder can act on the
 * entries that search matched. loadFeatures optionally re-extracts stored pictures under the
 * current model, builds the entries outside the lock and swaps them in under it, then re-learns
 * pre-learned rows. The gallery, the averaged and pending sets and the last-search fields are
 * shared state guarded by this object's monitor. search must come before updateSku, and updateSku
 * before revokeSku; each new search, reload, rename or clear drops that chain.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.text.TextUtils;

import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.bean.FeatureStore;
import com.welrarex.middleware.bean.PicRecord;
import com.welrarex.middleware.callback.CameraCallback;
import com.welrarex.middleware.database.BranchFeatureLoader;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Predicate;

import search.core.ProgressListener;
import search.core.ScoredItem;

/**
 * 特征库: the features of every sku in memory, searched by cosine similarity. It keeps the last
 * search so that the confirmation, its undo and the reorder can refer to it.
 */
public class CountThresholds {
    /**
     * Most plain (score 0) features a sku keeps.
     */
    public static int normalFeatureLimit = 30;
    /**
     * Most distinct (score 1) features a sku keeps.
     */
    public static int fastFeatureLimit = 10;
    /**
     * With sv, a sku whose best similarity is below this is left out of the result.
     */
    static final float SV_THRESHOLD = 0.8f;

    /**
     * One feature of the gallery.
     */
    static class Entry {
        final Feature feature;
        /**
         * 0 for a plain feature, 1 for a distinct one; canAdd counts only the 0s and
         * removeFastLearn drops only the 1s.
         */
        final float score;
        final int type;
        /**
         * Bumped by updateSku and reorder and lowered by revokeSku, never below zero; search uses
         * it to break similarity ties within a sku.
         */
        int hits;

        Entry(Feature feature, float score, int type) {
            this.feature = feature;
            this.score = score;
            this.type = type;
        }
    }

    /**
     * Keyed by sku. removeEntries drops a key once its list empties, but loadSku can leave an
     * empty list under a key.
     */
    private final Map<String, List<Entry>> gallery = new LinkedHashMap<>();
    /**
     * Skus loaded only as their averaged vectors.
     */
    private final Set<String> averaged = new HashSet<>();
    /**
     * Skus disabled for being idle, so not loaded at all.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Volatile because isReady reads it without taking the lock that loadFeatures and release
     * write it under.
     */
    private volatile boolean ready;
    private Context context;

    /**
     * Non-null means a search is waiting to be confirmed; forgetSearch resets it together with the
     * four fields below.
     */
    private float[] lastQuery;
    /**
     * Only the skus search returned, each with the entry that gave its best similarity.
     */
    private final Map<String, Entry> lastMatches = new HashMap<>();
    /**
     * Set by updateSku. addFeature stores in learnedId the first type-0 feature later added for
     * confirmedSku, and revokeSku consumes all three.
     */
    private boolean lastConfirmed;
    private String confirmedSku;
    private String learnedId;

    public boolean isReady() {
        return ready;
    }

    /**
     * Keeps the context and tidies the tables before a load.
     */
    public void prepare(Context context) {
        this.context = context;
        // The tables are tidied here, before any loadFeatures.
        FeatureDatabase.getInstance().initTables();
    }

    /**
     * Loads the gallery from the database. With updateModel, or in mode 2, the features of the
     * stored pictures are first computed again with the model now loaded, and the pre-learned rows
     * learned again once the gallery is loaded; mode 1 also learns the pictures of the
     * AI_Pic_Backup/&lt;sku&gt;/ folders that have no feature yet.
     *
     * @param listener the core, which gets the progress
     * @return whether the gallery is ready
     */
    public boolean loadFeatures(boolean updateModel, int mode, CameraCallback listener) {
        // The cast comes before the try, so a listener that is not a MiddlewareCore throws instead
        // of making the method return false.
        MiddlewareCore core = (MiddlewareCore) listener;
        FeatureDatabase database = FeatureDatabase.getInstance();
        try {
            if (updateModel || mode != 0) {
                Set<String> known = new HashSet<>();
                for (PicRecord record : database.getPicList(false)) {
                    known.add(record.path);
                    // A fresh array per picture, because extractPhotoFeature fills it and toText
                    // rounds it in place.
                    float[] feature = new float[ModelManager.getFeatureDim()];
                    // A record with an empty path, or one whose extraction fails, keeps its old
                    // feature text and version.
                    if (!TextUtils.isEmpty(record.path) && core.extractPhotoFeature(feature, record.path)) {
                        database.updateFeatureVersion(record.fid, toText(feature), ModelManager.getInstance().getVersion());
                    }
                }
                database.clearFeatureTable();
                if (mode == 1) {
                    // The paths just re-extracted are passed in so that folder pictures already
                    // stored are not inserted a second time.
                    learnFolders(core, known);
                }
            }
            // Loading and building entries happen outside the lock, so searches keep running on
            // the old gallery until the swap below.
            FeatureStore store = new BranchFeatureLoader().loadFeatures(listener);
            Map<String, List<Entry>> loaded = entriesOf(store, listener);
            Set<String> disabled = database.getSkuSet();
            synchronized (this) {
                gallery.clear();
                gallery.putAll(loaded);
                averaged.clear();
                averaged.addAll(store.averages.keySet());
                pending.clear();
                pending.addAll(disabled);
                // Only disabled skus that did not load anyway stay pending.
                pending.removeAll(loaded.keySet());
                // The remembered matches point at entries that were just replaced.
                forgetSearch();
                ready = true;
            }
            if (updateModel || mode != 0) {
                // Runs after the swap because it removes entries from the new gallery.
                preLearnAgain(database);
            }
            LogcatManager.printLogcat("CountThresholds load %d features", count());
            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false; if it comes before the swap, the
            // previous gallery and ready flag stay as they were.
            LogcatManager.printLogcat(e);
            return false;
        }
    }

    /**
     * Learns each pre-learned row again from pre.db under the model now loaded, in place of its old
     * row; the old rows that can't be learned again are cleared.
     */
    private void preLearnAgain(FeatureDatabase database) {
        PreLearner learner = new PreLearner();
        if (learner.beginLearn()) {
            for (FeatureRecord record : database.getFeatureRecords()) {
                // Learning passes the record's name as a where-argument; only when it succeeds are
                // the old row and its in-memory entry removed, with the category used as the sku.
                if (learner.learn(record.category, record.name, "=?", new String[]{record.name})) {
                    database.removeFeature(record.id);
                    removeFeature(record.category, record.id);
                }
            }
            learner.endLearn();
        }
        // Runs even when beginLearn fails and nothing was learned again.
        database.clearFeatures();
    }

    private void learnFolders(MiddlewareCore core, Set<String> known) {
        // Each subfolder's name is taken as the sku of the pictures in it; listFiles returns null
        // when the folder is missing.
        File[] skuDirs = new File(context.getExternalFilesDir(null), "AI_Pic_Backup").listFiles();
        if (skuDirs == null) {
            return;
        }
        for (File skuDir : skuDirs) {
            File[] pictures = skuDir.listFiles();
            if (pictures == null) {
                continue;
            }
            for (File picture : pictures) {
                float[] feature = new float[ModelManager.getFeatureDim()];
                if (!known.contains(picture.getPath()) && core.extractPhotoFeature(feature, picture.getPath())) {
                    // A file name containing "_HQ" is stored with score 1, any other with 0.
                    FeatureDatabase.getInstance().insertFeatureAndPic(skuDir.getName(), picture.getPath(), toText(feature),
                            picture.getName().contains("_HQ") ? 1 : 0);
                }
            }
        }
    }

    /**
     * The store's features as entries by sku, each with the score and type the store keeps for it.
     *
     * @param listener told of each entry made, or null
     */
    private static Map<String, List<Entry>> entriesOf(FeatureStore store, ProgressListener listener) {
        Map<String, FeatureStore.MatchInfo> infos = new HashMap<>();
        // The non-zero map is read second, so its info wins when an id appears in both.
        for (Map<String, SortedSet<FeatureStore.MatchInfo>> matches : new Map[]{store.zeroMatches, store.nonZeroMatches}) {
            for (SortedSet<FeatureStore.MatchInfo> set : matches.values()) {
                for (FeatureStore.MatchInfo info : set) {
                    infos.put(info.id, info);
                }
            }
        }
        Map<String, List<Entry>> entries = new LinkedHashMap<>();
        int done = 0;
        for (Feature feature : store.features) {
            FeatureStore.MatchInfo info = infos.get(feature.getId());
            entries.computeIfAbsent(feature.getSku(), sku -> new ArrayList<>())
                    .add(new Entry(feature, info == null ? 0 : info.score, info == null ? 0 : info.type));
            if (listener != null) {
                // Progress is reported per feature against the store's total, for example 3 of
                // 120.
                listener.onProgress(++done, store.features.size());
            }
        }
        return entries;
    }

    /**
     * Features as stored: six decimals, comma-separated.
     */
    static String toText(float[] feature) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < feature.length; i++) {
            if (i > 0) {
                builder.append(",");
            }
            // Rounds to six decimals in the caller's array as well, so the stored text and the
            // vector match: 0.1234567 becomes round(123456.7) = 123457, then 0.123457.
            feature[i] = Math.round(feature[i] * 1000000) / 1000000.0f;
            builder.append(feature[i]);
        }
        return builder.toString();
    }

    /**
     * Cosine similarity accumulated in double; for a = [1,0] and b = [1,1], dot = 1, na = 1, nb =
     * 2, giving 1/√2 ≈ 0.707.
     */
    static float similarity(float[] a, float[] b) {
        if (a.length != b.length) {
            // Vectors of different lengths, for example from different models, score 0 instead of
            // throwing.
            return 0;
        }
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        // A zero vector scores 0, which avoids dividing by zero.
        return na == 0 || nb == 0 ? 0 : (float) (dot / Math.sqrt(na * nb));
    }

    /**
     * Ranks the skus by their best similarity to the feature, ties going to the more confirmed
     * feature.
     *
     * @param sv leave out the skus below {@link #SV_THRESHOLD}
     * @return at most topK skus, best first
     */
    public synchronized String[] search(float[] feature, boolean sv, int topK) {
        // A new search drops any earlier confirmation, so that confirmation can no longer be
        // revoked.
        forgetSearch();
        lastQuery = feature.clone();
        List<ScoredItem<Entry, Float>> ranked = new ArrayList<>();
        for (List<Entry> entries : gallery.values()) {
            Entry best = null;
            // -2 lies below the cosine range [-1, 1], so the first entry is always taken and best
            // is set before any tie test reads best.hits.
            float bestSimilarity = -2;
            for (Entry entry : entries) {
                float similarity = similarity(feature, entry.feature.getVector());
                // On equal similarity the entry with more hits wins, and with equal hits the
                // earlier one stays; reorder relies on this by moving an entry to the front.
                if (similarity > bestSimilarity || (similarity == bestSimilarity && entry.hits > best.hits)) {
                    best = entry;
                    bestSimilarity = similarity;
                }
            }
            // With sv, a sku whose best is 0.79 is left out and one at 0.80 is kept.
            if (best != null && (!sv || bestSimilarity >= SV_THRESHOLD)) {
                // The comparator reverses the float order, so that sorting puts higher
                // similarities first.
                ranked.add(new ScoredItem<>(best, bestSimilarity, (x, y) -> Float.compare(y, x)));
            }
        }
        Collections.sort(ranked);
        List<String> result = new ArrayList<>();
        for (ScoredItem<Entry, Float> item : ranked) {
            // A topK of zero or less returns nothing and records no matches.
            if (result.size() >= topK) {
                break;
            }
            String sku = item.getItem().feature.getSku();
            result.add(sku);
            lastMatches.put(sku, item.getItem());
        }
        return result.toArray(new String[0]);
    }

    private void forgetSearch() {
        lastQuery = null;
        lastMatches.clear();
        lastConfirmed = false;
        confirmedSku = null;
        learnedId = null;
    }

    /**
     * Confirms the last search as sku, counting a hit on the sku's matched feature.
     *
     * @return true when there was a search to confirm
     */
    public synchronized boolean updateSku(String sku) {
        // One confirmation per search: a second call returns false until the next search.
        if (lastQuery == null || lastConfirmed) {
            return false;
        }
        lastConfirmed = true;
        confirmedSku = sku;
        Entry matched = lastMatches.get(sku);
        // A sku outside the returned list is still confirmed but counts no hit.
        if (matched != null) {
            matched.hits++;
        }
        return true;
    }

    /**
     * Undoes the last confirmation of sku: its hit and the feature learned from it.
     *
     * @return whether there was such a confirmation
     */
    public boolean revokeSku(String sku) {
        String removeId;
        synchronized (this) {
            // Only the sku confirmed last can be revoked, and only once.
            if (!lastConfirmed || !TextUtils.equals(sku, confirmedSku)) {
                return false;
            }
            Entry matched = lastMatches.get(sku);
            if (matched != null && matched.hits > 0) {
                matched.hits--;
            }
            lastConfirmed = false;
            confirmedSku = null;
            removeId = learnedId;
            learnedId = null;
        }
        // The file and the database are changed outside the lock, and only when a feature was
        // learned from the confirmation.
        if (removeId != null) {
            FileUtils.deleteFile(FeatureDatabase.getInstance().getPicPath(removeId));
            FeatureDatabase.getInstance().deleteById(removeId);
            removeFeature(sku, removeId);
        }
        return true;
    }

    /**
     * Puts the sku's matched feature of the last search first, so it wins ties from now on.
     */
    public synchronized void reorder(String sku) {
        Entry matched = lastMatches.get(sku);
        List<Entry> entries = gallery.get(sku);
        // Nothing happens when the matched entry has left the sku's list since the search.
        if (matched != null && entries != null && entries.remove(matched)) {
            entries.add(0, matched);
            // Moving the entry to the front and counting a hit lets it win ties by hits, and by
            // position when hits are equal.
            matched.hits++;
        }
    }

    /**
     * @return the id of the feature sku matched in the last search, or null
     */
    synchronized String lastMatchId(String sku) {
        Entry matched = lastMatches.get(sku);
        return matched == null ? null : matched.feature.getId();
    }

    public synchronized boolean canAdd(String sku) {
        int normal = 0;
        List<Entry> entries = gallery.get(sku);
        if (entries != null) {
            for (Entry entry : entries) {
                // Only plain features count: with 29 it returns true, with 30 it returns false.
                if (entry.score == 0) {
                    normal++;
                }
            }
        }
        return normal < normalFeatureLimit;
    }

    /**
     * @return whether the sku is loaded only as its averages
     */
    public synchronized boolean isSkuActive(String sku) {
        return averaged.contains(sku);
    }

    /**
     * @return whether the sku is disabled for being idle and not loaded
     */
    public synchronized boolean isSkuPending(String sku) {
        return pending.contains(sku);
    }

    public synchronized boolean hasSku(String sku) {
        // Pending skus count as known even though they have no entries loaded.
        return gallery.containsKey(sku) || pending.contains(sku);
    }

    public synchronized Set<String> getSkus() {
        Set<String> skus = new HashSet<>(gallery.keySet());
        skus.addAll(pending);
        return skus;
    }

    public synchronized int count() {
        int count = 0;
        for (List<Entry> entries : gallery.values()) {
            count += entries.size();
        }
        return count;
    }

    /**
     * Adds a feature whose row the caller has stored.
     *
     * @param distinct a distinct (score 1) feature
     * @param type     0 learned here, 1 imported or synced, 2 pre-learned
     */
    public synchronized void addFeature(Feature feature, boolean distinct, int type) {
        gallery.computeIfAbsent(feature.getSku(), sku -> new ArrayList<>()).add(new Entry(feature, distinct ? 1 : 0, type));
        // A sku that gains a feature stops being pending.
        pending.remove(feature.getSku());
        // Only the first locally learned feature of the confirmed sku is recorded for revokeSku to
        // remove.
        if (type == 0 && lastConfirmed && learnedId == null && feature.getSku().equals(confirmedSku)) {
            learnedId = feature.getId();
        }
    }

    /**
     * Replaces the sku's entries (its averages) with the features of the store.
     */
    synchronized void loadSku(String sku, FeatureStore store) {
        // A sku missing from the store is left with an empty list under its key.
        gallery.put(sku, entriesOf(store, null).getOrDefault(sku, new ArrayList<>()));
        averaged.remove(sku);
        pending.remove(sku);
    }

    public synchronized void removeSku(String sku) {
        gallery.remove(sku);
        averaged.remove(sku);
        pending.remove(sku);
        lastMatches.remove(sku);
    }

    /**
     * Renames oldSku to newSku, in memory and in the database.
     *
     * @return false when oldSku is unknown or newSku empty
     */
    public boolean reviseSku(String newSku, String oldSku) {
        synchronized (this) {
            if (TextUtils.isEmpty(newSku) || !gallery.containsKey(oldSku)) {
                return false;
            }
            List<Entry> entries = gallery.remove(oldSku);
            for (Entry entry : entries) {
                entry.feature.setSku(newSku);
            }
            // If newSku already exists, the renamed entries are appended to its list.
            gallery.computeIfAbsent(newSku, sku -> new ArrayList<>()).addAll(entries);
            if (averaged.remove(oldSku)) {
                averaged.add(newSku);
            }
            // The remembered matches are keyed by the old sku.
            forgetSearch();
        }
        // The database rename runs outside the lock, after memory has already changed.
        FeatureDatabase.getInstance().renameFeature(newSku, oldSku, false);
        return true;
    }

    public synchronized void removeFeature(String sku, String id) {
        removeEntries(sku, entry -> entry.feature.getId().equals(id));
    }

    /**
     * Drops the sku's distinct (score 1) features.
     */
    public synchronized void removeFastLearn(String sku) {
        removeEntries(sku, entry -> entry.score == 1);
    }

    /**
     * Drops the sku's entries that match, and the sku once it has none.
     */
    private void removeEntries(String sku, Predicate<Entry> match) {
        List<Entry> entries = gallery.get(sku);
        if (entries == null) {
            return;
        }
        entries.removeIf(match);
        if (entries.isEmpty()) {
            // Removing the key makes hasSku and getSkus stop reporting the sku unless it is
            // pending.
            gallery.remove(sku);
        }
    }

    /**
     * Empties the gallery; it stays ready for learning.
     */
    public synchronized void clear() {
        // ready is left as it is, so features can still be added.
        gallery.clear();
        averaged.clear();
        pending.clear();
        forgetSearch();
    }

    public synchronized void release() {
        clear();
        ready = false;
    }

    /**
     * @return the model version the features belong to
     */
    public int getVersion() {
        return ModelManager.getInstance().getVersion();
    }
}

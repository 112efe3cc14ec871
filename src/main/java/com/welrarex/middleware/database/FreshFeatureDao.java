/*
 * Reads and writes the FRESH feature table, plus the linked PIC and USAGE tables, on a
 * SQLiteDatabase supplied by the caller. Each FRESH row holds a TYPE, a SCORES value, the model
 * VERSION when it was written, and an ENABLE flag where 0 means enabled. The loaders parse each
 * FEATURE string into a float array, skip strings that fail to parse, and add the rest to a
 * FeatureStore. The cleanup methods delete rows by category, id, type, version or score; some also
 * remove PIC rows and image files.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.bean.FeatureStore;
import com.welrarex.middleware.core.CountThresholds;
import com.welrarex.middleware.core.ModelManager;
import com.welrarex.middleware.utils.FeatureParser;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FreshFeatureDao {

    /**
     * 插入参考特征，即曾经匹配过的高分特征（type = 0）
     *
     * @param category 商品plu
     * @param feature  特征字符串
     * @param threshold 特征值对应的分数
     * @param db 数据库
     * @return
     */
    public long insertScoredFeature(String category, String feature, float threshold, SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put("CATEGORY", category);
        values.put("FEATURE", feature);
        values.put("SCORES", threshold);
        // The version is taken from ModelManager at insert time; the loaders later keep only rows
        // whose VERSION matches Middleware's model version.
        values.put("VERSION", ModelManager.getInstance().getVersion());
        values.put("TYPE", 0);
        // SQLiteDatabase.insert returns the new row ID, or -1 if the insert fails.
        return db.insert("FRESH", null, values);
    }

    /**
     * 插入预录特征（type = 1）和冷启动插入的特征（type = 2）
     *
     * @param category 商品plu
     * @param feature  特征值（json字符串）
     * @param type     1:预录特征；2:冷启动插入特征
     * @param name     商品名称
     * @param db       数据库
     * @return
     */
    public long insertNamedFeature(String category, String feature, int type, String name, SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put("CATEGORY", category);
        values.put("FEATURE", feature);
        // Named features always start with a score of 0.0, so deleteDuplicates caps them with
        // normalFeatureLimit.
        values.put("SCORES", 0.0f);
        values.put("VERSION", ModelManager.getInstance().getVersion());
        values.put("TYPE", type);
        values.put("NAME", name);
        return db.insert("FRESH", null, values);
    }

    /**
     * 更新特征
     *
     * @param id 参考特征主键
     * @param feature    新特征值
     * @param version    特征值的模型版本号
     * @param db
     */
    public void updateFeature(String id, String feature, int version, SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        values.put("FEATURE", feature);
        values.put("VERSION", version);
        // Only FEATURE and VERSION change; SCORES, TYPE and CATEGORY are left as they are.
        db.update("FRESH", values, "ID=?", new String[]{id});
    }

    /**
     * 从数据库中加载特征值
     * @param db
     * @param featureStore
     * @param limit
     * @param offset
     */
    public void loadFeatures(SQLiteDatabase db, FeatureStore featureStore, int limit, int offset) {
        int getOnce = 200;
        int loaded = 0;
        int step = 0;
        // Only enabled rows (ENABLE = 0) that match this model version are read, so fewer rows
        // than countFeatures reports may exist.
        String version = Middleware.getInstance().getModelVersion();
        while (loaded < limit) {
            // Pages hold at most 200 rows. Example: with limit 450 and offset 100, the queries are
            // LIMIT 200 OFFSET 100, LIMIT 200 OFFSET 300, then LIMIT 50 OFFSET 500.
            int nextGet = loaded + getOnce > limit ? limit - loaded : getOnce;
            Cursor cursor = db.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES,TYPE FROM FRESH WHERE ENABLE = ? AND VERSION = ? LIMIT ? OFFSET ?"
                    , new String[]{"0", version, String.valueOf(nextGet), String.valueOf(step * getOnce + offset)});
            // An empty page means the matching rows have run out before the limit was reached, so
            // the load stops early.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            while (!cursor.isAfterLast()) {
                String category = cursor.getString(0);
                String featureString = cursor.getString(1);
                String featureId = cursor.getString(2);
                //解析并生成特征值们
                float[] feature = FeatureParser.parseFeature(featureString);
                //如果特征值解析出错 则跳过该特征
                if (feature != null) {
                    featureStore.addFeature(new Feature(category, feature, featureId), cursor.getFloat(3), cursor.getInt(4));
                }
                // Rows that fail to parse still count toward the limit, so the offsets stay
                // aligned with row positions.
                loaded++;
                cursor.moveToNext();
            }
            cursor.close();
            step++;
        }
    }


    /**
     * 删除同一商品下分数相同且数量超出上限的参考特征及其图片
     * @param db
     */
    public void deleteDuplicates(SQLiteDatabase db){
        //连接参考特征表和图片表，联合查询参考特征中，类别和分数相同且数量超出上限的特征
        Cursor cursor = db.rawQuery(String.format("SELECT A.ID,A.CATEGORY,A.SCORES,C.PATH " +
                "FROM FRESH A " +
                "LEFT JOIN (" +
                "SELECT CATEGORY,SCORES FROM FRESH GROUP BY CATEGORY,SCORES Having (COUNT(CATEGORY) > %d AND SCORES=0.0) OR (count(CATEGORY) > %d and SCORES=1.0)" +
                ") B " +
                "INNER JOIN PIC C " +
                "ON A.CATEGORY = B.CATEGORY and A.SCORES = B.SCORES and C.FID = A.ID " +
                "where B.CATEGORY IS NOT NULL " +
                "ORDER BY A.CATEGORY,A.SCORES,A.ID DESC",CountThresholds.normalFeatureLimit, CountThresholds.fastFeatureLimit), null);
        // On an empty result, isAfterLast is already true, so the loop does nothing.
        cursor.moveToFirst();
        String lastCategory = null;
        float lastScores = -1;
        int reuseCount = 0;
        // The rows come ordered by category, score and descending ID, so each (category, score)
        // group is walked newest-first. The counter restarts at 1 on each new group.
        while (!cursor.isAfterLast()) {
            String category = cursor.getString(1);
            float scores = cursor.getFloat(2);
            if (TextUtils.equals(category, lastCategory) && scores == lastScores) {
                //超出上限的重复特征，则直接删除数据
                reuseCount++;
                // Rows past the limit are deleted, which means the oldest IDs go first. Example:
                // with a limit of 5 and a group of 7, the 6th and 7th rows are deleted. A score of
                // 0 uses normalFeatureLimit; any other score uses fastFeatureLimit.
                if (reuseCount > (scores == 0 ? CountThresholds.normalFeatureLimit : CountThresholds.fastFeatureLimit)) {
                    String id = cursor.getString(0);
                    // The FRESH row, its PIC rows and the image file at the joined path are all
                    // removed together.
                    db.execSQL("DELETE FROM FRESH WHERE ID=?", new Object[]{id});
                    db.execSQL("DELETE FROM PIC WHERE FID=?", new Object[]{id});
                    FileUtils.deleteFile(cursor.getString(3));
                }
            } else {
                lastCategory = category;
                lastScores = scores;
                reuseCount = 1;
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * 通过商品编号删除参考特征
     * @param db
     * @param category 商品编号
     */
    public void deleteByCategory(SQLiteDatabase db, String category) {
        db.delete("FRESH", "CATEGORY=?", new String[]{category});
        // USAGE rows keyed by SKU equal to the category are cleared as well; PIC rows are left in
        // place.
        db.delete("USAGE","SKU=?",new String[]{category});
    }

    /**
     * Returns the ID of the row that sorts highest for the category, or null when the category has
     * no rows.
     */
    public String findLatestId(SQLiteDatabase db, String category) {
        Cursor cursor = db.query("FRESH", new String[]{"ID"}, "CATEGORY=?", new String[]{category}, null, null, "ID DESC");
        String lastId = null;
        if (cursor.moveToFirst()) {
            lastId = cursor.getString(cursor.getColumnIndex("ID"));
        }
        cursor.close();
        return lastId;
    }

    /**
     * 通过参考特征主键删除特征值
     * @param db
     * @param id
     */
    public void deleteById(SQLiteDatabase db, String id) {
        // Removes only the FRESH row; PIC rows and files that point at this ID stay.
        db.delete("FRESH", "ID=?", new String[]{id});
    }

    /**
     * 删除所有参考特征，
     * @param keepPre 若为true，只删除普通参考特征（type = 0）；若为false，删除所有特征
     * @param db
     */
    public void deleteFeatures(boolean keepPre, SQLiteDatabase db) {
        if (keepPre) {
            // TYPE 0 rows are removed while types 1 and 2 are kept; otherwise the whole table is
            // emptied.
            db.delete("FRESH", "TYPE=?", new String[]{String.valueOf(0)});
        } else {
            db.delete("FRESH",null,null);
        }
    }

    /**
     * The new value comes before the old one in the argument list; only FRESH rows are renamed.
     */
    public void renameCategory(SQLiteDatabase db, String newCategory, String category) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY", newCategory);
        db.update("FRESH", values, "CATEGORY=?", new String[]{category});
    }

    /**
     * 统计特征值数量
     * @param db
     * @return
     */
    public int countFeatures(SQLiteDatabase db) {
        // Counts every row, whatever its ENABLE, VERSION or TYPE, so this can be higher than the
        // number loadFeatures finds.
        int count = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM FRESH",  null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Returns null if no row has this ID.
     */
    public String getFeatureString(SQLiteDatabase db, String id) {
        String string = null;
        Cursor cursor = db.rawQuery("SELECT FEATURE FROM FRESH WHERE ID=?",  new String[]{id});
        if (cursor.moveToFirst()) {
            string = cursor.getString(0);
        }
        cursor.close();
        return string;
    }

    /**
     * 通过商品编号删除冷启动插入的特征（type = 2）
     * @param db
     * @param category
     */
    public void deleteCustomByCategory(SQLiteDatabase db, String category) {
        db.delete("FRESH", "CATEGORY=? AND TYPE=?",
                new String[]{category, String.valueOf(2)});
    }

    /**
     * 查询所有冷启动特征（type = 2）
     * @param db
     * @return
     */
    public List<FeatureRecord> listCustomFeatures(SQLiteDatabase db) {
        List<FeatureRecord> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT ID,NAME,CATEGORY FROM FRESH WHERE TYPE=?", new String[]{String.valueOf(2)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeatureRecord customFeature = new FeatureRecord();
            customFeature.id = cursor.getString(0);
            customFeature.name = cursor.getString(1);
            customFeature.category = cursor.getString(2);
            list.add(customFeature);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * 删除低版本的冷启动特征
     * @param db
     */
    public void deleteOldCustomFeatures(SQLiteDatabase db) {
        // Type 2 rows whose VERSION differs from ModelManager's current version are deleted; other
        // types are untouched.
        db.delete("FRESH", "TYPE=? AND VERSION != ?", new String[]{
                String.valueOf(2),
                String.valueOf(ModelManager.getInstance().getVersion())
        });
    }

    /**
     * 删除低版本的预录特征
     * @param db
     */
    public void deleteOldPreFeatures(SQLiteDatabase db) {
        // The same rule as deleteOldCustomFeatures, applied to type 1 rows.
        db.delete("FRESH", "TYPE=? AND VERSION != ?", new String[]{
                String.valueOf(1),
                String.valueOf(ModelManager.getInstance().getVersion())
        });
    }


    /**
     * 查询一个商品的参考特征信息
     * @param db
     * @param category
     * @return
     */
    public List<FeatureInfo> listFeaturesByCategory(SQLiteDatabase db, String category) {
        List<FeatureInfo> list = new ArrayList<>();
        // The left join keeps features that have no picture (their file is null); a feature with
        // several PIC rows yields one entry per picture.
        Cursor cursor = db.rawQuery("select A.ID,B.PATH,A.CATEGORY,A.SCORES from FRESH as A left join PIC as B ON A.ID = B.FID WHERE A.CATEGORY=?", new String[]{category});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeatureInfo feature = new FeatureInfo();
            feature.id = cursor.getString(0);
            feature.file = cursor.getString(1);
            feature.sku = cursor.getString(2);
            // A stored score of exactly 1 marks the entry as fast.
            feature.isFast = cursor.getFloat(3) == 1;
            list.add(feature);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * 查询所有存在分数为1的参考特征的商品编号（不包括预录特征）
     * @param db
     * @return
     */
    public List<String> listCategoriesWithScoreOne(SQLiteDatabase db) {
        final List<String> list = new ArrayList<>();
        // The score is bound as the string form of 1.0f, and GROUP BY returns each matching
        // category once.
        Cursor cursor = db.rawQuery("select CATEGORY from FRESH WHERE SCORES=? GROUP BY CATEGORY", new String[]{String.valueOf(1.0f)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }


    /**
     * 删除一个商品分数为1的参考特征（不包括预录特征）
     *
     * @param db SQLiteDatabase database.
     * @param category Commodity number.
     */
    public void deleteScoreOneByCategory(SQLiteDatabase db, String category) {
        // The IDs are read from FRESH before the FRESH rows are deleted, so that their PIC rows
        // can be found first. Image files are not removed here.
        Cursor cursor = db.rawQuery("select ID from FRESH WHERE SCORES=? AND CATEGORY=?", new String[]{String.valueOf(1.0f),category});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            //删除参考图片
            String id = cursor.getString(0);
            db.delete("PIC","FID = ?",new String[]{id});
            cursor.moveToNext();
        }
        cursor.close();
        db.delete("FRESH", "CATEGORY=? AND SCORES=?", new String[]{category, String.valueOf(1.0f)});
    }

    /**
     *  control the item enable.
     *
     * @param db SQLiteDatabase database.
     * @param category category value.
     * @param enable enable value.
     */
    public void setEnabled(SQLiteDatabase db, String category, boolean enable) {
        ContentValues values = new ContentValues();
        // The stored flag is inverted: enable true writes 0, which is the value loadFeatures
        // selects, and false writes 1.
        values.put("ENABLE", !enable ? 1 : 0);
        db.update("FRESH", values, "CATEGORY=?", new String[]{category});
    }


    /**
     * 加载一个商品的参考特征
     * @param db SQLiteDatabase database.
     * @param category Commodity number.
     * @return
     */
    public FeatureStore loadByCategory(SQLiteDatabase db, String category) {
        FeatureStore featureStore = new FeatureStore();
        // Unlike loadFeatures, the ENABLE flag is ignored here; only the model version and the
        // category filter rows.
        Cursor cursor = db.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES,TYPE FROM FRESH WHERE VERSION = ? AND CATEGORY = ?"
                , new String[]{Middleware.getInstance().getModelVersion(), category});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String c = cursor.getString(0);
            String featureString = cursor.getString(1);
            String featureId = cursor.getString(2);
            //解析并生成特征值们
            float[] feature = FeatureParser.parseFeature(featureString);
            //如果特征值解析出错 则跳过该特征
            if(feature==null) {
                cursor.moveToNext();
                continue;
            }
            featureStore.addFeature(new Feature(c, feature, featureId), cursor.getFloat(3), cursor.getInt(4));
            cursor.moveToNext();
        }
        cursor.close();
        return featureStore;
    }

    /**
     * 加载所有enable 为 1 的商品编号
     * @param db
     * @return
     */
    public Set<String> listEnabledCategories(SQLiteDatabase db) {
        Set<String> list = new HashSet<>();
        // ENABLE = 1 is the value setEnabled writes for false. The set removes repeated
        // categories.
        Cursor cursor = db.rawQuery("SELECT CATEGORY FROM FRESH WHERE ENABLE=?", new String[]{"1"});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
}

/*
 * Wraps one SQLite database, middleware.db, behind a process-wide singleton that callers use for
 * feature vectors, their pictures, recognition records, product names and last-use times. Each
 * public method opens the database through the shared DatabaseHelper and passes that
 * SQLiteDatabase to one or more DAO objects, which run the SQL. Only initTables and
 * insertFeatureAndPic wrap their steps in a transaction; the other methods that touch several
 * tables write them one after another. init must run before getInstance returns anything, and
 * DatabaseHelper builds or migrates the schema to version 13 the first time the file is opened.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.bean.FeatureStore;
import com.welrarex.middleware.bean.PicRecord;
import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureDatabase {
    private final DatabaseHelper dbHelper;
    private final FreshFeatureDao freshDao;
    private final PicDao picDao;
    private final RecordDao recordDao;
    private final NameDao nameDao;
    private final UsageDao usageDao;
    /**
     * Set once by init; a later init call keeps the first instance, even when given a different
     * Context.
     */
    private static FeatureDatabase instance;

    /**
     * Returns null until init has run.
     */
    public static FeatureDatabase getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new FeatureDatabase(context);
        }
    }

    /**
     * Calling getDatabase here opens the writable database at once, so onCreate or onUpgrade runs
     * during construction, before any DAO is used.
     */
    public FeatureDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
        Log.e("TTTTT", getDatabase().getPath());

        // The DAOs are built without a database; every call below hands them the SQLiteDatabase
        // from dbHelper.
        freshDao = new FreshFeatureDao();
        picDao = new PicDao();
        recordDao = new RecordDao();
        nameDao = new NameDao();
        usageDao = new UsageDao();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Both clean-up steps share one transaction: if either throws, the exception is printed and
     * swallowed, endTransaction runs without the success mark, and neither step's changes are
     * kept.
     */
    public void initTables() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            freshDao.deleteDuplicates(db);
            picDao.removeInvalidPics(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Passes true to deleteFeatures, whereas resetAll passes false; what the flag selects is
     * decided inside FreshFeatureDao.
     */
    public void resetFresh() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteFeatures(true, db);
    }

    public void clearPics() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        picDao.clearPics(db);
    }

    /**
     * The FRESH, PIC, NAME and USAGE clean-ups run one after another without a transaction, so a
     * failure partway leaves the earlier ones applied; RECORD is not touched.
     */
    public void resetAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteFeatures(false, db);
        picDao.clearPics(db);
        nameDao.clearNames(db);
        usageDao.clearUsage(db);

        // Deleting the folder and then asking getExternalFilesDir for it again, which creates the
        // directory, leaves an empty AI_Pic_Backup for new pictures.
        FileUtils.deleteDirectory(dbHelper.context.getExternalFilesDir(null).getPath() + "/AI_Pic_Backup");
        FileUtils.makeDir(dbHelper.context.getExternalFilesDir("AI_Pic_Backup").getPath());
    }

    /**
     * Used by cleanExpiredUsage for the longest-unused SKUs: removes the SKU's FRESH rows, its
     * picture rows and its USAGE row, with no shared transaction.
     */
    public void deleteUsageBySku(String sku) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteByCategory(db, sku);
        picDao.deletePicsBySku(db, sku);
        usageDao.deleteUsage(db, sku);
    }

    /**
     * Unlike deleteUsageBySku, only the custom FRESH rows for the SKU are removed; its pictures
     * and usage row stay.
     */
    public void deleteFeatureBySku(String sku) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteCustomByCategory(db, sku);
    }

    public void deleteById(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteById(db, id);
        picDao.deletePicById(db, id);
    }

    public String getFeature(String plu) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return freshDao.findLatestId(database, plu);
    }

    public void clearFeatures() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteOldCustomFeatures(db);
    }

    public void clearFeatureTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteOldPreFeatures(db);
    }

    public void removeFeature(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteById(db, id);
    }

    /**
     * The feature goes in first because its new row id is stored as the picture's FID, linking the
     * picture row to the feature saved with it in the same transaction. Returns that id, or -1
     * when either insert throws.
     */
    public long insertFeatureAndPic(String category, String imgPath, String feature, float scores) {
        long objID = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            objID = freshDao.insertScoredFeature(category, feature, scores, db);
            picDao.insertPic(category, String.valueOf(objID), imgPath, db, scores);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The finally block still ends the transaction without marking it successful, so
            // neither row is kept and there is no id to return.
            return -1;
        } finally {
            db.endTransaction();
        }
        return objID;
    }

    public void recordUsage(String sku) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        usageDao.insertUsage(db, sku);
    }

    /**
     * The name row is written before the feature, and the two inserts are not in a transaction, so
     * a failure in the second leaves the name saved.
     */
    public long insertFeatureWithName(String sku, String name, String feature) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        nameDao.insertName(sku, name, db);
        return freshDao.insertNamedFeature(sku, feature, 2, name, db);
    }

    /**
     * SQLiteOpenHelper caches the open connection, so the many calls to getWritableDatabase and
     * getReadableDatabase in this class do not reopen the file each time.
     */
    public SQLiteDatabase getDatabase() {
        return dbHelper.getWritableDatabase();
    }

    public void updateFeatureVersion(String objectID, String feature, int version) {
        SQLiteDatabase db = getDatabase();
        freshDao.updateFeature(objectID, feature, version, db);
    }

    public int countFeatures() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return freshDao.countFeatures(database);
    }

    /**
     * limit and offset go straight to FreshFeatureDao, so a caller can fill featureStore a page at
     * a time, for example limit 500 with offsets 0, 500, 1000.
     */
    public void loadFeatures(FeatureStore featureStore, int limit, int offset) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        freshDao.loadFeatures(database, featureStore, limit, offset);
    }

    public FeatureStore getFeatureStore(String category) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return freshDao.loadByCategory(database, category);
    }

    public List<PicRecord> getPicList(boolean onlyUnupload) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return picDao.listPics(database, onlyUnupload);
    }

    public Map<String, Boolean> getUploadStatus() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return picDao.queryUploadStatus(database);
    }

    public String getFeatureText(String objectID) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return freshDao.getFeatureString(database, objectID);
    }

    public String getPicPath(String objectID) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return picDao.getPathByFid(database, objectID);
    }

    public void clearRecords() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.clearRecords(db);
    }

    public void insertRecord(boolean top1, boolean onlyOne) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.insertRecord(db, top1, onlyOne);
    }

    public void markRecordMissed() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.markMissed(db);
    }

    public RecognizeRecord getLatestRecord() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return recordDao.queryLatest(db);
    }

    public void deleteRecordsBefore(String timeString) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.deleteBefore(timeString, db);
    }

    public void renameFeature(String newPlu, String oldPlu, boolean distinct) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.renameCategory(db, newPlu, oldPlu);
    }

    public List<FeatureRecord> getFeatureRecords() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return freshDao.listCustomFeatures(db);
    }

    public List<FeatureInfo> getFeatureInfos(String category) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return freshDao.listFeaturesByCategory(db, category);
    }

    public List<String> getAllSkus() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return freshDao.listCategoriesWithScoreOne(db);
    }

    public void deleteFeature(String category) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.deleteScoreOneByCategory(db, category);
    }

    public String getName(String sku) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return nameDao.queryName(sku, db);
    }

    public void setFeatureEnabled(String sku, boolean enable) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        freshDao.setEnabled(db, sku, enable);
    }

    /**
     * Reads three day limits from AppConfig (defaults 15, 90, 365) and asks USAGE for the SKUs
     * last used before each one, which gives nested lists when the limits rise in that order. The
     * two removeAll calls leave each SKU only in its oldest bucket. With the defaults, a SKU idle
     * 20 days stays only in avgSkus; one idle 100 days leaves avgSkus and is disabled; one idle
     * 400 days leaves both other lists and is deleted. Only the least stale group is returned.
     */
    public List<String> cleanExpiredUsage() {
        int avgDay = AppConfig.getInt("FEATURE_AVERAGE", 15);
        int unableDay = AppConfig.getInt("FEATURE_INACTIVE", 90);
        int deleteDay = AppConfig.getInt("FEATURE_DELETE", 365);
        List<String> avgSkus = usageDao.getExpiredSkus(dbHelper.getReadableDatabase(), avgDay);
        List<String> unableSkus = usageDao.getExpiredSkus(dbHelper.getReadableDatabase(), unableDay);
        List<String> deleteSkus = usageDao.getExpiredSkus(dbHelper.getReadableDatabase(), deleteDay);
        avgSkus.removeAll(unableSkus);
        unableSkus.removeAll(deleteSkus);
        for (String sku : deleteSkus) {
            LogcatManager.printLogcat("删除大于%d天 %s", deleteDay, sku);
            // Removes the SKU's picture subfolder on disk, then its database rows through
            // deleteUsageBySku.
            FileUtils.deleteDirectory(dbHelper.context.getExternalFilesDir(null).getPath() + "/AI_Pic_Backup/" + sku);
            deleteUsageBySku(sku);
        }
        for (String sku : unableSkus) {
            LogcatManager.printLogcat("禁用大于%d天 %s", unableDay, sku);
            // Disabled SKUs keep their features and usage row, so a later run deletes them once
            // they pass deleteDay.
            setFeatureEnabled(sku, false);
        }
        LogcatManager.printLogcat("平均大于%d天 %s", avgDay, avgSkus.toString());
        return avgSkus;
    }

    public Set<String> getSkuSet() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return freshDao.listEnabledCategories(db);
    }

    /**
     * Keeps the Context for the backup-folder paths FeatureDatabase builds; version 13 makes
     * SQLiteOpenHelper call onUpgrade when an older file is opened.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        Context context;

        public DatabaseHelper(Context context) {
            super(context, "middleware.db", null, 13);
            this.context = context;
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only for a new file and builds all five tables directly in their version 13
            // shape, so none of the onUpgrade steps apply to it.
            db.execSQL("CREATE TABLE FRESH(" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "FEATURE TEXT,CATEGORY TEXT,SCORES TEXT,TIME TEXT,VERSION INTEGER DEFAULT 0,TYPE INTEGER DEFAULT 0,NAME TEXT,ENABLE INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE PIC(ID INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT,SKU TEXT,FID TEXT,UPLOAD CHAR(1) DEFAULT 1);");
            db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT,MISS CHAR(1) DEFAULT 0,TOP1 TEXT,ONLYONE TEXT);");
            db.execSQL("CREATE TABLE NAME(SKU TEXT,NAME TEXT);");
            db.execSQL("CREATE TABLE USAGE(SKU TEXT PRIMARY KEY,TIME TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps are cumulative: every block whose version is above oldVersion runs in order,
            // so a file at version 9 gets the steps for 10, 11, 12 and 13. RECORD is created here
            // with four columns; the blocks for 7 and 8 add MISS, TOP1 and ONLYONE afterwards.
            if (oldVersion < 3) {
                db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT);");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'FID' TEXT");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TIME' TEXT");
            }
            if (oldVersion < 6) {
                // SQLite rejects adding a column that already exists, so this step is guarded,
                // letting the rest of the upgrade continue if VERSION is already present.
                try {
                    db.execSQL("ALTER TABLE 'FRESH' ADD 'VERSION' INTEGER DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'MISS' CHAR(1) DEFAULT 0");
            }
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'TOP1' TEXT");
                db.execSQL("ALTER TABLE 'RECORD' ADD 'ONLYONE' TEXT");
            }
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'UPLOAD' CHAR(1) DEFAULT 1");
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TYPE' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'FRESH' ADD 'NAME' TEXT");
            }
            if (oldVersion < 11) {
                db.execSQL("CREATE TABLE NAME(SKU TEXT PRIMARY KEY,NAME TEXT);");
            }
            if (oldVersion < 12) {
                // Rewrites stored picture paths in place, so a path under middleware_picture ends
                // up under AI_Pic_Backup, the folder that resetAll and cleanExpiredUsage work on.
                db.execSQL("UPDATE PIC SET PATH = REPLACE(PATH,'middleware_picture','AI_Pic_Backup')");
            }
            if (oldVersion < 13) {
                db.execSQL("CREATE TABLE USAGE(SKU TEXT PRIMARY KEY,TIME TEXT);");
                // Existing FRESH rows get ENABLE 0 from the column default.
                db.execSQL("ALTER TABLE 'FRESH' ADD 'ENABLE' INTEGER DEFAULT 0");
            }
        }
    }
}

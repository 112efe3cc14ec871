/*
 * Copies pre-learned features from a prepared SQLite table T into the feature database and the
 * learn manager. beginLearn opens that database and must return true before either learn method
 * runs; endLearn closes it. The single-product learn copies the first row whose category satisfies
 * a caller-supplied condition, while the list version walks every distinct category and copies all
 * rows of that category to each pending product that matches it.
 */
package com.welrarex.middleware.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.FeatureParser;
import com.welrarex.middlewareInterface.bean.Product;

import java.util.List;

public class PreLearner {

    /**
     * Set by beginLearn and shared by both learn methods.
     */
    private SQLiteDatabase database = null;

    public boolean beginLearn() {
        database = PreDatabase.getInstance().openPreDatabase();
        return database != null;
    }

    /**
     * The where text is appended right after "category ", so it must carry the operator and
     * placeholders, for example "= ?" with args {"cola"}.
     */
    public boolean learn(String sku, String name, String where, String[] args) {
        boolean result = false;
        CountThresholds learnManager = ((MiddlewareCore) Middleware.getInstance()).getLearnManager();
        if (learnManager.hasSku(sku)) {
            Cursor cursor = database.rawQuery("SELECT feature,category FROM T WHERE category " + where, args);
            // Only the first matching row is learned; the stored feature's id is the row id
            // returned by the insert.
            if (cursor.moveToFirst()) {
                String feature = cursor.getString(0);
                LogcatManager.printLogcat("预学习%s - %s", name, cursor.getString(1));
                long id = FeatureDatabase.getInstance().insertFeatureWithName(sku, name, feature);
                learnManager.addFeature(new Feature(sku, FeatureParser.parseFeature(feature), String.valueOf(id)), false, 2);
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    public int learn(List<Product> list) {
        int count = 0;
        int cnt = 0;

        CountThresholds learnManager = ((MiddlewareCore) Middleware.getInstance()).getLearnManager();
        // One row per distinct category in T.
        Cursor cursor = database.rawQuery("SELECT category FROM T GROUP BY category",null);
        cursor.moveToFirst();
        // Stops once every product is completed or the categories run out.
        while (!cursor.isAfterLast() && cnt != list.size()) {
            String category = cursor.getString(0);
            for (Product product : list) {
                if (!product.isCompleted()) {
                    // A product whose SKU the learn manager lacks is still marked completed,
                    // without learning; a known SKU that does not match this category stays
                    // pending for later categories.
                    if(learnManager.hasSku(product.getSku())) {
                        if (!product.match(category)) continue;
                        // Every row of the category is inserted under this product's SKU, with the
                        // category as its name.
                        Cursor featureCursor = database.rawQuery("SELECT feature FROM T WHERE category=?", new String[]{category});
                        featureCursor.moveToFirst();
                        while (!featureCursor.isAfterLast()) {
                            String feature = featureCursor.getString(0);
                            long customid =FeatureDatabase.getInstance().insertFeatureWithName(product.getSku(), category, feature);
                            learnManager.addFeature(new Feature(product.getSku(), FeatureParser.parseFeature(feature), String.valueOf(customid)), false, 2);
                            featureCursor.moveToNext();
                        }
                        featureCursor.close();
                        // Counts matched products, not inserted rows.
                        count++;
                        LogcatManager.printLogcat("%s成功匹配", product.getName());
                    }
                    product.setCompleted(true);
                    cnt++;
                }
            }
            cursor.moveToNext();
        }

        cursor.close();
        return count;
    }

    /**
     * The field is not cleared, so beginLearn must run again before another learn.
     */
    public void endLearn() {
        if (database != null)
            database.close();
    }
}

/*
 * Marks missed records in the feature database as soon as it is constructed, then sends a
 * recognize-record call when run.
 */
package com.welrarex.middleware.collect;

import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.http.call.RecognizeRecordCall;

public class RecordTask implements Runnable {

    public RecordTask() {
        FeatureDatabase.getInstance().markRecordMissed();
    }

    @Override
    public void run() {
        RecognizeRecordCall recordCall = new RecognizeRecordCall();
        recordCall.execute();
    }
}

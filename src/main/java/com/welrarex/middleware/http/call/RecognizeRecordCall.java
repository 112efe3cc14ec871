/*
 * Uploads the newest recognition record from FeatureDatabase together with the device's counters
 * and learn version. On success it passes that record's id to deleteRecordsBefore. When there is
 * no record or the middleware is not ready, it runs next directly, so a chain carries on without a
 * request.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.core.MiddlewareCore;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.network.ApiClient;

public class RecognizeRecordCall extends HttpCall<OsBaseResult, Object> {

    /**
     * Kept from execute so onResponse uses the id of the record that was actually sent.
     */
    private String recordId;

    @Override
    public void execute() {
        if (checkToken()) {
            RecognizeRecord record = FeatureDatabase.getInstance().getLatestRecord();
            if (record == null || !Middleware.isReady()) {
                if (next != null) {
                    next.execute();
                }
                return;
            }
            LogcatManager.printLogcat("RecognizeRecord: %s", record.toString());
            recordId = record.getRecordId();
            MiddlewareCore core = (MiddlewareCore) Middleware.getInstance();
            ApiClient.sendRecord(getToken(), record.getRecordId(), core.getDeviceSerial(), core.getLearnManager().getVersion(), core.getRecognizeCount(), core.getSuccessCount(), record.getSku(), record.getName(), record.getTime(), record.getResult(), httpRequestCallback);
        }
    }

    @Override
    public void onResponse(OsBaseResult osBaseResult) {
        FeatureDatabase.getInstance().deleteRecordsBefore(recordId);
    }

    /**
     * Errors are ignored, so a failed upload keeps the records and next does not run.
     */
    @Override
    public void onError(CallError callError) {

    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}

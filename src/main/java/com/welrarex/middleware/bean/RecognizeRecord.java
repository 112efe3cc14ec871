/*
 * Holds a recognition record's id, time and result, all fixed at construction, and answers empty
 * strings for sku and name.
 */
package com.welrarex.middleware.bean;

/**
 * A RECORD row as the record upload sends it.
 */
public class RecognizeRecord {
    private final String recordId;
    private final String time;
    private final String result;

    public RecognizeRecord(String recordId, String time, String result) {
        this.recordId = recordId;
        this.time = time;
        this.result = result;
    }

    public String getRecordId() {
        return recordId;
    }

    /**
     * RECORD keeps no sku.
     */
    public String getSku() {
        return "";
    }

    /**
     * RECORD keeps no name.
     */
    public String getName() {
        return "";
    }

    public String getTime() {
        return time;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Prints only the three stored values, for example {id=7, time=t, result=r}; sku and name
        // are left out.
        return "{id=" + recordId + ", time=" + time + ", result=" + result + "}";
    }
}

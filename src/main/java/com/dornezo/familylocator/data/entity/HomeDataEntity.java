package com.dornezo.familylocator.data.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One fetch of all circles (the `home_data` table): the server time ts and the circle list as JSON.
 */
@Entity(tableName = "home_data")
public class HomeDataEntity extends BaseModel {

    @PrimaryKey
    private long ts;
    private String result;

    @Override
    public String getIdentifier() {
        return String.valueOf(ts);
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}

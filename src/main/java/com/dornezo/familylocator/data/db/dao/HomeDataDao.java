/*
 * Room DAO for home_data. It reads the row with the highest ts, inserts with replace on a key
 * conflict, and deletes every row.
 */
package com.dornezo.familylocator.data.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.dornezo.familylocator.data.entity.HomeDataEntity;

@Dao
public interface HomeDataDao {

    @Query("SELECT * FROM home_data ORDER BY ts DESC LIMIT 1")
    HomeDataEntity getLatest();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HomeDataEntity data);

    @Query("DELETE FROM home_data")
    void deleteAll();
}

/*
 * Declares the Room queries on the `user` table: read one row, insert a row and replace any row
 * with the same uid, and delete every row; UserDao_Impl carries them out.
 */
package com.dornezo.familylocator.data.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.dornezo.familylocator.data.entity.UserEntity;

/**
 * The table holds at most the one signed-in user.
 */
@Dao
public interface UserDao {

    /**
     * Returns null when the table is empty.
     */
    @Query("SELECT * FROM user LIMIT 1")
    UserEntity getUser();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UserEntity user);

    @Query("DELETE FROM user")
    void deleteAll();
}

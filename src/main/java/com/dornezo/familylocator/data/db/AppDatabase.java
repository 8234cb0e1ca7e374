/*
 * Holds one process-wide Room database with the user and home_data tables. init() must run once
 * before getInstance(), which throws an Error until then.
 */
package com.dornezo.familylocator.data.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.data.db.dao.HomeDataDao;
import com.dornezo.familylocator.data.db.dao.UserDao;
import com.dornezo.familylocator.data.entity.HomeDataEntity;
import com.dornezo.familylocator.data.entity.UserEntity;

@Database(entities = {UserEntity.class, HomeDataEntity.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DB_NAME = "app_database";

    // Volatile so that a thread reading it without the lock sees the database fully built inside
    // init().
    private static volatile AppDatabase instance;

    public abstract UserDao userDao();

    public abstract HomeDataDao homeDataDao();

    public static AppDatabase getInstance() {
        if (instance == null) {
            throw new Error("please call init() at first in a background thread");
        }
        return instance;
    }

    // Double-checked locking: the outer null test skips the lock after the first build, and the
    // inner test keeps two racing callers from each building a database. allowMainThreadQueries
    // lets DAO calls run on the UI thread without Room rejecting them.
    public static void init() {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getContext(),
                            AppDatabase.class, DB_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
    }

}

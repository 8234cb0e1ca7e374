/*
 * Concrete AppDatabase that Room drives: it builds the SQLite open helper whose delegate creates,
 * drops and checks the user and home_data tables, and it registers both tables for change
 * tracking. It also hands out one lazily built DAO per type. Room calls createOpenHelper and
 * createInvalidationTracker while building the database, and onOpen stores the opened handle
 * before the tracker and callbacks start.
 */
package com.dornezo.familylocator.data.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.dornezo.familylocator.data.db.dao.HomeDataDao;
import com.dornezo.familylocator.data.db.dao.HomeDataDao_Impl;
import com.dornezo.familylocator.data.db.dao.UserDao;
import com.dornezo.familylocator.data.db.dao.UserDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {

	/**
	 * Cached by userDao(), and volatile so the unlocked fast-path read sees a fully constructed
	 * DAO.
	 */
	private volatile UserDao _userDao;

	private volatile HomeDataDao _homeDataDao;

	@Override
	protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// Delegate version 1 matches the @Database version, and RoomOpenHelper checks the two hash
		// strings passed at the end against the stored identity_hash row.
		SupportSQLiteOpenHelper.Callback helper = new RoomOpenHelper(configuration, new android.arch.persistence.room.RoomOpenHelper.Delegate(1) {
			public void createAllTables(SupportSQLiteDatabase database) {
				// uid is the primary key and isRegister is a non-null INTEGER; all other user
				// columns accept NULL.
				database.execSQL("CREATE TABLE IF NOT EXISTS `user` (`uid` TEXT NOT NULL, `name` TEXT, `photoUrl` TEXT, `phoneNumber` TEXT, `email` TEXT, `token` TEXT, `provider` TEXT, `fcmToken` TEXT, `isRegister` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
				database.execSQL("CREATE TABLE IF NOT EXISTS `home_data` (`ts` INTEGER NOT NULL, `result` TEXT, PRIMARY KEY(`ts`))");
				database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// This hash string must equal the first one given to RoomOpenHelper below.
				database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1fb24643fffd2d1aea7d6b4e1a128c25\")");
			}

			// Drops only the two entity tables and leaves room_master_table in place.
			public void dropAllTables(SupportSQLiteDatabase database) {
				database.execSQL("DROP TABLE IF EXISTS `user`");
				database.execSQL("DROP TABLE IF EXISTS `home_data`");
			}

			protected void onCreate(SupportSQLiteDatabase database) {
				if(AppDatabase_Impl.this.mCallbacks != null) {
					int i = 0;

					for(int size = AppDatabase_Impl.this.mCallbacks.size(); i < size; ++i) {
						((RoomDatabase.Callback)AppDatabase_Impl.this.mCallbacks.get(i)).onCreate(database);
					}
				}

			}

			public void onOpen(SupportSQLiteDatabase database) {
				// The handle is stored before the tracker is set up and the callbacks run.
				com.dornezo.familylocator.data.db.AppDatabase_Impl.this.mDatabase = database;
				AppDatabase_Impl.this.internalInitInvalidationTracker(database);
				if(AppDatabase_Impl.this.mCallbacks != null) {
					int i = 0;

					for(int size = AppDatabase_Impl.this.mCallbacks.size(); i < size; ++i) {
						((RoomDatabase.Callback)AppDatabase_Impl.this.mCallbacks.get(i)).onOpen(database);
					}
				}

			}

			// Rebuilds each table's expected shape and compares it with what TableInfo.read finds.
			// The first mismatch throws with both descriptions, so home_data is checked only after
			// user passes.
			protected void validateMigration(SupportSQLiteDatabase database) {
				HashMap userColumns = new HashMap(9);
				userColumns.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
				userColumns.put("name", new TableInfo.Column("name", "TEXT", false, 0));
				userColumns.put("photoUrl", new TableInfo.Column("photoUrl", "TEXT", false, 0));
				userColumns.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", false, 0));
				userColumns.put("email", new TableInfo.Column("email", "TEXT", false, 0));
				userColumns.put("token", new TableInfo.Column("token", "TEXT", false, 0));
				userColumns.put("provider", new TableInfo.Column("provider", "TEXT", false, 0));
				userColumns.put("fcmToken", new TableInfo.Column("fcmToken", "TEXT", false, 0));
				// true marks NOT NULL. The last argument is the column's primary-key position,
				// where 0 means it is not part of the key.
				userColumns.put("isRegister", new TableInfo.Column("isRegister", "INTEGER", true, 0));
				HashSet userForeignKeys = new HashSet(0);
				HashSet userIndices = new HashSet(0);
				TableInfo userExpected = new TableInfo("user", userColumns, userForeignKeys, userIndices);
				TableInfo userExisting = TableInfo.read(database, "user");
				if(!userExpected.equals(userExisting)) {
					throw new IllegalStateException("Migration didn't properly handle user(com.dornezo.familylocator.data.entity.UserEntity).\n Expected:\n" + userExpected + "\n Found:\n" + userExisting);
				} else {
					HashMap homeDataColumns = new HashMap(2);
					homeDataColumns.put("ts", new TableInfo.Column("ts", "INTEGER", true, 1));
					homeDataColumns.put("result", new TableInfo.Column("result", "TEXT", false, 0));
					HashSet homeDataForeignKeys = new HashSet(0);
					HashSet homeDataIndices = new HashSet(0);
					TableInfo homeDataExpected = new TableInfo("home_data", homeDataColumns, homeDataForeignKeys, homeDataIndices);
					TableInfo homeDataExisting = TableInfo.read(database, "home_data");
					if(!homeDataExpected.equals(homeDataExisting)) {
						throw new IllegalStateException("Migration didn't properly handle home_data(com.dornezo.familylocator.data.entity.HomeDataEntity).\n Expected:\n" + homeDataExpected + "\n Found:\n" + homeDataExisting);
					}
				}
			}
		}, "1fb24643fffd2d1aea7d6b4e1a128c25", "fbe5d7886bd920b632b76665b4fc6883");
		SupportSQLiteOpenHelper.Configuration helperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(helper).build();
		return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
	}

	@Override
	protected InvalidationTracker createInvalidationTracker() {
		// Listing both tables lets observers of either table be notified of changes.
		return new InvalidationTracker(this, new String[]{"user", "home_data"});
	}

	/**
	 * Both deletes share one transaction, so a failure leaves both tables untouched.
	 */
	public void clearAllTables() {
		super.assertNotMainThread();
		SupportSQLiteDatabase database = super.getOpenHelper().getWritableDatabase();

		try {
			super.beginTransaction();
			database.execSQL("DELETE FROM `user`");
			database.execSQL("DELETE FROM `home_data`");
			super.setTransactionSuccessful();
		} finally {
			// Runs on success or failure: it ends the transaction, forces a full WAL checkpoint,
			// then runs VACUUM unless an outer transaction is still open, because SQLite refuses
			// VACUUM inside a transaction.
			super.endTransaction();
			database.query("PRAGMA wal_checkpoint(FULL)").close();
			if(!database.inTransaction()) {
				database.execSQL("VACUUM");
			}

		}

	}

	public UserDao userDao() {
		if (_userDao != null) {
			return _userDao;
		} else {
			// Locks on this database, so both DAO getters share one lock. The second null check
			// stops a thread that waited here from replacing a DAO that is already built.
			synchronized(this) {
				if(_userDao == null) {
					_userDao = new UserDao_Impl(this);
				}

				return _userDao;
			}
		}
	}

	public HomeDataDao homeDataDao() {
		if (_homeDataDao != null) {
			return _homeDataDao;
		} else {
			synchronized(this) {
				if(_homeDataDao == null) {
					_homeDataDao = new HomeDataDao_Impl(this);
				}

				return _homeDataDao;
			}
		}
	}
}

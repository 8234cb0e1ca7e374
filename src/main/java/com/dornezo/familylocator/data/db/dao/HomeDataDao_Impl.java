/*
 * Implements HomeDataDao against the Room database. Inserts go through an insertion adapter that
 * binds ts and result, deletes reuse a shared prepared statement, and getLatest maps the first
 * cursor row into a HomeDataEntity. Each write runs inside its own transaction.
 */
package com.dornezo.familylocator.data.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.dornezo.familylocator.data.entity.HomeDataEntity;

public class HomeDataDao_Impl implements HomeDataDao {

	private final RoomDatabase __db;

	private final EntityInsertionAdapter<HomeDataEntity> __insertionAdapterOfHomeDataEntity;

	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

	public HomeDataDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfHomeDataEntity = new EntityInsertionAdapter<HomeDataEntity>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `home_data`(`ts`,`result`) VALUES (?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, HomeDataEntity value) {
				// Bind indexes start at 1 and follow the column order in the insert, ts and then
				// result.
				stmt.bindLong(1, value.getTs());
				// A null result is stored as SQL NULL rather than as a string.
				if (value.getResult() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getResult());
				}
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM home_data";
			}
		};
	}

	@Override
	public void insert(HomeDataEntity data) {
		__db.beginTransaction();
		try {
			__insertionAdapterOfHomeDataEntity.insert(data);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteAll() {
		// The shared statement is released in the finally block, so it can be reused after a
		// failed delete too.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDeleteAll.release(_stmt);
		}
	}

	@Override
	public HomeDataEntity getLatest() {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM home_data ORDER BY ts DESC LIMIT 1", 0);
		final Cursor _cursor = __db.query(_statement);
		try {
			// An empty table gives null, which LocatorFacade treats as no saved circles.
			if (!_cursor.moveToFirst()) {
				return null;
			}
			final HomeDataEntity _result = new HomeDataEntity();
			_result.setTs(_cursor.getLong(_cursor.getColumnIndexOrThrow("ts")));
			_result.setResult(_cursor.getString(_cursor.getColumnIndexOrThrow("result")));
			return _result;
		} finally {
			// The cursor is closed and the query released even when getColumnIndexOrThrow throws
			// because a column is missing.
			_cursor.close();
			_statement.release();
		}
	}
}

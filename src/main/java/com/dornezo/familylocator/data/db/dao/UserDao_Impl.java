/*
 * Carries out UserDao against a RoomDatabase. An insertion adapter binds a UserEntity's nine
 * stored columns into an INSERT OR REPLACE, a shared statement empties the table, and getUser maps
 * the first cursor row back into a UserEntity. Each write runs in its own transaction, which
 * commits only once setTransactionSuccessful is reached, so an exception rolls it back.
 * Statements, queries and cursors are released or closed in finally blocks, so they are freed even
 * when a call throws.
 */
package com.dornezo.familylocator.data.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.dornezo.familylocator.data.entity.UserEntity;

public class UserDao_Impl implements UserDao {

	private final RoomDatabase __db;

	/**
	 * Built once per DAO. It reuses one compiled INSERT for every insert call.
	 */
	private final EntityInsertionAdapter<UserEntity> __insertionAdapterOfUserEntity;

	/**
	 * Shared so that repeated deleteAll calls reuse one compiled statement. It is acquired and
	 * released around each use.
	 */
	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

	public UserDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfUserEntity = new EntityInsertionAdapter<UserEntity>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `user`(`uid`,`name`,`photoUrl`,`phoneNumber`,`email`,`token`,`provider`,`fcmToken`,`isRegister`) VALUES (?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, UserEntity value) {
				// The bind indexes 1 to 9 must follow the column order in the INSERT text above.
				// Adding a column means changing both places.
				bindString(stmt, 1, value.getUid());
				bindString(stmt, 2, value.getName());
				bindString(stmt, 3, value.getPhotoUrl());
				bindString(stmt, 4, value.getPhoneNumber());
				bindString(stmt, 5, value.getEmail());
				bindString(stmt, 6, value.getToken());
				bindString(stmt, 7, value.getProvider());
				bindString(stmt, 8, value.getFcmToken());
				// isRegister is an int field. It is widened to long because that is the only
				// integer bind the statement offers.
				stmt.bindLong(9, value.getIsRegister());
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM user";
			}
		};
	}

	/**
	 * A null field becomes SQL NULL. For example, a user with no photoUrl still inserts, with
	 * photoUrl left empty in the row.
	 */
	private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
		if (value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindString(index, value);
		}
	}

	@Override
	public void insert(UserEntity user) {
		__db.beginTransaction();
		try {
			__insertionAdapterOfUserEntity.insert(user);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteAll() {
		// The statement is taken before the transaction opens and is only returned after the
		// transaction ends. Nothing else can use it in between.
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
	public UserEntity getUser() {
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user LIMIT 1", 0);
		final Cursor _cursor = __db.query(_statement);
		try {
			// An empty table gives null, not an empty entity.
			if (!_cursor.moveToFirst()) {
				return null;
			}
			// Only the nine stored columns are read. status and currentPlace keep their defaults,
			// 0 and null.
			final UserEntity _result = new UserEntity();
			// Looks each column up by name. A renamed or missing column throws
			// IllegalArgumentException instead of reading the wrong column.
			_result.setUid(_cursor.getString(_cursor.getColumnIndexOrThrow("uid")));
			_result.setName(_cursor.getString(_cursor.getColumnIndexOrThrow("name")));
			_result.setPhotoUrl(_cursor.getString(_cursor.getColumnIndexOrThrow("photoUrl")));
			_result.setPhoneNumber(_cursor.getString(_cursor.getColumnIndexOrThrow("phoneNumber")));
			_result.setEmail(_cursor.getString(_cursor.getColumnIndexOrThrow("email")));
			_result.setToken(_cursor.getString(_cursor.getColumnIndexOrThrow("token")));
			_result.setProvider(_cursor.getString(_cursor.getColumnIndexOrThrow("provider")));
			_result.setFcmToken(_cursor.getString(_cursor.getColumnIndexOrThrow("fcmToken")));
			_result.setIsRegister(_cursor.getInt(_cursor.getColumnIndexOrThrow("isRegister")));
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}
}

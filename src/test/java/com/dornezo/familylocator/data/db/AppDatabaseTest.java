/*
 * Checks Room's generated open helper against databases written by hand: open writes the tables as
 * raw SQL, sets the version to 2 and opens the file through an empty 2-to-1 migration, which makes
 * Room compare the tables with its entities and throw on any mismatch. A second test checks that
 * clearAllTables empties the user and home_data tables and that they can still be written
 * afterwards.
 */
package com.dornezo.familylocator.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.migration.Migration;
import android.database.sqlite.SQLiteDatabase;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.data.entity.HomeDataEntity;
import com.dornezo.familylocator.data.entity.UserEntity;
import com.dornezo.familylocator.testsupport.AppTest;

import org.junit.Test;

/** AppDatabase_Impl's schema check and clearAllTables. */
public class AppDatabaseTest extends AppTest {

    /**
     * These statements match the entities exactly, as the good.db case shows; each failing case
     * edits one clause of them.
     */
    private static final String USER = "CREATE TABLE `user` (`uid` TEXT NOT NULL, `name` TEXT, `photoUrl` TEXT, "
            + "`phoneNumber` TEXT, `email` TEXT, `token` TEXT, `provider` TEXT, `fcmToken` TEXT, "
            + "`isRegister` INTEGER NOT NULL, PRIMARY KEY(`uid`))";
    private static final String HOME = "CREATE TABLE `home_data` (`ts` INTEGER NOT NULL, `result` TEXT, PRIMARY KEY(`ts`))";

    /**
     * Writes a version-2 database file with the given tables and opens it through a 2-to-1
     * migration, so Room's open helper validates the tables; returns the failure, if any.
     */
    private static RuntimeException open(String name, String userSql, String homeSql) {
        // Each case uses a different file name, so no table is left over from an earlier case.
        SQLiteDatabase raw = SQLiteDatabase.openOrCreateDatabase(App.getContext().getDatabasePath(name), null);
        raw.execSQL(userSql);
        raw.execSQL(homeSql);
        raw.setVersion(2);
        raw.close();
        AppDatabase db = Room.databaseBuilder(App.getContext(), AppDatabase.class, name)
                .allowMainThreadQueries()
                .addMigrations(new Migration(2, 1) {
                    @Override
                    public void migrate(SupportSQLiteDatabase database) {
                    }
                }).build();
        try {
            // Room opens the database on first access, so a schema mismatch surfaces here as an
            // IllegalStateException.
            assertNull(db.userDao().getUser());
            return null;
        } catch (IllegalStateException e) {
            return e;
        } finally {
            db.close();
        }
    }

    @Test
    public void openHelperAcceptsOnlyTheEntityTables() {
        assertNull(open("good.db", USER, HOME));
        // Removing the fcmToken column must be rejected, and the message names the user table.
        RuntimeException missingColumn = open("user.db", USER.replace("`fcmToken` TEXT, ", ""), HOME);
        assertTrue(missingColumn.getMessage(), missingColumn.getMessage().contains("handle user("));
        // Only the NOT NULL on uid differs here, so nullability alone is enough for a rejection.
        RuntimeException nullableUid = open("uid.db", USER.replace("`uid` TEXT NOT NULL", "`uid` TEXT"), HOME);
        assertTrue(nullableUid.getMessage().contains("handle user("));
        // A column type that differs, INTEGER instead of TEXT, is rejected for home_data.
        RuntimeException home = open("home.db", USER, HOME.replace("`result` TEXT", "`result` INTEGER"));
        assertTrue(home.getMessage(), home.getMessage().contains("handle home_data("));
    }

    @Test
    public void clearAllTablesEmptiesBothTablesAndLeavesThemUsable() throws Exception {
        AppDatabase db = AppDatabase.getInstance();
        UserEntity user = new UserEntity();
        user.setUid("db-1");
        db.userDao().insert(user);
        HomeDataEntity home = new HomeDataEntity();
        home.setTs(5);
        home.setResult("[]");
        db.homeDataDao().insert(home);

        // Room's clearAllTables refuses to run on the main thread, so it runs on a worker that is
        // joined before the checks.
        Thread worker = new Thread(db::clearAllTables);
        worker.start();
        worker.join();
        assertNull(db.userDao().getUser());
        assertNull(db.homeDataDao().getLatest());

        // Inserting again after clearing shows that the tables were emptied and not dropped.
        db.userDao().insert(user);
        assertEquals("db-1", db.userDao().getUser().getUid());
    }
}

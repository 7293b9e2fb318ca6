// Stand-in for Room's database (room-runtime brings the served androidx.sqlite, whose interfaces ask for
// members that app.sqlstatement lacks): it wraps an android SQLiteDatabase.
package androidx.room;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;

import androidx.sqlite.db.SupportSQLiteStatement;

public class RoomDatabase {
    private final SQLiteDatabase database;

    public RoomDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Room checks that the database is open and that the call is off the main thread before
     * compiling. This stub compiles straight on the wrapped database with neither check.
     */
    public SupportSQLiteStatement compileStatement(String sql) {
        SQLiteStatement statement = database.compileStatement(sql);
        return new SupportSQLiteStatement() {
            public void bindNull(int index) {
                statement.bindNull(index);
            }

            public void bindLong(int index, long value) {
                statement.bindLong(index, value);
            }

            public void bindDouble(int index, double value) {
                statement.bindDouble(index, value);
            }

            public void bindString(int index, String value) {
                statement.bindString(index, value);
            }

            public void bindBlob(int index, byte[] value) {
                statement.bindBlob(index, value);
            }

            public void close() {
                statement.close();
            }

            public long executeInsert() {
                return statement.executeInsert();
            }
        };
    }

    public void assertNotMainThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread");
        }
    }
}

// Stand-in for Room's database (room-runtime's compileStatement returns another type): it wraps an
// android SQLiteDatabase.
package androidx.room;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;

import z0.SqlStatement;

public class RoomDatabase {
    private final SQLiteDatabase database;

    public RoomDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public SqlStatement compileStatement(String sql) {
        SQLiteStatement statement = database.compileStatement(sql);
        return new SqlStatement() {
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

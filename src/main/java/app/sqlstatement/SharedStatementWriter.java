/*
 * Runs an insert through the shared statement: it acquires the statement, lets the subclass bind
 * the value, executes the insert and releases it.
 */
package app.sqlstatement;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class SharedStatementWriter extends SharedSqlStatement {
    public SharedStatementWriter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement statement, Object value);

    public final void write(Object value) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, value);
            statement.executeInsert();
        } finally {
            // Releasing in finally frees the cached statement even when bind or executeInsert
            // throws.
            release(statement);
        }
    }
}

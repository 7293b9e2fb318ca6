/*
 * Lets one compiled statement be reused by one caller at a time. The first caller to flip the
 * in-use flag gets the cached statement, compiled on first use. Anyone who asks while it is taken
 * gets a freshly compiled statement. Callers pair acquire with release, and the flag is cleared
 * only when the cached statement comes back.
 */
package app.sqlstatement;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedSqlStatement {
    private volatile SupportSQLiteStatement cachedStatement;
    private final RoomDatabase database;
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    public SharedSqlStatement(RoomDatabase database) {
        this.database = database;
    }

    protected abstract String createQuery();

    private SupportSQLiteStatement createStatement() {
        String query = createQuery();
        return this.database.compileStatement(query);
    }

    /**
     * When the flag was not won, a new statement is compiled for this caller alone and is never
     * cached.
     */
    private SupportSQLiteStatement obtainStatement(boolean acquired) {
        if (acquired) {
            if (this.cachedStatement == null) {
                this.cachedStatement = createStatement();
            }
            return this.cachedStatement;
        }
        return createStatement();
    }

    public SupportSQLiteStatement acquire() {
        assertNotMainThread();
        // compareAndSet succeeds for only one caller until release, which keeps two threads from
        // binding into the cached statement at once.
        return obtainStatement(this.inUse.compareAndSet(false, true));
    }

    protected void assertNotMainThread() {
        this.database.assertNotMainThread();
    }

    /**
     * A statement that is not the cached one is ignored here and not closed.
     */
    public void release(SupportSQLiteStatement statement) {
        if (statement == this.cachedStatement) {
            this.inUse.set(false);
        }
    }
}

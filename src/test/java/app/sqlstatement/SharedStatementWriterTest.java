/*
 * Tests SharedStatementWriter through a subclass that inserts one string into verse. write and
 * acquire run on a single-thread executor because the writer refuses work on the main thread.
 * While the shared statement is held, a second acquire gets a separate one. Releasing both makes
 * the shared statement available again.
 */
package app.sqlstatement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SharedStatementWriterTest {
    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    /**
     * The anonymous subclass supplies the insert SQL and binds each written value to its single
     * placeholder.
     */
    private final SharedStatementWriter writer = new SharedStatementWriter(new RoomDatabase(db)) {
        @Override
        protected String createQuery() {
            return "insert into verse (content) values (?)";
        }

        @Override
        protected void bind(SupportSQLiteStatement statement, Object value) {
            statement.bindString(1, (String) value);
        }
    };

    @Test
    public void writesRowsOffTheMainThreadAndASecondAcquireGetsItsOwnStatement() throws Exception {
        db.execSQL("create table verse (content text)");
        // get() waits for the task and rethrows any assertion that failed on the executor thread.
        Executors.newSingleThreadExecutor().submit(() -> {
            writer.write("太初有道");
            writer.write("道與神同在");
            SupportSQLiteStatement shared = writer.acquire();
            SupportSQLiteStatement own = writer.acquire();
            assertNotSame(shared, own);
            writer.release(own);
            writer.release(shared);
            // With both released, the next acquire hands back the shared statement, not a new one.
            assertSame(shared, writer.acquire());
            return null;
        }).get();

        assertEquals("太初有道|道與神同在", DatabaseUtils.stringForQuery(db, "select group_concat(content, '|') from verse", null));
        // Robolectric runs the test body on the main looper thread, so a write from here must
        // throw.
        assertThrows(IllegalStateException.class, () -> writer.write("on the main thread"));
    }
}

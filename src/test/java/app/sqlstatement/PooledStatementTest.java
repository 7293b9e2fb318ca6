/*
 * Tests PooledStatement's two roles: it records typed bindings and replays them by index onto a
 * real compiled statement, and its static POOL map, keyed by capacity, hands released statements
 * back out. obtain takes the smallest released statement whose capacity fits and gives it the new
 * SQL. When release pushes the pool above 15 entries, the largest are dropped until 10 remain.
 */
package app.sqlstatement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PooledStatementTest {
    @Before
    public void emptyPool() {
        // POOL is static and shared by every test, so it is emptied first to keep one test's
        // releases out of another.
        PooledStatement.POOL.clear();
    }

    @Test
    public void recordedBindingsAreReplayedOntoAnotherProgram() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table t (n, l, d, s, b)");
        // The capacity 5 matches the five placeholders bound below. This statement is only a
        // recorder and never runs against the table.
        PooledStatement query = PooledStatement.obtain("select * from t where n is ? and l = ? and d = ? and s = ? and b = ?", 5);
        query.bindNull(1);
        query.bindLong(2, 7);
        query.bindDouble(3, 1.5);
        query.bindString(4, "道");
        query.bindBlob(5, new byte[]{1, 2});

        SupportSQLiteStatement insert = new RoomDatabase(db).compileStatement("insert into t values (?, ?, ?, ?, ?)");
        // Replays the five recorded values onto insert by index, so the stored row shows that
        // null, long, double, string and blob each survive.
        query.bindTo(insert);
        insert.executeInsert();

        Cursor c = db.rawQuery("select * from t", null);
        c.moveToFirst();
        assertTrue(c.isNull(0));
        assertEquals(7, c.getLong(1));
        assertEquals(1.5, c.getDouble(2), 0);
        assertEquals("道", c.getString(3));
        assertArrayEquals(new byte[]{1, 2}, c.getBlob(4));
        c.close();
    }

    @Test
    public void obtainReusesTheSmallestReleasedStatementThatFits() {
        PooledStatement five = PooledStatement.obtain("a", 5);
        PooledStatement eight = PooledStatement.obtain("b", 8);
        five.release();
        eight.release();

        // Capacity 3 fits both released statements (5 and 8); the smaller one, five, is returned
        // with its SQL replaced by "c".
        PooledStatement reused = PooledStatement.obtain("c", 3);
        assertSame(five, reused);
        assertEquals("c", reused.getSql());
        // 9 is larger than every pooled capacity, so a new statement is made and eight stays
        // pooled, where 6 then fits it.
        assertNotSame(eight, PooledStatement.obtain("d", 9));
        assertSame(eight, PooledStatement.obtain("e", 6));
    }

    @Test
    public void aPoolAbove15DropsItsLargestDownTo10() {
        // Sixteen releases of capacities 1 to 16: the sixteenth pushes the pool above 15, and
        // dropping the largest leaves keys 1 to 10.
        for (int capacity = 1; capacity <= 16; capacity++) {
            PooledStatement.obtain("s", capacity).release();
        }
        assertEquals(10, PooledStatement.POOL.size());
        assertEquals(10, (int) PooledStatement.POOL.lastKey());
        assertFalse(PooledStatement.POOL.containsKey(11));
    }
}

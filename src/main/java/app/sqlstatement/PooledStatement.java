/*
 * Reuses query objects that hold up to a fixed number of typed bind arguments, kept in a
 * capacity-keyed pool. obtain takes the smallest pooled object whose capacity covers the argument
 * count, or makes a new one. The caller then binds each value by 1-based index, and bindTo replays
 * those bindings onto a real program. release puts the object back into the pool, which is shared
 * across threads and guarded by synchronizing on itself.
 */
package app.sqlstatement;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PooledStatement implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Keyed by capacity, so at most one idle statement per capacity is kept; putting a second one
     * with the same capacity replaces the first.
     */
    static final TreeMap<Integer, PooledStatement> POOL = new TreeMap<>();
    int argCount;
    final int capacity;
    final double[] doubles;
    final long[] longs;
    private volatile String sql;
    final String[] strings;
    /**
     * Per-index type codes: 1 null, 2 long, 3 double, 4 string, 5 blob; 0 means never bound.
     */
    private final int[] types;
    final byte[][] blobs;

    private PooledStatement(int capacity) {
        this.capacity = capacity;
        // One extra slot, because bind indices start at 1 and run up to capacity.
        int size = capacity + 1;
        this.types = new int[size];
        this.longs = new long[size];
        this.doubles = new double[size];
        this.strings = new String[size];
        this.blobs = new byte[size][];
    }

    public static PooledStatement obtain(String sql, int argCount) {
        synchronized (POOL) {
            // Takes the smallest capacity at or above the request: with pooled capacities 2, 5 and
            // 8 and a request for 4, the one with capacity 5 is used.
            Map.Entry<Integer, PooledStatement> entry = POOL.ceilingEntry(argCount);
            if (entry != null) {
                POOL.remove(entry.getKey());
                PooledStatement stmt = entry.getValue();
                stmt.init(sql, argCount);
                return stmt;
            }
        }
        PooledStatement stmt = new PooledStatement(argCount);
        stmt.init(sql, argCount);
        return stmt;
    }

    private static void trimPool() {
        // When the pool grows past 15 entries, the largest capacities are dropped until 10 remain;
        // for example, 16 entries lose 6.
        if (POOL.size() > 15) {
            int toRemove = POOL.size() - 10;
            Iterator<Integer> iterator = POOL.descendingKeySet().iterator();
            while (toRemove > 0) {
                iterator.next();
                iterator.remove();
                toRemove--;
            }
        }
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.types[index] = 5;
        this.blobs[index] = value;
    }

    @Override
    public void bindDouble(int index, double d) {
        this.types[index] = 3;
        this.doubles[index] = d;
    }

    @Override
    public void bindLong(int index, long value) {
        this.types[index] = 2;
        this.longs[index] = value;
    }

    @Override
    public void bindNull(int index) {
        this.types[index] = 1;
    }

    @Override
    public void bindString(int index, String value) {
        this.types[index] = 4;
        this.strings[index] = value;
    }

    @Override
    public void close() {
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        // Only indices 1 to argCount are replayed; an index whose type code is 0 is skipped. init
        // does not clear earlier codes or values, so callers must bind every index after obtain.
        for (int index = 1; index <= this.argCount; index++) {
            int i = this.types[index];
            if (i == 1) {
                statement.bindNull(index);
            } else if (i != 2) {
                if (i != 3) {
                    if (i == 4) {
                        statement.bindString(index, this.strings[index]);
                    } else if (i == 5) {
                        statement.bindBlob(index, this.blobs[index]);
                    }
                } else {
                    statement.bindDouble(index, this.doubles[index]);
                }
            } else {
                statement.bindLong(index, this.longs[index]);
            }
        }
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    void init(String sql, int argCount) {
        this.sql = sql;
        this.argCount = argCount;
    }

    /**
     * The object must not be used after this call, since a later obtain may hand it to another
     * caller.
     */
    public void release() {
        synchronized (POOL) {
            POOL.put(this.capacity, this);
            trimPool();
        }
    }
}

// Stand-in for androidx.sqlite's program bindings, with the members that app.sqlstatement calls (the served
// interface also asks for clearBindings, which PooledStatement lacks).
package androidx.sqlite.db;

public interface SupportSQLiteProgram {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);

    void close();
}

// Stand-in for androidx.sqlite's compiled statement, with the member that app.sqlstatement calls.
package androidx.sqlite.db;

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    long executeInsert();
}

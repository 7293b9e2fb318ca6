// Stand-in for androidx.sqlite's query that replays its bindings, with the members that app.sqlstatement
// calls (the served interface also asks for getArgCount, which PooledStatement lacks).
package androidx.sqlite.db;

public interface SupportSQLiteQuery {
    String getSql();

    void bindTo(SupportSQLiteProgram program);
}

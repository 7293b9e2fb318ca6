// Stand-in for an SQL query that replays its bindings (no served package has these members).
package z0;

public interface SqlQuery {
    String getSql();

    void copyBindingsTo(SqlProgram program);
}

// Stand-in for a compiled SQL statement (no served package has these members).
package z0;

public interface SqlStatement extends SqlProgram {
    long executeInsert();
}

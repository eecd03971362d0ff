package aries.base.sql;

/**
 * Whether the statements of one connection began work that was neither committed nor rolled back,
 * and the last SQL executed on it.
 */
public class CommitChecker {

    private volatile boolean begun = false;
    private volatile String sql = null;

    /** A statement was executed with the SQL set before. */
    public void begin() {
        begun = true;
    }

    public void begin(String sql) {
        this.sql = sql;
        begun = true;
    }

    /** Commit, rollback or a change of the auto-commit mode ends the work. */
    public void end() {
        begun = false;
    }

    public boolean isBegun() {
        return begun;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}

/*
 * Tracks one JDBC result set for a transaction: its start time, the rows counted through inc, and
 * a stop time fixed on first use. With the three-argument constructor and the config flag on,
 * reaching the row threshold logs the application name, SQL hash and current stack.
 */
package aries.base.sql;

import aries.base.ThreadStack;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;

public final class JdbcResultSet {
    private long stime;
    private long etime;
    private int count;
    private long txid;
    private String transactionName;
    private int sqlHash;
    public LeakCheckObject leak;


    private boolean enable_stacktrace_over_count_for_resultset = false;
    private int result_set_size_threshold = 10000;

    /**
     * Keeps the defaults: no stack logging, threshold 10000.
     */
    public JdbcResultSet(long txid) {
        this.stime = System.currentTimeMillis();
        this.txid = txid;
    }

    public JdbcResultSet(long txid, String transactionName, int sqlHash) {
        this.stime = System.currentTimeMillis();
        this.txid = txid;
        this.transactionName = transactionName;
        this.sqlHash = sqlHash;

        enable_stacktrace_over_count_for_resultset = ConfigCache.getBoolean("_enable_stacktrace_over_count_for_resultset");
        result_set_size_threshold = ConfigCache.getInt("_result_set_size_threshold");
    }

    public void inc() {
        this.count++;
        if (enable_stacktrace_over_count_for_resultset) {
            getStackTrace();
        }
    }

    private void getStackTrace() {
        // Equality rather than >= means the log fires only on that exact row, e.g. row 10000, and
        // never again for this result set.
        if (this.count == result_set_size_threshold) {
            Logger.info("D050", "Application Name = " + transactionName + ", SQL Hash = " + sqlHash);
            Logger.info("D050", ThreadStack.getStack(4));
        }
    }

    public int getCount() {
        return this.count;
    }

    public int stop() {
        if (etime == 0) etime = System.currentTimeMillis();
        return (int) (etime - stime);
    }

    /**
     * True only for the call that fixes etime, so a caller can act exactly once; after stop has
     * run it returns false.
     */
    public boolean isNowStop() {
        if (etime == 0) {
            etime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    public long getTxid() {
        return txid;
    }
}

package bea.jolt.pool;

/** Stand-in: Oracle Jolt can't be had here. */
public class SessionPool {
    public Result call(String service, DataSet input, Transaction transaction) {
        return null;
    }
}

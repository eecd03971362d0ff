/*
 * Keeps one process-wide set of JDBC execution method names. The set is preloaded with the execute
 * family, callers can add names with put, and target checks whether a name is in it.
 */
package aries.control.bci.pointcut;

import aries.control.util.StringSetWrapper;

public class JdbcTargetMethod {

    /**
     * Static and shared by everything; it is filled by the single instance's constructor.
     */
    private static final StringSetWrapper exec = new StringSetWrapper();
    private JdbcTargetMethod() {
        initialize();
    }

    /**
     * The holder class is initialized on the first getInstance, and JVM class initialization runs
     * it once even under concurrent calls.
     */
    private static class SingletonHelper {
        private final static JdbcTargetMethod INSTANCE = new JdbcTargetMethod();
    }

    public static JdbcTargetMethod getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Public, so calling it again re-puts the same six names.
     */
    public void initialize() {
        exec.put("execute");
        exec.put("executeQuery");
        exec.put("executeUpdate");
        exec.put("executeBatch");
        exec.put("executeLargeUpdate");
        exec.put("executeLargeBatch");
    }

    public void put(String method) {
        exec.put(method);
    }

    public boolean target(String name) {
        return exec.contains(name);
    }
}

package aries.nio;

public class ThreadUtil {

    private ThreadUtil() {
    }

    /**
     * Sleeps; an interruption only ends the sleep early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // the callers only pause: go on
        }
    }
}

package aries.util;

import aries.nio.ThreadUtil;

/**
 * Pauses of the agent's own threads.
 */
public class RUNCTR {

    private RUNCTR() {
    }

    /**
     * Sleeps; an interruption only ends the sleep early.
     */
    public static void sleep(long millis) {
        ThreadUtil.sleep(millis);
    }
}

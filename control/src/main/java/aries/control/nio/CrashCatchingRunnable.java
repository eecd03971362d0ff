/*
 * Wraps a Runnable so that any RuntimeException it throws is logged at debug level instead of
 * propagating.
 */
package aries.control.nio;

import aries.base.log.Logger;

public class CrashCatchingRunnable {
    private CrashCatchingRunnable() { }

    public static Runnable wrap(final Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Logger.debug(e);
            }
        };
    }
}

/*
 * Method profiling hooks, mostly no-ops: start returns a token, and one concrete log method
 * reports a profile exceeding the configured maximum size.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;

public interface IProfileMethod {

    default Object start(int hash, String fullDescriptor) {
        return null;
    }

    /**
     * Delegates to end(stat, null), so overriding the two-argument form also covers this one.
     */
    default void end(Object stat) {
        end(stat, null);
    }

    default void end(Object stat, Throwable throwable) {}

    default void capture(int hash, String fullDescriptor, Parameter parameter) {}

    default void capture(int hash, String fullDescriptor, Object rtn) {}

    default void stackTrace(String targetKey) {}

    /**
     * Builds the message from the profile_max_size config value and txid, and passes the
     * logging_output_period config value as the third argument to Logger.info.
     */
    default void log(long txid) {
        Logger.info("I001", String.format(
                "There are profiles that exceed the profile max size.(profile_max_size=%d,%d)",
                ConfigCache.getInt("profile_max_size"),
                txid) + ConfigCache.getInt("profile_max_size") + "," + txid
                + ")",
                ConfigCache.getInt("logging_output_period"));
    }
}

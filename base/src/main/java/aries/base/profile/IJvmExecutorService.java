/*
 * Executor hooks: by default execute and submit do nothing, and wrap returns the given Runnable
 * unchanged.
 */
package aries.base.profile;

public interface IJvmExecutorService {

    default void execute(int hash, String fullDescriptor, Object runnable) {}

    default Runnable wrap(Runnable runnable) {
        return runnable;
    }

    default void submit(Object object) {}
}

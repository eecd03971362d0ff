/*
 * Executor profiling contract with no defaults, so every implementation must supply both start
 * overloads.
 */
package aries.base.profile;

public interface IExecutorService {

    Object start(int hash, String fullDescriptor, Object runnable);

    Object start(Object self, Object description, Object object);
}

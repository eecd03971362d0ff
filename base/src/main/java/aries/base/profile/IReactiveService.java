/*
 * Reactive service hooks for an exchange, a returned mono and an internal-context call; every
 * default returns null.
 */
package aries.base.profile;

import aries.base.context.InternalContext;

public interface IReactiveService {

    default Object start(int hash, String fullDescriptor, Object exchange) {
        return null;
    }

    default Object startReturn(Object mono) {
        return null;
    }


    default Object internalService(int hash, String fullDescriptor, InternalContext internalContext) {
        return null;
    }

    /**
     * The default gives null, not the mono passed in.
     */
    default Object wrap(Object mono) {
        return null;
    }
}

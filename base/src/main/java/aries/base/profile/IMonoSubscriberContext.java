/*
 * Abstract contract: implementers must provide both subscriberContext, which receives an
 * InternalContext, and onEachOperator.
 */
package aries.base.profile;

import aries.base.context.InternalContext;

public interface IMonoSubscriberContext{

    Object subscriberContext(Object sub, InternalContext internalContext);

    void onEachOperator();
}

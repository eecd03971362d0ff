/*
 * A single abstract start taking three untyped parameters, which implementers must supply.
 */
package aries.base.profile;

public interface IReactorReactive {

    Object start(int hash, String fullDescriptor, Object parms1, Object parms2, Object parms3);
}

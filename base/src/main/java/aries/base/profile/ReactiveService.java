/*
 * Gated facade over a replaceable IReactiveService for reactive service calls. When
 * StrictAssociateBaseConfigValue.enable() is false, start returns null, while startReturn and wrap
 * hand back their argument unchanged, so the caller keeps its original reactive object.
 * internalService always forwards.
 */
package aries.base.profile;

import aries.base.StrictAssociateBaseConfigValue;
import aries.base.context.InternalContext;

public class ReactiveService {

	private ReactiveService() {
	}

	private static IReactiveService profile = new IReactiveService() {
	};

	/**
	 * A null impl resets the field to a fresh default delegate.
	 */
	public static void set(IReactiveService impl) {
		profile = (impl == null) ? new IReactiveService() {
		} : impl;
	}

	public static Object start(int hash, String fullDescriptor, Object exchange) {
		if (StrictAssociateBaseConfigValue.enable()) {
			return profile.start(hash, fullDescriptor, exchange);
		}
		return null;
	}

	public static Object startReturn(Object mono) {
		if (StrictAssociateBaseConfigValue.enable()) {
			return profile.startReturn(mono);
		}
		return mono;
	}

	/**
	 * @param context is InternalContext type.
	 * @see {@link aries.base.context.InternalContext}
	 */
	public static Object internalService(int hash, String fullDescriptor, InternalContext context) {
		// Not gated by the enable flag, unlike the other three methods.
		return profile.internalService(hash, fullDescriptor, context);
	}

	public static Object wrap(Object mono) {
		if (StrictAssociateBaseConfigValue.enable()) {
			return profile.wrap(mono);
		}
		return mono;
	}

}

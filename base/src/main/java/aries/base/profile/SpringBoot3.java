/*
 * Forwards start, end and return-value naming to a replaceable ISpringBoot3 delegate. Only start
 * is gated by StrictAssociateBaseConfigValue.enable(), and it returns null when the flag is off.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

/**
 * Only for SpringBoot3+
 *
 */
public class SpringBoot3 {

	private static ISpringBoot3 profile = new ISpringBoot3() {

	};

	private SpringBoot3() {

	}

	public static void set(ISpringBoot3 impl) {
		// A null impl installs a fresh default delegate.
		profile = (impl == null) ? new ISpringBoot3() {

		} : impl;
	}

	public static Object start(byte type, int originHash, String originFullDescriptor, int hash, String name, Parameter parameter) {
		if (StrictAssociateBaseConfigValue.enable()) {
			return profile.start(type, originHash, originFullDescriptor, hash, name, parameter);
		}
		return null;
	}

	public static void end(Object returnValue, Object stat, Throwable throwable) {
		profile.end(returnValue, stat, throwable);
	}

	public static void naming(String fullDescriptor, Object returnValue, int hash) {
		// Arguments arrive as descriptor, value, hash and are reordered to hash, descriptor, value
		// for the delegate.
		profile.naming(hash, fullDescriptor, returnValue);
	}

}

package aries.runtime.tracer;

import aries.base.config.ConfigCache;

/**
 * 수집 값의 길이 제한.
 */
public class ConstraintOptions {

	private ConstraintOptions() {
	}

	/**
	 * guid_max_length 가 0 보다 크면 guid 를 그 길이로 자른다.
	 */
	public static String guidMaxLength(String guid) {
		if (guid == null) {
			return null;
		}
		final int maxLength = ConfigCache.getInt("guid_max_length");
		if (maxLength > 0 && guid.length() > maxLength) {
			return guid.substring(0, maxLength);
		}
		return guid;
	}
}

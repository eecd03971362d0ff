/*
 * Decides from the static Config lists whether a URL value is allowed. It checks suffixes first,
 * then allow_url's own contains test, then prefixes, and stops at the first hit. isConfigure
 * reports whether any of those three lists has entries, so a caller can tell an empty allow setup
 * apart from a URL that simply did not match.
 */
package aries.runtime.tracer.service;

import aries.base.config.Config;

public class AllowStrategy {
	/**
	 * allow 해야하는 url인지 판단한다.
	 * @param value URL 값
	 * @return allow 되어야하는 url 면 true를 반환한다.
	 */
	public static boolean allow(String value) {
		return allowBy(value);
	}

	/**
	 * Agent에 config 설정 여부
	 * @return config 설정을 했으면 true를 반환한다.
	 */
	public static boolean isConfigure() {
		// checkAllow is true for a null or empty array, so each negated test means that list holds
		// at least one entry.
		if (!checkAllow(Config.allow_url_prefix)) {
			return true;
		}
		if (!checkAllow(Config.allow_url_postfix)) {
			return true;
		}
		if (!Config.allow_url.isEmpty()) {
			return true;
		}
		return false;
	}

	private static boolean allowBy(String value) {
		// A null value returns false before any list is read.
		if (value == null) {
			return false;
		}
		if (containsAllowUrlPostfix(value)) {
			return true;
		}
		if (Config.allow_url.contains(value)) {
			return true;
		}
		if (containsAllowUrlPrefix(value)) {
			return true;
		}
		return false;
	}

	private static boolean containsAllowUrlPrefix(String url) {
		String[] allowUrlPrefixValues = Config.allow_url_prefix;
		if (checkAllow(allowUrlPrefixValues)) {
			return false;
		}
		return containsAllow(allowUrlPrefixValues, url::startsWith);
	}

	private static boolean containsAllowUrlPostfix(String url) {
		String[] allowUrlPostfixValues = Config.allow_url_postfix;
		if (checkAllow(allowUrlPostfixValues)) {
			return false;
		}
		return containsAllow(allowUrlPostfixValues, url::endsWith);
	}

	private static boolean checkAllow(String[] values) {
		return values == null || values.length == 0;
	}

	private static boolean containsAllow(String[] values, Strategy strategy) {
		for (String value : values) {
			// Null and empty patterns are skipped because every string starts and ends with "", so
			// an empty entry would otherwise allow any URL.
			if (value != null && (!value.isEmpty() && strategy.perform(value))) {
				return true;
			}
		}
		return false;
	}

	public interface Strategy {
		boolean perform(String value);
	}
}

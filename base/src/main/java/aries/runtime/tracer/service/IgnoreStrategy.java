/*
 * Decides whether a traced request should be skipped, either by its URL or by its user-agent
 * header text, using the static Config ignore lists. URLs are checked against suffixes, then
 * ignore_url's contains test, then prefixes. A header value matches when it contains any
 * configured entry as a substring. Each check stops at the first hit, and null input or an empty
 * list means no ignore.
 */
package aries.runtime.tracer.service;

import aries.base.config.Config;

public class IgnoreStrategy {

	/**
	 * Ignore 해야하는 url인지 판단한다
	 * @param value URL, userAgent 값
	 * @param getBy URL,userAgent 구분.
	 * @return ignore 되어야하는 url 이거나 userAgent 면 true를 반환한다
	 */
	public static boolean ignore(String value, GetBy getBy) {
		// A null getBy matches neither constant and returns false.
		if (GetBy.NAME.equals(getBy)) {
			return ignoreBy(value);
		} else if (GetBy.HEADER.equals(getBy)) {
			return containsIgnoreHeader(value);
		}
		return false;
	}

	private static boolean ignoreBy(String value) {
		if (value == null) {
			return false;
		}
		if (containsIgnoreUrlPostfix(value)) {
			return true;
		}
		if (Config.ignore_url.contains(value)) {
			return true;
		}
		if (containsIgnoreUrlPrefix(value)) {
			return true;
		}
		return false;
	}

	private static boolean containsIgnoreHeader(String value) {
		String[] userAgentList = Config.ignore_user_agent_header;
		// checkIgnore also treats a null value as nothing to check, which keeps value.contains
		// below from receiving null.
		if (checkIgnore(userAgentList, value)) {
			return false;
		}

		for (String ignoreUserAgent : userAgentList) {
			// Empty entries are skipped because every string contains "", which would otherwise
			// ignore every user agent.
			if (ignoreUserAgent != null && !ignoreUserAgent.isEmpty() && value.contains(ignoreUserAgent)) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsIgnoreUrlPrefix(String url) {
		String[] IgnoreUrlPrefixValues = Config.ignore_url_prefix;
		if (checkIgnore(IgnoreUrlPrefixValues, url)) {
			return false;
		}
		return containsIgnore(IgnoreUrlPrefixValues, url::startsWith);
	}

	private static boolean containsIgnoreUrlPostfix(String url) {
		String[] IgnoreUrlPostfixValues = Config.ignore_url_postfix;
		if (checkIgnore(IgnoreUrlPostfixValues, url)) {
			return false;
		}
		return containsIgnore(IgnoreUrlPostfixValues, url::endsWith);
	}

	private static boolean checkIgnore(String[] values, String url) {
		// Unlike the allow side, a null url also counts as nothing to check.
		return values == null || values.length == 0 || url == null;
	}

	private static boolean containsIgnore(String[] values, Strategy strategy) {
		for (String value : values) {
			if (value != null && (!value.isEmpty() && strategy.perform(value))) {
				return true;
			}
		}
		return false;
	}

	public enum GetBy {
		NAME, HEADER
	}

	public interface Strategy {
		boolean perform(String value);
	}
}

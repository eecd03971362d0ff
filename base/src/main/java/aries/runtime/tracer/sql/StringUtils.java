package aries.runtime.tracer.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the SQL parser.
 */
final class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return the text with every occurrence of search replaced
	 */
	static String replace(String text, String search, String replacement) {
		return text.replace(search, replacement);
	}

	/**
	 * Splits the text at any of the separator characters.
	 *
	 * @param max the most tokens, the last one holding the rest of the text; 0 or less for no limit
	 * @param preserveAllTokens whether adjacent separators give empty tokens
	 */
	static String[] splitWorker(String str, String separatorChars, int max, boolean preserveAllTokens) {
		if (str == null) {
			return null;
		}
		int len = str.length();
		if (len == 0) {
			return new String[0];
		}
		List<String> list = new ArrayList<String>();
		int count = 1;
		int start = 0;
		boolean match = false;
		boolean lastMatch = false;
		for (int i = 0; i < len; i++) {
			if (separatorChars.indexOf(str.charAt(i)) >= 0) {
				if (match || preserveAllTokens) {
					lastMatch = true;
					if (count++ == max) {
						i = len;
						lastMatch = false;
					}
					list.add(str.substring(start, i));
					match = false;
				}
				start = i + 1;
				continue;
			}
			lastMatch = false;
			match = true;
		}
		if (match || (preserveAllTokens && lastMatch)) {
			list.add(str.substring(start, len));
		}
		return list.toArray(new String[list.size()]);
	}
}

/*
 * Relays DOM and SAX parse begin and end events to a replaceable IProfileXMLParser delegate. The
 * start methods return the delegate's Object, and the end methods take a stat Object and a
 * Throwable; this class never inspects either. Nothing here checks an enable flag.
 */
package aries.base.profile;

/**
 * Dom Parser and Sax Parser Profile
 */
public class ProfileXMLParser {

	private ProfileXMLParser() {
	}

	public static final String DOM_PARSER_START = "domParserStart";

	/**
	 * Descriptor of domParserStart: two Objects in, Object out; the SAX start descriptor is
	 * identical.
	 */
	public static final String DOM_PARSER_START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	public static final String DOM_PARSER_END = "domParserEnd";

	/**
	 * Descriptor of the three-argument end methods, shared by the DOM and SAX variants.
	 */
	public static final String DOM_PARSER_END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

	public static final String SAX_PARSER_START = "saxParserStart";

	public static final String SAX_PARSER_START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	public static final String SAX_PARSER_END = "saxParserEnd";

	public static final String SAX_PARSER_END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private static IProfileXMLParser profile = new IProfileXMLParser() {
	};

	/**
	 * A null impl leaves the current delegate unchanged.
	 */
	public static void set(IProfileXMLParser impl) {
		if (impl != null) {
			profile = impl;
		}
	}

	public static Object domParserStart(Object domParser, Object xmlFileOrName) {
		return profile.domParserStart(domParser, xmlFileOrName);
	}

	public static void domParserEnd(Object domParser, Object stat, Throwable t) {
		profile.domParserEnd(domParser, stat, t);
	}

	public static Object saxParserStart(Object saxParser, Object xmlFileOrName) {
		return profile.saxParserStart(saxParser, xmlFileOrName);
	}

	public static void saxParserEnd(Object saxParser, Object stat, Throwable t) {
		profile.saxParserEnd(saxParser, stat, t);
	}

}

/*
 * DOM and SAX parse hooks: each start returns a token, null by default, and the matching end takes
 * the parser, a stat and any throwable.
 */
package aries.base.profile;

public interface IProfileXMLParser {

    default Object domParserStart(Object domParser, Object xmlFileOrName) {
        return null;
    }

    default void domParserEnd(Object domParser, Object stat, Throwable thr) {}

    default Object saxParserStart(Object saxParser, Object xmlFileOrName) {
        return null;
    }

    default void saxParserEnd(Object saxParser, Object stat, Throwable thr) {}
}

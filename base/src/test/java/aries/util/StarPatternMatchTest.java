package aries.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StarPatternMatchTest {

    private static void check(String pattern, String text, boolean expected) {
        assertEquals(expected, new StarPatternMatch(pattern).match(text), pattern + " ~ " + text);
    }

    @Test
    void starStandsForAnyTextAndTheRestMustMatchTheWholeText() {
        check("/api/order", "/api/order", true);
        check("/api/order", "/api/order/1", false);
        check("/api/*", "/api/", true);
        check("/api/*", "/apx/1", false);
        check("*.do", "/a/b.do", true);
        check("*.do", "/a/b.dox", false);
        check("*order*", "/shop/order/1", true);
        check("/shop/*/order*", "/shop/1/order.do", true);
        check("/shop/*/order*", "/shop/order", false);
        check("a*b*c", "axxbyyc", true);
        check("a*b*c", "acb", false);
        check("ab*ba", "aba", false);
        check("*", "", true);
        check("*", null, false);
    }
}

package aries.util;

import aries.def.LanguageTypeDef;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FullMethodDescriptionParserTest {

    /** As ClassTreeNodeSearcher names a class node: the simple name of "class.a()V" by the parser of the language. */
    private static String simpleClassName(byte languageType, String className) {
        return FullMethodDescriptionParserFactory.getInstanceByLanguageType(languageType).getSimpleClassName(className + ".a()V", "");
    }

    @Test
    void classNodeNameOfEachLanguageAndUnknownLanguage() {
        assertEquals("Bar", simpleClassName(LanguageTypeDef.JAVA, "com.foo.Bar"));
        assertEquals("Bar", simpleClassName(LanguageTypeDef.JAVA, "Bar"));
        assertEquals("Outer<K.T>", simpleClassName(LanguageTypeDef.DOT_NET, "NS.Outer<K.T>"));
        assertEquals("Ctrl", simpleClassName(LanguageTypeDef.PHP, "app.Ctrl"));
        assertThrows(RuntimeException.class, () -> FullMethodDescriptionParserFactory.getInstanceByLanguageType((byte) 9));
    }
}

package aries.util;

import aries.def.LanguageTypeDef;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FullMethodDescriptionParserTest {

    @Test
    void javaDescriptionSplitsIntoItsParts() {
        FullMethodDescriptionParser p = FullMethodDescriptionParserFactory.getInstanceByLanguageType(LanguageTypeDef.JAVA);
        String d = "com.foo.Bar.method(Ljava/lang/String;[ILcom/x/Y;)V";
        assertEquals("com.foo", p.getPackageName(d, "-"));
        assertEquals("Bar", p.getSimpleClassName(d, "-"));
        assertEquals("com.foo.Bar", p.getClassName(d, "-"));
        assertEquals("method", p.getMethodName(d));
        assertEquals("method(Ljava/lang/String;[ILcom/x/Y;)V", p.getMethodDescription(d, "-"));
        assertEquals("(String,int[],com.x.Y)", p.getAllParameterDescription(d, false));
        assertEquals("(String,int[],Y)", p.getAllParameterDescription(d, true));
        assertArrayEquals(new String[]{"String", "int[]", "com.x.Y"}, p.getParameterDescriptionArray(d));
        assertEquals("com.foo.Bar method(Ljava/lang/String;[ILcom/x/Y;)V", p.getClassMethodString(d, "", ""));
        assertFalse(p.isReturnCapturable(d));
        assertTrue(p.isReturnCapturable("Bar.get()Ljava/lang/Object;"));
        assertEquals("-", p.getPackageName("Bar.get()I", "-"));
        assertEquals("Bar", p.getSimpleClassName("Bar.a()V", ""));
    }

    @Test
    void dotNetAndPhpDescriptionsAndUnknownLanguage() {
        FullMethodDescriptionParser net = FullMethodDescriptionParserFactory.getInstanceByLanguageType(LanguageTypeDef.DOT_NET);
        String d = "NS.Outer<K.T>.Run(System.String,Dict<A,B>)System.Void";
        assertEquals("NS.Outer<K.T>", net.getClassName(d, "-"));
        assertEquals("Outer<K.T>", net.getSimpleClassName(d, "-"));
        assertEquals("Run", net.getMethodName(d));
        assertArrayEquals(new String[]{"System.String", "Dict<A,B>"}, net.getParameterDescriptionArray(d));
        assertFalse(net.isReturnCapturable(d));

        FullMethodDescriptionParser php = FullMethodDescriptionParserFactory.getInstanceByLanguageType(LanguageTypeDef.PHP);
        assertEquals("app.Ctrl", php.getClassName("app.Ctrl.run(2)", "-"));
        assertArrayEquals(new String[]{"Unknown", "Unknown"}, php.getParameterDescriptionArray("app.Ctrl.run(2)"));

        assertThrows(RuntimeException.class, () -> FullMethodDescriptionParserFactory.getInstanceByLanguageType((byte) 9));
    }
}

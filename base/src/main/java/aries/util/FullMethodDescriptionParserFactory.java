package aries.util;

import aries.def.LanguageTypeDef;

/**
 * The {@link FullMethodDescriptionParser} of a language ({@link LanguageTypeDef}).
 */
public class FullMethodDescriptionParserFactory {

    private FullMethodDescriptionParserFactory() {
    }

    /**
     * @throws RuntimeException for an unknown language type
     */
    public static FullMethodDescriptionParser getInstanceByLanguageType(byte languageType) {
        switch (languageType) {
            case LanguageTypeDef.JAVA:
                return JavaParser.INSTANCE;
            case LanguageTypeDef.DOT_NET:
                return DotNetParser.INSTANCE;
            case LanguageTypeDef.PHP:
                return PhpParser.INSTANCE;
            default:
                throw new RuntimeException("Unknown language type:" + languageType);
        }
    }
}

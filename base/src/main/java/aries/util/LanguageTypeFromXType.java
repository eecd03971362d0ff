package aries.util;

// Maps an xtype code to its language type.
// A runtime Exception will be thrown if an unknown type encountered.
public class LanguageTypeFromXType {
    private LanguageTypeFromXType() { }

    /**
     * Types 1 and 3 map to 1, 2 and 4 map to 2, and 5 maps to 3. Any other value, including 0,
     * throws.
     */
    public static byte toLanguageType( byte xtype ) {
        switch( xtype ) {
            case 1:
            case 3:
                return 1;
            case 2:
            case 4:
                return 2;
            case 5:
                return 3;
            default:
                throw new RuntimeException( "Unknown xtype for language:" + xtype );
        }
    }
}

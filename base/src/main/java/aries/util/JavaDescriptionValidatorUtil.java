package aries.util;

import java.util.Arrays;
import java.util.List;

public class JavaDescriptionValidatorUtil {


    private JavaDescriptionValidatorUtil() {

    }

    /**
     * All types with java element descriptor rule.
     * <p>
     * Such as,
     * string type: Ljava/lang/String; { L; }
     * int: I
     * boolean[][][][] :[[[[Z
     * arrays only contain element type matched.
     */
    static final List<String> primitiveClasses = Arrays.asList(new String[]{"Z", "C", "B", "S", "I", "J", "F", "D", "V"});


    /**
     * Object types only need a ';' after the 'L'; text after it is not checked. Arrays drop one
     * '[' per call, so "[[Z" goes to "[Z" and then "Z". An empty string gives false.
     */
    public static boolean validate(String description) {
        if (description.startsWith("L")) {
            return description.indexOf(";") > 0;
        } else if (description.startsWith("[")) {
            return validate(description.substring(description.indexOf("[") +1));
        } else {
            return primitiveClasses.contains(description);
        }
    }
}

/*
 * Checks that the class part of a "pkg.Class.method(...)" string is a well-formed dotted Java
 * name. INSTANCE cuts the text at the first "(", drops the last dotted segment (the method name),
 * then matches what remains. For example, "a.b.C.run(I)V" becomes "a.b.C.run", then "a.b.C", which
 * matches.
 */
package aries.util;

import java.util.regex.Pattern;

public class JavaClassValidator {

    /**
     * One or more identifiers joined by single dots, each starting with a Java letter, '_' or '$'.
     */
    final static Pattern fullyQualifiedClassNamePattern = Pattern.compile("([\\p{javaLetter}_$][\\p{javaLetter}\\p{javaDigit}_$]*\\.)*[\\p{javaLetter}_$][\\p{javaLetter}\\p{javaDigit}_$]*");


    private JavaClassValidator() {

    }

    public static final DescriptionValidator INSTANCE = new DescriptionValidator() {
        @Override
        public boolean validate(String description) {
            String adjustedDescription = getDescriptionExceptedMethodBraceAndReturnArea(description);
            adjustedDescription = getDescriptionOnlyContainedPackageAndClass(adjustedDescription);
            return fullyQualifiedClassNamePattern.matcher(adjustedDescription).matches();
        }

        private String getDescriptionOnlyContainedPackageAndClass(String description) {
            int indexOfLastDot = description.lastIndexOf(".");
            // With no dot, or a dot only at index 0, the whole string is matched, so in "Foo(I)V"
            // the name "Foo" itself is checked.
            if (indexOfLastDot <= 0) {
                return description;
            }
            return description.substring(0, indexOfLastDot);
        }

        private String getDescriptionExceptedMethodBraceAndReturnArea(String description) {
            int indexMethodStartBrace = description.indexOf("(");
            // A "(" at index 0, or none at all, leaves the text unchanged.
            if (indexMethodStartBrace <= 0) {
                return description;
            }
            return description.substring(0, indexMethodStartBrace);
        }
    };


}

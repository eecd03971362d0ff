/*
 * Accepts only when the first "(" comes after index 0 and before the first ")"; "run()V" passes,
 * while "(I)V" fails because "(" is at 0.
 */
package aries.util;

public class JavaMethodValidator {
    private JavaMethodValidator() {

    }

    public static final DescriptionValidator INSTANCE = description -> {
        int start = description.indexOf("(");
        int end =  description.indexOf(")");
        return start > 0 && end > 0 && start < end;
    };
}

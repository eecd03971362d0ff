/*
 * Accepts text that contains "(" and whose part after the first ")" is a valid type descriptor, so
 * "run()V" and "run()Ljava/lang/String;" pass.
 */
package aries.util;

public class JavaMethodReturnValidator {

    private JavaMethodReturnValidator() {

    }

    public static final DescriptionValidator INSTANCE = new DescriptionValidator() {
        @Override
        public boolean validate(String description) {
            if (!description.contains("(")) {
                return false;
            }
            return JavaDescriptionValidatorUtil.validate(description.substring(description.indexOf(")")+1));
        }
    };
}

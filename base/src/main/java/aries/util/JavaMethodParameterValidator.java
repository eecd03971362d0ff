/*
 * Checks the parameter list of a method descriptor. INSTANCE first requires JavaMethodValidator to
 * accept the whole description, then cuts out the parenthesized part, splits it into one
 * descriptor per parameter and has JavaDescriptionValidatorUtil check each. Any parse failure
 * counts as invalid.
 */
package aries.util;

import java.util.ArrayList;
import java.util.List;

public class JavaMethodParameterValidator {

    private JavaMethodParameterValidator() {

    }

    public static final DescriptionValidator INSTANCE = new DescriptionValidator() {
        @Override
        public boolean validate(String description) {
            String parameterPart = getParameterPartOrEmpty(description);
            // Empty only when JavaMethodValidator rejected the description; an empty list "()" has
            // length 2 and passes with no parameters.
            if (parameterPart.length() == 0) {
                return false;
            }
            // Malformed input, such as a missing ';' or reading past the end, throws and becomes
            // false.
            try {
                for (String parameter : getParameters(parameterPart)) {
                    if (!JavaDescriptionValidatorUtil.validate(parameter)) {
                        return false;
                    }
                }
            } catch (RuntimeException badDescriptor) {
                return false;
            }
            return true;
        }

        String getParameterPartOrEmpty(String description) {
            if (!JavaMethodValidator.INSTANCE.validate(description)) {
                return "";
            }
            // Keeps the first '(' through the first ')', both included.
            return description.substring(description.indexOf("("), description.indexOf(")") + 1);
        }

        List<String> getParameters(String description) {
            List<String> parameters = new ArrayList<>();

            int n = 0;
            // Index 0 holds '('.
            int i = 1;

            while (true) {
                char c = description.charAt(i);

                if (c == ')') {
                    break;
                }

                // Array dimensions are dropped, so "(I[JLjava/lang/String;)" yields I, J and
                // Ljava/lang/String;.
                while (c == '[') {
                    c = description.charAt(++i);
                }
                if (c == ')') {
                    throw new RuntimeException("bad descriptor");
                }

                if (c == 'L') {
                    int objectStartIndex = i;
                    i = description.indexOf(';', i)+1;
                    // With no ';', indexOf gives -1, so i becomes 0.
                    if (i <= 0) {
                        throw new RuntimeException("bad descriptor");
                    }

                    parameters.add(description.substring(objectStartIndex, i));
                } else {
                    parameters.add(String.valueOf(c));
                    i++;
                }
                n++;
            }
            return parameters;
        }
    };

}

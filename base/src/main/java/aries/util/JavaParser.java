/*
 * Splits full method strings shaped like "pkg.Class.method(args)ret" into package, class, method
 * name, parameter and return parts. Each method finds the first '(' and searches backward for dots
 * from there. Parameter and return parts are decoded through JavaClassUtils.
 */
package aries.util;

public class JavaParser {


    public static final FullMethodDescriptionParser INSTANCE = new FullMethodDescriptionParser() {
        // For "a.b.C.run(I)V", classEnd is 5 and packageEnd is 3, giving "a.b". With no dot before
        // the class, as in "C.run()V", def is returned.
        public String getPackageName(String fullMethodDescription, String def) {
            int methodEnd = fullMethodDescription.indexOf('(');
            int classEnd = fullMethodDescription.lastIndexOf('.', methodEnd);
            int packageEnd = fullMethodDescription.lastIndexOf('.', classEnd - 1);
            if (packageEnd == -1) {
                return def;
            }
            return fullMethodDescription.substring(0, packageEnd);
        }

        // "a.b.C.run(ILjava/util/Map;)V" gives ["int", "java.util.Map"]. An empty "()" trims to
        // "", which splits into one empty string.
        public String[] getParameterDescriptionArray(String fullMethodDescription) {
            if (!fullMethodDescription.contains("(")) {
                return new String[0];
            }
            return getAllParameterDescription(fullMethodDescription, false)
                    .replace('(', ' ').replace(')', ' ').replace(',', ' ')
                    .trim().split(" ");
        }

        // "a.b.C.run(I)V" gives "C", and "C.run()V" takes the no-package branch, which also gives
        // "C".
        public String getSimpleClassName(String fullMethodDescription, String def) {
            int methodEnd = fullMethodDescription.indexOf('(');
            int classEnd = fullMethodDescription.lastIndexOf('.', methodEnd);
            int packageEnd = fullMethodDescription.lastIndexOf('.', classEnd - 1);
            if (packageEnd == -1) {
                return fullMethodDescription.substring(0, classEnd);
            }
            return fullMethodDescription.substring(packageEnd + 1, classEnd);
        }

        public String getClassName(String fullMethodDescription, String def) {
            // Everything before the dot that precedes the method name, such as "a.b.C".
            return fullMethodDescription.substring(0, getMethodNameStart(fullMethodDescription) - 1);
        }

        public String getMethodDescription(String fullMethodDescription, String def) {
            // Method name plus descriptor, such as "run(I)V".
            return fullMethodDescription.substring(getMethodNameStart(fullMethodDescription));
        }

        private int getMethodNameStart(String fullMethodDescription) {
            int methodNameEnd = fullMethodDescription.indexOf('(');
            return fullMethodDescription.lastIndexOf('.', methodNameEnd) + 1;
        }

        public String getReturnTypeDescription(String fullMethodDescription, String def) {
            // Decodes the text after ')': "V" gives "void" and "Ljava/lang/String;" gives
            // "java.lang.String".
            return JavaClassUtils.descriptionToString(fullMethodDescription.substring(fullMethodDescription.indexOf(')') + 1));
        }

        public String getAllParameterDescription(String fullMethodDescription, boolean simple) {
            int paramStart = fullMethodDescription.indexOf('(');
            if (paramStart == -1) {
                return "()";
            }
            // simple is inverted into includePackage, so simple=true drops every package. Input
            // with no "(" gives "()".
            return JavaClassUtils.simpleDescription(fullMethodDescription.substring(paramStart), !simple);
        }

        public String getMethodName(String fullMethodDescription) {
            int end = fullMethodDescription.indexOf('(');
            int start =  fullMethodDescription.lastIndexOf('.', end) + 1;
            return fullMethodDescription.substring(start, end);
        }

        public String getClassMethodString(String fullMethodDescription, String classDef, String methodDef) {
            return getClassName(fullMethodDescription, classDef) + " " + getMethodDescription(fullMethodDescription, methodDef);
        }

        public boolean isReturnCapturable(String fullMethodDescription) {
            // True for any return type other than 'V'.
            return !getReturnTypeDescription(fullMethodDescription, "").equals("void");
        }
    };

    private JavaParser() {
    }
}

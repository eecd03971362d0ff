/*
 * Splits .NET method descriptions of the form "Namespace.Class.Method(params)Return" into parts.
 * It locates the first "(" and ")" and the top-level dots before the method name. Backward scans
 * skip text inside generic angle brackets, so dots and commas in type arguments don't split names.
 * The static helpers compute the positions, and the anonymous parser combines them into class,
 * package, method, parameter and return parts.
 */
package aries.util;

import java.util.LinkedList;

public class DotNetParser {

    private DotNetParser() {

    }

    public static final FullMethodDescriptionParser INSTANCE = new FullMethodDescriptionParser() {
        @Override
        public String getReturnTypeDescription(String fullMethodDescription, String def) {
            int paramEnd = getParameterEnd(fullMethodDescription);
            if (paramEnd == fullMethodDescription.length()) {
                return def;
            }
            return fullMethodDescription.substring(paramEnd + 1);
        }

        @Override
        public String getAllParameterDescription(String fullMethodDescription, boolean simple) {
            int s = getParameterStartIncludingParenthesis(fullMethodDescription);
            int e = getParameterEnd(fullMethodDescription) + 1;
            return fullMethodDescription.substring(s, e);
        }

        @Override
        public String[] getParameterDescriptionArray(String fullMethodDescription) {
            int paramStart = getParameterStart(fullMethodDescription);
            int paramEnd = getParameterEnd(fullMethodDescription);
            if (paramEnd - paramStart == 0) {
                return new String[0];
            }

            int cur = paramEnd;
            LinkedList<String> list = new LinkedList<>();
            while (true) {
                int comma = getLastIndexSkippingGenericOrN1(fullMethodDescription, cur, ',');
                if (comma == -1) {
                    break;
                }
                // A comma found before the "(" lies outside the parameter list, so the scan stops
                // there.
                if (comma < paramStart) {
                    break;
                }
                list.addFirst(fullMethodDescription.substring(comma + 1, cur));
                cur = comma;
            }
            // Whatever remains between "(" and the leftmost split point is the first parameter.
            list.addFirst(fullMethodDescription.substring(paramStart, cur));

            return list.toArray(new String[0]);
        }

        @Override
        public String getMethodName(String fullMethodDescription) {
            int paramStart = getParameterStartIncludingParenthesis(fullMethodDescription);
            int methodStart = getMethodStart(fullMethodDescription);
            return fullMethodDescription.substring(methodStart, paramStart);
        }

        @Override
        public String getClassName(String fullMethodDescription, String def) {
            // Everything before the dot that precedes the method name, "A.B" in the example.
            int methodStart = getMethodStart(fullMethodDescription);
            return fullMethodDescription.substring(0, methodStart - 1);
        }

        @Override
        public String getMethodDescription(String fullMethodDescription, String def) {
            // The method part runs from its name to the end, "M(X)Y" in the example.
            return fullMethodDescription.substring(getMethodStart(fullMethodDescription));
        }

        @Override
        public String getPackageName(String fullMethodDescription, String def) {
            int simpleClassStart = getSimpleClassStart(fullMethodDescription);
            if (simpleClassStart == 0) {
                return def;
            }

            return fullMethodDescription.substring(0, simpleClassStart - 1);
        }

        @Override
        public String getSimpleClassName(String fullMethodDescription, String def) {
            int methodStart = getMethodStart(fullMethodDescription);
            int start = getSimpleClassStart(fullMethodDescription);
            return fullMethodDescription.substring(start, methodStart - 1);
        }

        @Override
        public String getClassMethodString(String fullMethodDescription, String classDef, String methodDef) {
            return getClassName(fullMethodDescription, classDef) + " " + getMethodDescription(fullMethodDescription, methodDef);
        }

        @Override
        public boolean isReturnCapturable(String fullMethodDescription) {
            return !getReturnTypeDescription(fullMethodDescription, "").equals("System.Void");
        }
    };


    private static int getParameterEnd(String fullMethodDescription) {
        return fullMethodDescription.indexOf(")");
    }

    private static int getSimpleClassStart(String fullMethodDescription) {
        // A class without a namespace has no dot, so the -1 result plus one makes the start 0.
        return getLastIndexSkippingGenericOrN1(fullMethodDescription,
                getMethodStart(fullMethodDescription) - 1, '.') + 1;
    }

    private static int getMethodStart(String fullMethodDescription) {
        int paramStart = getParameterStartIncludingParenthesis(fullMethodDescription);
        return getLastIndexSkippingGenericOrN1(fullMethodDescription, paramStart, '.') + 1;
    }

    /**
     * Scans backward from end-1 and counts bracket depth: reading backward, '>' opens a level and
     * '<' closes it, and target matches only at depth zero. For "Dict<A.B,C>.M(", the scan from
     * "(" finds the dot before M and skips the dot in "A.B". Returns -1 when nothing matches.
     */
    private static int getLastIndexSkippingGenericOrN1(String s, int end, char target) {

        int opening = 0;
        for (int i = end - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == '>') {
                opening++;
            } else if (c == '<') {
                opening--;
            } else if (c == target && opening == 0) {
                return i;
            }
        }

        return -1;
    }

    private static int getParameterStart(String fullMethodDescription) {
        return getParameterStartIncludingParenthesis(fullMethodDescription) + 1;
    }

    private static int getParameterStartIncludingParenthesis(String fullMethodDescription) {
        return fullMethodDescription.indexOf("(");
    }
}

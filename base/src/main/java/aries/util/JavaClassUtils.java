/*
 * Turns JVM type descriptors such as "(ILjava/lang/String;)V" into readable Java type names and
 * comma-separated parameter lists. descriptionToString decodes the single type at the start of a
 * string and stores how many characters it used in the per-thread CONSUMED_CHARS.
 * methodDescriptionArgumentTypes reads that count right after each call to step through the
 * parameters, so both calls must run on the same thread with nothing in between. simpleDescription
 * builds the "(a,b)" text from those parameters. Malformed input raises AriesClassFormatException,
 * which simpleDescription turns into null.
 */
package aries.util;

import aries.exception.AriesClassFormatException;
import aries.logger.CommonLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class JavaClassUtils {
    private static final String SEPARATE_DESCRIPTION_TYPE = ";";
    /**
     * A ThreadLocal keeps the character count of concurrent parses on different threads apart.
     */
    private static final ThreadLocal<Integer> CONSUMED_CHARS = ThreadLocal.withInitial(() -> 0);

    private JavaClassUtils() {

    }

    /**
     * True when the text has no ';' and at least one token is a primitive keyword, meaning it
     * already reads as Java types such as "(int,long)".
     */
    private static boolean isSimpleDescription(String description) {
        return description.lastIndexOf(SEPARATE_DESCRIPTION_TYPE) == -1 && isSimple(description);
    }

    public static String simpleDescriptionIncludeMethod(String description) {
        String[] descriptor = StringUtils.token(description, "()");
        // With at least two pieces, the first is kept as a prefix and the second is put back in
        // parentheses. It is kept as-is when already readable and converted otherwise; fewer
        // pieces return the input unchanged.
        if (descriptor.length > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(descriptor[0]);
            if (isSimpleDescription("(" + descriptor[1] + ")")) {
                sb.append("(").append(descriptor[1]).append(")");
            } else {
                sb.append(simpleDescription("(" + descriptor[1] + ")"));
            }
            return sb.toString();
        }
        return description;
    }

    public static String simpleDescription(String description) {
        return simpleDescription(description, true);
    }

    /**
     * For "(ILjava/lang/String;Ljava/util/Map;)V", includePackage true gives
     * "(int,String,java.util.Map)" and false gives "(int,String,Map)". With true, only java.lang
     * names are shortened. The return type after ')' is never read.
     */
    public static String simpleDescription(String description, boolean includePackage) {
        try {
            String[] argumentTypes = methodDescriptionArgumentTypes(description);
            if (argumentTypes.length == 0) {
                return "()";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for (int i = 0; i < argumentTypes.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                if (includePackage) {
                    if (argumentTypes[i] == null || argumentTypes[i].contains("java.lang.")) {
                        if (argumentTypes[i] != null) {
                            sb.append(parseArgumentType(argumentTypes[i], true));
                        }
                    } else {
                        sb.append(argumentTypes[i]);
                    }
                } else {
                    sb.append(parseArgumentType(argumentTypes[i], false));
                }
            }
            sb.append(")");
            return sb.toString();
        } catch (Exception e) {
            CommonLogger.debug(e);
            return null;
        }
    }

    /**
     * Returns the text after the last '.', so "java.lang.String[]" becomes "String[]". A name with
     * no dot gives "" when includePackage is true and the name itself otherwise.
     */
    private static String parseArgumentType(String argumentType, boolean includePackage) {
        int x = argumentType.lastIndexOf(".");
        if (x > 0) {
            return argumentType.substring(x + 1);
        }
        if (includePackage) {
            return "";
        } else {
            return argumentType;
        }
    }

    private static String[] methodDescriptionArgumentTypes(String description) {
        List<String> list = new ArrayList<>();
        try {
            if (description.charAt(0) != '(') {
                throw new AriesClassFormatException("Invalid method description: " + description);
            }
            // Trace for "(I[JLjava/lang/String;)V": "I" uses 1 character, "[J" uses 2 and
            // "Ljava/lang/String;" uses 18, so index moves 1, 2, 4, 22 and stops at ')'. A missing
            // ')' runs off the end and becomes AriesClassFormatException.
            int index = 1;
            while (description.charAt(index) != ')') {
                list.add(descriptionToString(description.substring(index)));
                // This read must come right after descriptionToString, because the next call
                // overwrites the count.
                index += CONSUMED_CHARS.get();
            }
        } catch (StringIndexOutOfBoundsException e) {
            throw new AriesClassFormatException("Invalid method description: " + description);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Splits on '(', ',' and ')' and returns true as soon as one token is a primitive keyword;
     * "(String)" gives false.
     */
    private static boolean isSimple(String description) {
        try {
            StringTokenizer st = new StringTokenizer(description, "(,)");
            while (st.hasMoreElements()) {
                String type = (String) st.nextElement();
                if (checkType(type)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean checkType(String type) {
        switch (type) {
            case "byte":
            case "char":
            case "double":
            case "float":
            case "int":
            case "long":
            case "short":
            case "boolean":
                return true;
            default:
                return false;
        }
    }

    public static String descriptionToString(String description) {
        // Set to 1 up front so every single-letter case reports one consumed character.
        CONSUMED_CHARS.set(1);
        try {
            switch (description.charAt(0)) {
                case 'Z':
                    return "boolean";
                case 'C':
                    return "char";
                case 'B':
                    return "byte";
                case 'S':
                    return "short";
                case 'I':
                    return "int";
                case 'F':
                    return "float";
                case 'J':
                    return "long";
                case 'D':
                    return "double";
                case 'V':
                    return "void";
                case 'U':
                    return "";
                case '[': {
                    StringBuilder brackets = new StringBuilder();
                    int n = 0;
                    while (description.charAt(n) == '[') {
                        brackets.append("[]");
                        ++n;
                    }
                    // The recursive call resets the count to the element's length, so the n
                    // brackets are added afterwards. "[[I" gives 1+2=3 and returns "int[][]".
                    String type = descriptionToString(description.substring(n));
                    CONSUMED_CHARS.set(CONSUMED_CHARS.get() + n);
                    return type + brackets;
                }
                case 'L': {
                    int index = description.indexOf(';');
                    if (index < 0) {
                        throw new AriesClassFormatException("Invalid description: " + description);
                    }
                    // Counts through the ';' and turns '/' into '.', so "Ljava/util/Map;I" uses 15
                    // characters and returns "java.util.Map".
                    CONSUMED_CHARS.set(index + 1);
                    return description.substring(1, index).replace('/', '.');
                }
                default:
                    throw new AriesClassFormatException("Invalid description: '" + description + "'");
            }

        } catch (StringIndexOutOfBoundsException e) {
            throw new AriesClassFormatException("Invalid description: " + e + ":" + description);
        }
    }

    /**
     * Clears only the calling thread's counter.
     */
    public void unload() {
        CONSUMED_CHARS.remove();
    }
}

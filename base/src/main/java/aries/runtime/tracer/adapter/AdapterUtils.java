/*
 * Builds the text that adapters use for names and captured parameters from a ParameterWrapper. The
 * parameter order string lists 1-based positions separated by commas. order either joins the
 * selected non-empty values with '+', or, in array-extract mode, renders each value with four
 * tabs, its type and its value, expanding Object and byte arrays element by element. When no order
 * is set or rendering throws, the default name is returned with everything from the first dummy
 * marker onward removed.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.base.log.Logger;
import aries.control.bci.type.ExternalCallNamingParameter;
import aries.util.Cast;
import aries.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterUtils {

    /**
     * Four tabs prefix each rendered entry in array-extract mode.
     */
    protected static final String PROFILE_PLAIN_TEXT_INDENT = "\t\t\t\t";

    private AdapterUtils() {
    }

    /**
     * Joins the non-empty parameters named by the parameter order with "+",
     * e.g. order [1, 2] returns &lt;param1&gt;+&lt;param2&gt;.
     */
    protected static String order(String defaultBasename, ParameterWrapper pw) {
        if (pw == null || pw.getParameterOrder() == null) {
            // Without an order, the default name is cut at the naming-parameter type id.
            return removeDummyText(defaultBasename, ExternalCallNamingParameter.TYPE.getId());
        }
        try {
            StringBuilder sb = new StringBuilder();
            // For example, order "1,3" reads pw.get(0) and pw.get(2); if these hold "a" and 5, the
            // result is "a+5". An order whose values are all skipped yields an empty string.
            String[] groups = StringUtils.token(pw.getParameterOrder(), ",");
            boolean first = true;
            for (Object temp : filterNotNoneParameters(pw, groups)) {
                if (first == false) {
                    sb.append("+");
                }
                sb.append(temp);
                first = false;
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.info("I001", e);
            return removeDummyText(defaultBasename, ExternalCallNamingParameter.TYPE.getId());
        }
    }

    private static List<Object> filterNotNoneParameters(ParameterWrapper pw, String[] groups) {
        List<Object> objectList = new ArrayList<>();
        for (String group : groups) {
            int seq = new Cast(group).cint();
            // Positions are 1-based; 0 and negative values are left unchanged, so "0" and "1" both
            // read index 0.
            if (seq > 0) {
                --seq;
            }
            Object paramVal = pw.get(seq);
            if (paramVal != null) {
                if (paramVal instanceof String) {
                    // Strings that StringUtils.isNone matches are dropped; non-string values are
                    // kept as they are.
                    if (!StringUtils.isNone((String) paramVal)) {
                        objectList.add(paramVal);
                    }
                } else {
                    objectList.add(paramVal);
                }
            }
        }
        return objectList;
    }

    protected static String order(String defaultBasename, ParameterWrapper pw, boolean isParamExtractArray) {
        if (isParamExtractArray == false) {
            return order(defaultBasename, pw);
        } else {
            if (pw == null || pw.getParameterOrder() == null) {
                return removeDummyText(defaultBasename, "");
            }
            try {
                // Output starts with a newline and adds an entry per non-null value. Each entry is
                // numbered by its place in the order string, not by its parameter index.
                StringBuilder sb = new StringBuilder("\n");
                String[] groups = StringUtils.token(pw.getParameterOrder(), ",");
                for (int i = 0, loopSize = groups.length; i < loopSize; i++) {
                    int seq = new Cast(groups[i]).cint();
                    if (seq > 0) {
                        --seq;
                    }
                    if (pw.get(seq) != null) {
                        sb.append(PROFILE_PLAIN_TEXT_INDENT).append(i + 1).append(":");
                        Object ar = pw.get(seq);
                        // For example, order "2" with the String "x" at index 1 renders four tabs
                        // followed by 1:type=String, value=x.
                        if (ar == null || !ar.getClass().isArray()) {
                            sb.append("type=").append(pw.get(seq).getClass().getSimpleName());
                            sb.append(", ");
                            sb.append("value=").append(pw.get(seq));
                        } else {
                            // The entry number becomes the prefix for the element numbers of the
                            // expanded array.
                            extractArray(sb, (i + 1), ar);
                        }
                    }
                }
                return sb.toString();
            } catch (Exception e) {
                Logger.info("I001", e);
                return removeDummyText(defaultBasename, "");
            }

        }
    }

    protected static void extractArray(StringBuilder sb, int baseNo, Object ar) {
        if (!ar.getClass().isArray()) {
            return;
        }
        sb.append("type=").append(ar.getClass().getSimpleName());
        // Only Object[] and byte[] get element output; any other primitive array shows just its
        // type, such as type=int[].
        if (ar instanceof Object[]) {
            extractObjectArray(sb, baseNo, ar);
        } else if (ar instanceof byte[]) {
            extractByteArray(sb, ar);
        }
    }

    private static void extractObjectArray(StringBuilder sb, int baseNo, Object ar) {
        Object[] oar = (Object[]) ar;
        sb.append(", size=").append(oar.length).append("\n");
        boolean first = true;
        int subNo = 1;
        // Null elements are skipped and use up no number. Elements are numbered baseNo-subNo, such
        // as 2-1 and 2-2, or just subNo when baseNo is not positive.
        for (Object paramVal : oar) {
            if (paramVal == null) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                sb.append("\n");
            }
            sb.append(PROFILE_PLAIN_TEXT_INDENT);
            if (baseNo > 0) {
                sb.append(baseNo).append("-");
            }
            sb.append(subNo++).append(":");
            sb.append("type=").append(paramVal.getClass().getSimpleName());
            sb.append(", ");
            sb.append("value=").append(paramVal);
        }
    }

    private static void extractByteArray(StringBuilder sb, Object ar) {
        byte[] bar = (byte[]) ar;
        sb.append(", size=").append(bar.length);
        StringBuilder str = new StringBuilder();
        boolean first = true;
        // The bytes are decoded with the platform default charset. Each run of characters outside
        // the allowed set then collapses into one space, and a leading run is dropped. For
        // example, the bytes for "ab", then two zero bytes, then "cd" give "ab cd".
        String s = new String(bar);
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            if (isLetterOrDigitOrExtra(c)) {
                str.append(c);
                first = false;
            } else {
                if (first == false) {
                    str.append(" ");
                    first = true;
                }
            }
        }
        sb.append(", string=").append(str).append("\n");
    }

    /**
     * Accepts letters, digits, space, tab, CR, LF and a fixed set of ASCII punctuation; this set
     * decides what extractByteArray keeps.
     */
    protected static boolean isLetterOrDigitOrExtra(char c) {
        return (Character.isLetterOrDigit(c)
                || ('/' == c || '.' == c || '-' == c
                || '_' == c || '=' == c || '?' == c
                || '$' == c || ',' == c || ':' == c
                || ' ' == c || '\n' == c || '\r' == c
                || '\t' == c || '&' == c || ';' == c
                || '#' == c || '<' == c || '>' == c
                || '(' == c || ')' == c || '{' == c
                || '}' == c || '\\' == c || '\'' == c
                || '"' == c || '`' == c || '%' == c
                || '^' == c || '[' == c || ']' == c));
    }

    /**
     * Returns the part of name before the first occurrence of dummyText, so "ab-X-cd" with "-X"
     * gives "ab". name comes back unchanged when dummyText does not occur, and null stays null.
     */
    protected static String removeDummyText(String name, String dummyText) {
        if (name == null) {
            return name;
        }
        if (name.contains(dummyText)) {
            int off = name.indexOf(dummyText);
            return name.substring(0, off);
        }
        return name;
    }

}

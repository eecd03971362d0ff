/*
 * Normalizes SQL text for tracing by replacing quoted and numeric literals with placeholders,
 * collecting their values into a comma-separated parameter string, and recording where
 * placeholders and '?' markers sit. parse is the entry point: it checks two caches keyed by the
 * hash of the original text, and on a miss parse0 runs three passes in a fixed order (inline
 * literal extraction, bound-marker indexing, optional comment removal). Results whose normalized
 * text hashes differently are interned in parsedSQLs; statements whose hash is unchanged are
 * remembered in noNeedParsingSQLs instead. Separately, setBoundParameterIndexByColonKey records
 * the character range of each named ":key" parameter in a statement.
 */
package aries.runtime.tracer.sql;

import aries.base.config.Config;
import aries.lang.profile.BoundParameter;
import aries.util.HashUtil;
import aries.util.IntSet;

import java.util.ArrayList;
import java.util.List;

public final class SQLParser {
    /**
     * Written into the parameter buffer in place of a comma found inside a quoted literal, so a
     * plain ',' in that buffer only ever separates two values.
     */
    static final String COMMA = "_j5_c_";
    /**
     * Shared static cache of parsed statements, filled by intern in parse0 and read through
     * findSqlByHash.
     */
    private static final CachedSQLHashQueue parsedSQLs = new CachedSQLHashQueue(Config.parsed_sql_cache_count + 7);
    /**
     * Holds the original hashes of statements whose normalized text hashed the same as the input,
     * i.e. statements the parser left unchanged.
     */
    private static final IntSet noNeedParsingSQLs = new IntSet(Config.parsed_sql_cache_count + 7, 1f);

    /**
     * Never instantiated; all members are static.
     */
    private SQLParser() {
    }

    private static SQL findSqlByHash(int hash) {
        return parsedSQLs.get(hash);
    }

    /**
     * Returns the cached parsed SQL for the given hash, parsing the statement when it is not cached yet.
     */
    public static SQL parse(int sqlHash, String sql) {
        // A null statement gets an empty SQL, and with parsing disabled the original text is
        // wrapped as-is under the caller's hash without touching either cache.
        if (sql == null) return new SQL();

        if (!Config.enable_parse_sql) return new SQL(sqlHash, sql);

        // A non-zero result from getFast is used as the key for a parsedSQLs lookup; on a zero
        // result or a cache miss the normal lookup by sqlHash follows.
        int hash = noNeedParsingSQLs.getFast(sqlHash);
        if (hash != 0) {
            SQL o = findSqlByHash(hash);
            if (o != null) return o;
        }

        SQL o = findSqlByHash(sqlHash);
        if (o != null) return o;

        return parse0(sqlHash, sql);
    }

    /**
     * Runs the three passes in order and then caches the result. Each pass consumes the previous
     * pass's output, so the bound indices refer to text in which literals are already
     * placeholders.
     */
    private static SQL parse0(int sqlHash, String sql) {
        StringBuilder parameter = new StringBuilder();
        List<Integer> inlineParameterIndex = new ArrayList<Integer>();
        List<Integer> boundParameterIndex = new ArrayList<Integer>();
        String parsedSql = parseInlineParameterIndex(sql, parameter, inlineParameterIndex, Config.enable_parse_sql_tablename);
        parsedSql = parseBoundParameterIndex(parsedSql, boundParameterIndex);
        parsedSql = removeComments(parsedSql);
        String parameterString = parameterString(parameter);

        // When the normalized text hashes to the caller's hash, the original text is kept and
        // returned directly rather than interned. Its hash is only added to noNeedParsingSQLs.
        int parsedSqlHash = HashUtil.hash(parsedSql);
        if (sqlHash == parsedSqlHash) {
            noNeedParsingSQLs.put(sqlHash);
            return new SQL(sqlHash, sql, sqlHash, parameterString, parameter.toString(), inlineParameterIndex, boundParameterIndex);
        }
        return parsedSQLs.intern(sqlHash, parsedSqlHash, parsedSql, parameterString, parameter.toString(), inlineParameterIndex, boundParameterIndex);
    }

    /**
     * Drops a single trailing separator comma. For example "10,abc," becomes "10,abc", while a
     * lone "," is returned unchanged because its length is not greater than 1.
     */
    private static String parameterString(StringBuilder parameter) {
        int parameterLength = parameter.length() - 1;
        if (parameter.length() > 1 && parameter.charAt(parameterLength) == ',')
            return parameter.substring(0, parameterLength);
        return parameter.toString();
    }

    /**
     * Copies sql into a new string with each quoted literal reduced to "'$'" and each unquoted
     * number reduced to '#', appending the removed characters to parameter and the placeholder
     * positions in the output to inlineParameterIndex. For example "a = 12 and b = 'x'" gives "a =
     * # and b = '$'", parameter "12,x," and indices 4 and 16.
     */
    private static String parseInlineParameterIndex(String sql, StringBuilder parameter, List<Integer> inlineParameterIndex, boolean usingTemp) {
        if (sql == null) return "";
        StringBuilder sb = new StringBuilder(sql.length());
        boolean quotationMark = false;
        boolean numberMark = false;
        boolean alphabetMark = false;
        boolean commentMark = false;
        boolean colonMark = false;
        boolean procedureMark = false;
        int max = sql.length();
        for (int i = 0; i < max; i++) {
            char charAt = sql.charAt(i);
            switch (charAt) {
                case ':':
                    if (quotationMark)
                        parameter.append(charAt);
                    else {
                        // Marks a bind position such as ":1", so the single digit that follows is
                        // copied literally instead of becoming '#'.
                        colonMark = true;
                        sb.append(charAt);
                        if (numberMark) {
                            numberMark = false;
                            parameter.append(',');
                        }
                    }
                    break;
                case '=':
                    // Sets procedureMark when the builder holds ':' at index i-1, as in ":=". The
                    // next digit is then kept literally, and a space or tab clears the mark.
                    if (sb.length() >= i && sb.charAt(i - 1) == ':') procedureMark = true;
                    sb.append(charAt);
                    if (numberMark) {
                        numberMark = false;
                        parameter.append(',');
                    }
                    break;
                case '*':
                    colonMark = false;
                    if (quotationMark) {
                        parameter.append(charAt);
                        break;
                    }
                    if (is(i, sql, '/', "*/", charAt, sb)) {
                        commentMark = false;
                        i++;
                    }
                    if (alphabetMark) alphabetMark = false;
                    if (numberMark) {
                        numberMark = false;
                        parameter.append(',');
                    }
                    break;
                case '/':
                    colonMark = false;
                    if (quotationMark) {
                        parameter.append(charAt);
                        break;
                    }
                    if (is(i, sql, '*', "/*", charAt, sb)) {
                        commentMark = true;
                        i++;
                    }
                    if (alphabetMark) alphabetMark = false;
                    if (numberMark) {
                        numberMark = false;
                        parameter.append(',');
                    }
                    break;
                case '-':
                    colonMark = false;
                    if (commentMark) {
                        sb.append(charAt);
                        break;
                    }
                    // Inside a quote or an open number, '-' goes to parameter, so "5-3" becomes a
                    // single '#' with value "5-3".
                    if (quotationMark || numberMark) {
                        parameter.append(charAt);
                        break;
                    }
                    // A "--" line comment is copied verbatim through its newline. Setting i to x
                    // lets the loop's i++ land just past the newline, and without a newline the
                    // rest of the string is copied and the loop ends.
                    if (is(i, sql, '-')) {
                        int x = sql.indexOf('\n', i);
                        if (x > -1) {
                            sb.append(sql, i, x + 1);
                            i += (x - i);
                        } else {
                            sb.append(sql.substring(i));
                            i = sql.length();
                        }
                    } else sb.append(charAt);
                    if (alphabetMark) alphabetMark = false;
                    break;
                case '?':
                    colonMark = false;
                    // Inside a comment the '?' is copied; outside any quote it is copied so that
                    // the next pass can index it.
                    if (commentMark || !quotationMark) sb.append(charAt);
                    break;
                case '\'':
                    colonMark = false;
                    if (commentMark) {
                        sb.append(charAt);
                        break;
                    }
                    // The opening quote is kept in sb, and the literal's text goes to parameter.
                    // On the closing quote "$'" is appended, the index of '$' (length minus 2) is
                    // recorded, and a separator is added, so 'abc' becomes "'$'" with parameter
                    // "abc,".
                    if (quotationMark) {
                        sb.append('$').append('\'');
                        inlineParameterIndex.add(sb.length() - 2);
                        parameter.append(',');
                    } else sb.append('\'');
                    quotationMark = !quotationMark;
                    if (alphabetMark) alphabetMark = false;
                    break;
                case 'E':
                case '.':
                    colonMark = false;
                    if (commentMark) {
                        sb.append(charAt);
                        break;
                    }
                    // Inside a number, 'E' and '.' join the value, as in "1.5" or "1E5". Elsewhere
                    // they are copied and count as identifier characters.
                    if (quotationMark || numberMark)
                        parameter.append(charAt);
                    else {
                        sb.append(charAt);
                        if (!alphabetMark) alphabetMark = true;
                    }
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    if (commentMark) {
                        colonMark = false;
                        sb.append(charAt);
                        break;
                    }
                    if (quotationMark) {
                        colonMark = false;
                        parameter.append(charAt);
                        break;
                    }
                    // This is the one digit directly after ':', which stays in the text.
                    if (colonMark) {
                        colonMark = false;
                        sb.append(charAt);
                        break;
                    }
                    // In this mode alphabetMark is ignored, so digits that follow identifier
                    // characters are extracted too; for example "t1" becomes "t#" with value "1".
                    // Only the first digit of a run writes '#', and the later digits only extend
                    // parameter.
                    if (usingTemp) {
                        if (!numberMark) {
                            if (procedureMark) {
                                procedureMark = false;
                                sb.append(charAt);
                            } else {
                                sb.append('#');
                                inlineParameterIndex.add(sb.length() - 1);
                            }
                            numberMark = true;
                        }
                        parameter.append(charAt);
                        break;
                    }
                    // Without that mode, digits that follow an identifier character stay in the
                    // text ("t1" stays "t1"). Digits inside a number extend parameter, and any
                    // other digit starts a new '#' placeholder.
                    if (numberMark || alphabetMark) {
                        if (alphabetMark)
                            sb.append(charAt);
                        else
                            parameter.append(charAt);
                    } else {
                        if (procedureMark) {
                            procedureMark = false;
                            sb.append(charAt);
                        } else {
                            sb.append('#');
                            inlineParameterIndex.add(sb.length() - 1);
                        }
                        numberMark = true;
                        parameter.append(charAt);
                    }
                    break;
                case '\r':
                case '\n':
                    colonMark = false;
                    // Line breaks inside a quote become part of the literal's value. Outside a
                    // quote they end any open number or identifier.
                    if (!quotationMark)
                        sb.append(charAt);
                    else
                        parameter.append(charAt);

                    if (alphabetMark) alphabetMark = false;
                    if (numberMark) {
                        numberMark = false;
                        parameter.append(',');
                    }
                    break;
                case ' ':
                case '\t':
                    colonMark = false;
                    procedureMark = false;
                    if (commentMark)
                        sb.append(charAt);
                    else if (quotationMark)
                        parameter.append(charAt);
                    else {
                        sb.append(charAt);
                        if (numberMark) {
                            numberMark = false;
                            parameter.append(',');
                        }
                        if (alphabetMark) alphabetMark = false;
                    }
                    break;
                default:
                    colonMark = false;
                    if (commentMark)
                        sb.append(charAt);
                    else if (quotationMark) {
                        // A comma inside a quote is stored as COMMA so that it cannot be mistaken
                        // for a value separator.
                        if (charAt == ',')
                            parameter.append(COMMA);
                        else
                            parameter.append(charAt);
                    } else {
                        sb.append(charAt);
                        if (numberMark) {
                            numberMark = false;
                            parameter.append(',');
                        }
                        // Letters and '_' open an identifier, and any other character here closes
                        // it. Either way an open number is terminated first.
                        alphabetMark = ('a' <= charAt && charAt <= 'z') || ('A' <= charAt && charAt <= 'Z') || charAt == '_';
                    }
            }
        }

        return sb.toString();
    }

    /**
     * Second pass, over the first pass's output. Records the output position of each '?' that is
     * outside comments and quotes, and rebuilds everything else.
     */
    private static String parseBoundParameterIndex(String sql, List<Integer> boundParameterIndex) {
        if (sql == null) return "";
        StringBuilder sb = new StringBuilder(sql.length());
        boolean quotationMark = false;
        boolean commentMark = false;
        int max = sql.length();
        for (int i = 0; i < max; i++) {
            char charAt = sql.charAt(i);
            switch (charAt) {
                case '?':
                case ':':
                    sb.append(charAt);
                    // ':' and '?' are copied even inside quotes, but only an unquoted, uncommented
                    // '?' is recorded.
                    if (charAt == '?')
                        if (!commentMark && !quotationMark)
                            boundParameterIndex.add(sb.length() - 1);
                    break;
                case '*':
                    if (!quotationMark)
                        if (is(i, sql, '/', "*/", charAt, sb)) {
                            commentMark = false;
                            i++;
                        }
                    break;
                case '/':
                    if (!quotationMark)
                        if (is(i, sql, '*', "/*", charAt, sb)) {
                            commentMark = true;
                            i++;
                        }
                    break;
                case '-':
                    if (commentMark) {
                        sb.append(charAt);
                        break;
                    }
                    if (quotationMark) break;

                    if (is(i, sql, '-')) {
                        int x = sql.indexOf('\n', i);
                        if (x > -1) {
                            sb.append(sql.substring(i, x + 1));
                            i += (x - i);
                            break;
                        }

                        sb.append(sql.substring(i));
                        i = sql.length();
                    } else
                        sb.append(charAt);
                    break;
                case '\'':
                    if (commentMark) {
                        sb.append(charAt);
                        break;
                    }
                    // Characters between quotes are dropped, and the closing quote re-emits "$'",
                    // so the "'$'" placeholders from the first pass come out unchanged.
                    if (quotationMark)
                        sb.append('$').append('\'');
                    else
                        sb.append('\'');
                    quotationMark = !quotationMark;
                    break;
                case 'E':
                case '.':
                    if (commentMark)
                        sb.append(charAt);
                    else if (!quotationMark)
                        sb.append(charAt);
                    break;
                default:
                    if (commentMark)
                        sb.append(charAt);
                    else if (!quotationMark)
                        sb.append(charAt);
            }
        }

        return sb.toString();
    }

    private static String removeComments(String sql) {
        if (!Config.remove_sql_comment) return sql;

        try {
            StringBuilder sb = new StringBuilder(sql.length());
            boolean commentMark = false;
            for (int i = 0; i < sql.length(); i++) {
                char charAt = sql.charAt(i);
                switch (charAt) {
                    case '*':
                        if (is(i, sql, '/')) {
                            commentMark = false;
                            i++;
                            break;
                        }
                        if (!commentMark) sb.append(charAt);
                        break;
                    case '/':
                        if (is(i, sql, '*')) {
                            commentMark = true;
                            i++;
                            break;
                        }
                        if (!commentMark) sb.append(charAt);
                        break;
                    default:
                        if (!commentMark) sb.append(charAt);
                }
            }
            return sb.toString().trim();
        } catch (Throwable t) {
            return sql;
        }
    }

    /**
     * True when ':' at i starts a named key rather than part of "::". In "a::int", the first colon
     * fails because a colon follows it, and the second fails because a colon precedes it.
     */
    private static boolean isKey(int i, String sql) {
        return !is(i, sql, ':') && !sameBefore(i, sql);
    }

    private static boolean sameBefore(int i, String sql) {
        return sql.charAt(i) == ':' && sql.charAt(i - 1) == ':';
    }

    /**
     * Bounds-checked look at the next character. At the last index it returns false.
     */
    private static boolean is(int i, String sql, char value) {
        return (i + 1 < sql.length() && sql.charAt(i + 1) == value);
    }

    private static boolean is(int i, String sql, char target, String targetValue, char charAt, StringBuilder sb) {
        return is(i, sql, target, targetValue, charAt, sb, true);
    }

    /**
     * Appends either the two-character token (when the next char matches and include is set) or
     * just the current char. The caller must then advance i by one more when this returns true.
     */
    private static boolean is(int i, String sql, char target, String targetValue, char charAt,
                              StringBuilder sb, boolean include) {
        if (is(i, sql, target)) {
            if (include) sb.append(targetValue);
            return true;
        }
        sb.append(charAt);
        return false;
    }

    /**
     * Null or empty input is returned as given. Otherwise it returns a new array built after
     * scanning the statement for named keys.
     */
    public static BoundParameter[] setBoundParameterIndexByColonKey(String sql, BoundParameter[] boundParameters) {
        if (sql == null || boundParameters == null || boundParameters.length == 0)
            return boundParameters;

        // The appended space ensures that a key at the very end of the statement still meets a
        // terminator and gets its end index.
        return setBoundParameterIndexByColonKey0(sql + ' ', boundParameters);
    }

    /**
     * Scans outside comments and quotes. Each key ':' opens a range on the next free String-keyed
     * parameter, and the next whitespace or comma closes it. For "x = :id" plus the appended
     * space, the range is start 4 and end 7, covering ":id".
     */
    private static BoundParameter[] setBoundParameterIndexByColonKey0(String sql, BoundParameter[] boundParameters) {
        boolean quotationMark = false;
        boolean commentMark = false;
        boolean colonMark = false;
        int index = 0, position = -1;
        MutableBoundParameter[] mutableBoundParameters = convertMutableBoundParameter(boundParameters);
        int max = sql.length();
        for (int i = 0; i < max; i++) {
            char charAt = sql.charAt(i);
            switch (charAt) {
                case '?':
                    if (commentMark || quotationMark) continue;
                    index++;
                    break;
                case ':':
                    if (commentMark || quotationMark)
                        continue;
                    // '?' and key colons both bump index, while "::" casts are skipped by isKey.
                    if (isKey(i, sql)) {
                        colonMark = true;
                        index++;

                        // Position is -1 when every String-keyed parameter already has a start,
                        // and in that case the later terminator writes nothing.
                        position = startCharIndexOrN1(mutableBoundParameters, i);
                    }
                    break;
                case '*':
                    if (!quotationMark && is(i, sql, '/')) {
                        commentMark = false;
                        i++;
                    }
                    break;
                case '/':
                    if (!quotationMark && is(i, sql, '*')) {
                        commentMark = true;
                        i++;
                    }
                    break;
                case '-':
                    if (!commentMark && !quotationMark && is(i, sql, '-')) {
                        int x = sql.indexOf('\n', i);
                        if (x > -1) {
                            i += (x - i);
                            break;
                        }

                        i = sql.length();
                    }
                    break;
                case '\'':
                    if (commentMark) break;
                    quotationMark = !quotationMark;
                    break;
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    // colon() always returns false, so each terminator closes the current key and
                    // forgets its slot.
                    colonMark = colon(colonMark, position, mutableBoundParameters, i);
                    if (!colonMark) position = -1;
                    break;
                case ',':
                    colonMark = colon(colonMark, position, mutableBoundParameters, i);
                    if (!colonMark) position = -1;
                    break;
            }
        }
        return convertBoundParameter(mutableBoundParameters);
    }

    /**
     * Assigns index to the first String-keyed parameter whose start is still -1 and returns its
     * array position, so keys are matched to parameters strictly in appearance order.
     */
    private static int startCharIndexOrN1(MutableBoundParameter[] mutableBoundParameters, int index) {
        for (int count = mutableBoundParameters.length, i = 0; i < count; i++)
            if ((mutableBoundParameters[i].key instanceof String) && mutableBoundParameters[i].startCharIndexOrN1 == -1) {
                mutableBoundParameters[i].startCharIndexOrN1 = index;
                return i;
            }
        return -1;
    }

    /**
     * Records the end only for an open key with an assigned slot. The constant false return is
     * what resets the caller's colonMark.
     */
    private static boolean colon(boolean colonMark, int position, MutableBoundParameter[] mutableBoundParameters, int index) {
        if (colonMark && position > -1)
            mutableBoundParameters[position].endCharIndexOrN1 = index;
        return false;
    }

    /**
     * Wraps each parameter in a MutableBoundParameter so the scan can set its start and end
     * indices.
     */
    private static MutableBoundParameter[] convertMutableBoundParameter(BoundParameter[] boundParameters) {
        MutableBoundParameter[] mutableBoundParameters = new MutableBoundParameter[boundParameters.length];
        for (int count = boundParameters.length, i = 0; i < count; i++)
            mutableBoundParameters[i] = new MutableBoundParameter(boundParameters[i]);
        return mutableBoundParameters;
    }

    /**
     * Builds a new array of the same length from the mutable wrappers, preserving their order.
     */
    private static BoundParameter[] convertBoundParameter(MutableBoundParameter[] mutableBoundParameters) {
        BoundParameter[] boundParameters = new BoundParameter[mutableBoundParameters.length];
        for (int count = mutableBoundParameters.length, i = 0; i < count; i++)
            boundParameters[i] = mutableBoundParameters[i].toBoundParameter();
        return boundParameters;
    }

}

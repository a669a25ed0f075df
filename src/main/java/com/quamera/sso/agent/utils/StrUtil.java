/*
 * Static string helpers: trimmed tokenizing, exact-delimiter splitting, joining arrays,
 * collections and maps, parsing query strings into maps, case and whitespace normalization, and
 * UTF-8 byte counting. Query parsing runs toMap(query) into toMap(query, encoding), which calls
 * toMap(keyValues, "&", "="), which uses splitToList, and then URL-decodes each value. join(Map)
 * builds the reverse form but does not encode anything. The only shared state is the two immutable
 * constants set in the static block.
 */
package com.quamera.sso.agent.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class StrUtil {
    /**
     * Zero-length array and empty string constants that callers can share.
     */
    public static final String[] EMPTY_ARRAY;
    public static final String EMPTY_STRING;

    static {
        EMPTY_ARRAY = new String[0];
        EMPTY_STRING = "";
    }

    public static boolean isNullOrEmpty(final String str) {
        if (str != null && str.length() != 0) {
            return false;
        }
        return true;
    }

    public static boolean isNullOrEmpty(final String[] values) {
        // True for null, for an array of length 0 or for a one-element array whose only element is
        // "".
        if (values != null && values.length != 0 && (values.length != 1 || values[0].length() != 0)) {
            return false;
        }
        return true;
    }

    public static boolean isNotEmpty(final String str) {
        if (str != null && str.length() > 0) {
            return true;
        }
        return false;
    }

    public static boolean isNotEmpty(final String[] values) {
        // True when there is more than one element or when the only element is non-empty; an
        // array of length 0 or a single "" element counts as empty.
        if (values != null && (values.length > 1 || values.length == 1 && values[0].length() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * StringTokenizer treats every character of delim as a separator and never yields empty
     * tokens. Each token is also trimmed and blank ones are dropped, so "a, ,b" with "," gives [a,
     * b].
     */
    public static List<String> splitToList(final String str, final String delim) {
        final List<String> list = new ArrayList<String>();
        final StringTokenizer st = new StringTokenizer(str, delim);
        while (st.hasMoreTokens()) {
            final String s = st.nextToken().trim();
            if (s.length() > 0) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Same tokenizing as splitToList, but duplicates collapse and order is not kept.
     */
    public static Set<String> splitToSet(final String str, final String delim) {
        final Set<String> set = new HashSet<String>();
        final StringTokenizer st = new StringTokenizer(str, delim);
        while (st.hasMoreTokens()) {
            final String s = st.nextToken().trim();
            if (s.length() > 0) {
                set.add(s);
            }
        }
        return set;
    }

    public static String[] split(final String str, final String delim) {
        final List<String> list = splitToList(str, delim);
        return list.toArray(new String[list.size()]);
    }

    // Splits without trimming and keeps empty fields between delimiters.
    public static String[] splitRC(final String str, final String delim) {
        final List<String> list = new ArrayList<String>();
        String tmpString = str;
        while (tmpString.indexOf(delim) >= 0) {
            final String s = tmpString.substring(0, tmpString.indexOf(delim));
            tmpString = tmpString.substring(tmpString.indexOf(delim) + Math.max(delim.length(), 1));
            if (s.length() >= 0) {
                list.add(s);
            }
        }
        list.add(tmpString);
        return list.toArray(new String[list.size()]);
    }

    public static String join(final String[] str, final String delim) {
        return join(new StringBuilder(), str, delim).toString();
    }

    /**
     * Appends to the caller's builder. A delimiter goes before every element after index 0, so
     * null or empty elements still get their separators.
     */
    public static StringBuilder join(final StringBuilder sb, final String[] str, final String delim) {
        if (str != null) {
            for (int i = 0, iend = str.length; i < iend; ++i) {
                if (i > 0) {
                    sb.append(delim);
                }
                sb.append(str[i]);
            }
            return sb;
        }
        return sb;
    }

    public static <T> String join(final Collection<T> col, final String delim) {
        return join(new StringBuilder(), col, delim).toString();
    }

    /**
     * The delimiter is chosen from sb.length(), not from the element position. A caller's
     * non-empty builder therefore gets a leading delim, and leading empty elements add no
     * separator: ["", "x"] yields "x".
     */
    public static <T> StringBuilder join(final StringBuilder sb, final Collection<T> col, final String delim) {
        if (col != null) {
            for (final T obj : col) {
                if (sb.length() > 0) {
                    sb.append(delim);
                }
                sb.append(obj);
            }
            return sb;
        }
        return sb;
    }

    /**
     * Joins strs from startIndex onward and returns "" when startIndex is past the last index. For
     * example, join(1, "/", "a", "b", "c") gives "b/c". As in the Collection join, separators
     * depend on the builder length.
     */
    public static String join(final int startIndex, final String delim, final String... strs) {
        if (strs.length - 1 < startIndex) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = startIndex, iend = strs.length; i < iend; ++i) {
            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(strs[i]);
        }
        return sb.toString();
    }

    /**
     * Counts the bytes the string would take in UTF-8 by walking code points, so a surrogate pair
     * is counted once. "aé€" plus one emoji gives 1+2+3+4 = 10. A null string returns -1 rather
     * than throwing.
     */
    public static int lengthUTF8(final String str) {
        if (str == null) {
            return -1;
        }
        int len = 0;
        int i = 0;
        final int iend = str.length();
        while (i < iend) {
            final int ch = str.codePointAt(i);
            i += Character.charCount(ch);
            len += ((ch < 128) ? 1 : ((ch < 2048) ? 2 : ((ch < 65536) ? 3 : 4)));
        }
        return len;
    }

    /**
     * Requires a non-empty string: charAt(0) throws StringIndexOutOfBoundsException on "".
     */
    public static String firstCharToLower(final String str) {
        return new StringBuilder(String.valueOf(Character.toLowerCase(str.charAt(0)))).append(str.substring(1)).toString();
    }

    public static String firstCharToUpper(final String str) {
        return new StringBuilder(String.valueOf(Character.toUpperCase(str.charAt(0)))).append(str.substring(1)).toString();
    }

    /**
     * Arrays.asList returns a fixed-size list backed by args, so add and remove fail and set
     * writes through to the array.
     */
    public static List<String> asList(final String... args) {
        return Arrays.asList(args);
    }

    public static Set<String> asSet(final String... args) {
        final Set<String> set = new HashSet<String>();
        for (final String arg : args) {
            set.add(arg);
        }
        return set;
    }

    /**
     * Returns a new array. Null and empty entries are copied as they are, and the others go
     * through this class's trim.
     */
    public static String[] trimAll(final String... str) {
        final String[] trimmed = new String[str.length];
        for (int i = 0, iend = str.length; i < iend; ++i) {
            trimmed[i] = (isNotEmpty(str[i]) ? trim(str[i]) : str[i]);
        }
        return trimmed;
    }

    /**
     * Trims in place and returns the same list. Null elements stay null because trim passes null
     * through.
     */
    public static List<String> trimAll(final List<String> list) {
        for (int i = 0, iend = list.size(); i < iend; ++i) {
            list.set(i, trim(list.get(i)));
        }
        return list;
    }

    /**
     * The no-argument toLowerCase and toUpperCase use the default locale, so the results can
     * differ between JVM locales.
     */
    public static String[] toLowerCases(final String[] str) {
        final String[] news = new String[str.length];
        for (int i = 0, iend = str.length; i < iend; ++i) {
            news[i] = str[i].toLowerCase();
        }
        return news;
    }

    public static String[] toUpperCases(final String[] str) {
        final String[] news = new String[str.length];
        for (int i = 0, iend = str.length; i < iend; ++i) {
            news[i] = str[i].toUpperCase();
        }
        return news;
    }

    public static List<String> toLowerCases(final Collection<String> col) {
        final int size = col.size();
        final List<String> list = new ArrayList<String>(size);
        for (final String str : col) {
            list.add(str.toLowerCase());
        }
        return list;
    }

    public static List<String> toUpperCases(final Collection<String> col) {
        final int size = col.size();
        final List<String> list = new ArrayList<String>(size);
        for (final String str : col) {
            list.add(str.toUpperCase());
        }
        return list;
    }

    /**
     * Compares UTF-16 units, so ch cannot match a character outside the Basic Multilingual Plane.
     */
    public static int countChar(final String str, final char ch) {
        int cnt = 0;
        char[] val;
        for (int length = (val = str.toCharArray()).length, i = 0; i < length; ++i) {
            final char c = val[i];
            if (c == ch) {
                ++cnt;
            }
        }
        return cnt;
    }

    /**
     * Strips every character at or below ' ' from both ends, which covers tab, CR, LF and other
     * control characters. The end loop only runs once st points at a character above ' ', so its
     * extra tests cannot hold. When nothing is removed, the original instance is returned.
     */
    public static String trim(final String str) {
        if (str == null) {
            return null;
        }
        final char[] val = str.toCharArray();
        int len = val.length;
        final int count = len;
        int st = 0;
        while (st < len && (val[st] <= ' ' || val[st] <= '\r' || val[st] <= '\n' || val[st] <= '\t')) {
            ++st;
        }
        while (st < len && (val[len - 1] <= ' ' || val[st] <= '\r' || val[st] <= '\n' || val[st] <= '\t')) {
            --len;
        }
        return (st <= 0 && len >= count) ? str : str.substring(st, len);
    }

    /**
     * idx counts trimmed, non-blank tokens, so "a,,b" with idx 1 gives "b".
     */
    public static String getSplitString(final String str, final String delim, final int idx) {
        return splitToList(str, delim).get(idx);
    }

    /**
     * Each pair is split on the characters of delim2, and only its first two tokens are used:
     * "a=b=c" maps a to "b". A key without a value maps to "". When a key repeats, the first
     * occurrence wins, because later ones are skipped by the containsKey check.
     */
    public static Map<String, String> toMap(final String keyValues, final String delim1, final String delim2) {
        final List<String> list = splitToList(keyValues, delim1);
        final Map<String, String> map = new HashMap<String, String>();
        for (final String str : list) {
            final StringTokenizer tokenizer = new StringTokenizer(str, delim2);
            final String key = tokenizer.nextToken().trim();
            if (!map.containsKey(key)) {
                if (tokenizer.hasMoreTokens()) {
                    map.put(key, tokenizer.nextToken().trim());
                } else {
                    map.put(key, "");
                }
            }
        }
        return map;
    }

    /**
     * Only values are decoded, not keys. URLDecoder also turns '+' into a space, so "q=a%20b&x"
     * gives {q="a b", x=""}. Replacing the value of an existing key is not a structural change, so
     * the entry-set loop can keep going.
     */
    public static Map<String, String> toMap(final String query, final String encoding) {
        final Map<String, String> map = toMap(query, "&", "=");
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            try {
                map.put(entry.getKey(), URLDecoder.decode(entry.getValue(), encoding));
            } catch (UnsupportedEncodingException e) {
                // An unsupported encoding prints the stack trace and makes the whole result null,
                // not a partial map.
                e.printStackTrace();
                return null;
            }
        }
        return map;
    }

    public static Map<String, String> toMap(final String query) {
        return toMap(query, "UTF-8");
    }

    public static String join(final Map<String, String> map) {
        return join(map, "&", "=");
    }

    /**
     * Pairs come out in the map's own iteration order and are neither escaped nor encoded. The
     * builder is sized at roughly 32 characters per entry.
     */
    public static String join(final Map<String, String> map, final String delim1, final String delim2) {
        final StringBuilder sb = new StringBuilder(map.size() * 32);
        for (final Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(delim1);
            }
            sb.append(e.getKey()).append(delim2).append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * The match calls equals on each listed element, so a null value never matches and a null
     * element in values throws.
     */
    public static boolean in(final String value, final String... values) {
        for (final String str : values) {
            if (str.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean in(final String value, final List<String> values) {
        for (final String str : values) {
            if (str.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the single character at pos: remove("abc", 1) gives "ac".
     */
    public static String remove(final String s, final int pos) {
        final StringBuilder buf = new StringBuilder(s.length() - 1);
        buf.append(s.substring(0, pos)).append(s.substring(pos + 1));
        return buf.toString();
    }

    /**
     * Drops length characters starting at pos: remove("abcdef", 1, 3) gives "aef".
     */
    public static String remove(final String s, final int pos, final int length) {
        final StringBuilder buf = new StringBuilder(s.length() - 1);
        buf.append(s.substring(0, pos)).append(s.substring(pos + length));
        return buf.toString();
    }

}

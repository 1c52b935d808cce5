/*
 * Implements CFML string functions as static methods. The positional functions map one-based user
 * positions to Java's zero-based indices and reject bad arguments with InvalidParameterException,
 * which names the function and the argument's index. The regex functions compile through a shared,
 * size-limited LRU cache and run on Jakarta ORO's Perl5Matcher. REReplace hands each match to
 * CFSubstitution, which expands group references and case escapes, or to a callback substitution.
 * Replace and ReplaceList share one scan loop, and Wrap reuses LTrim and RTrim to trim around the
 * break points.
 */
package coldfusion.runtime;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Substitution;
import org.apache.oro.text.regex.Util;

/**
 * The string functions of CFPage. Positions are one-based and 0 means "not found". Regular
 * expressions are Perl 5 style (with POSIX classes such as [[:alpha:]]); in replacement strings
 * a backslash and a digit stands for a group, and a backslash with U, L, E, u or l changes case.
 */
public final class StringFunc {

    private StringFunc() {
    }

    // ---------------------------------------------------------------- justification

    public static String Cjustify(String str, int len) {
        checkPositive("CJustify", 2, len);
        int pad = len - str.length();
        if (pad <= 0) {
            return str;
        }
        // The left side gets the smaller half: centring "ab" in 5 gives pad 3, left 1, right 2, so
        // " ab  ".
        int left = pad / 2;
        return spaces(left) + str + spaces(pad - left);
    }

    public static String Ljustify(String str, int len) {
        checkPositive("LJustify", 2, len);
        int pad = len - str.length();
        // A string already as long as len or longer comes back unchanged, never truncated.
        return pad <= 0 ? str : str + spaces(pad);
    }

    public static String Rjustify(String str, int len) {
        checkPositive("RJustify", 2, len);
        int pad = len - str.length();
        return pad <= 0 ? str : spaces(pad) + str;
    }

    private static String spaces(int n) {
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- comparing and finding

    /** -1, 0 or 1. */
    public static int compare(String s1, String s2, boolean ignoreCase) {
        // compareTo returns the difference of the first unequal characters (for example -3), so it
        // is clamped to -1, 0 or 1.
        int c = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        return c < 0 ? -1 : (c > 0 ? 1 : 0);
    }

    public static int Find(String sub, String str, int start) {
        // An empty substring gives 0 ("not found"), not position 1.
        if (sub.length() == 0) {
            return 0;
        }
        if (start < 1) {
            start = 1;
        }
        if (start > str.length()) {
            return 0;
        }
        // indexOf's -1 plus 1 turns "not found" into 0; Find("lo", "hello", 1) gives indexOf 3,
        // hence position 4.
        return str.indexOf(sub, start - 1) + 1;
    }

    public static int FindNoCase(String sub, String str, int start) {
        if (sub.length() == 0) {
            return 0;
        }
        if (start < 1) {
            start = 1;
        }
        // Last zero-based index where sub can still fit; when sub is longer than str this is
        // negative and the loop returns 0.
        int last = str.length() - sub.length();
        for (int i = start - 1; i <= last; i++) {
            // true makes regionMatches compare without regard to case.
            if (str.regionMatches(true, i, sub, 0, sub.length())) {
                return i + 1;
            }
        }
        return 0;
    }

    public static int FindOneOf(String set, String str, int start) {
        if (start < 1) {
            start = 1;
        }
        for (int i = start - 1; i < str.length(); i++) {
            // set is a bag of single characters, not a substring: FindOneOf("xo", "hello", 1)
            // gives 5.
            if (set.indexOf(str.charAt(i)) != -1) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The index-th token; runs of delimiter characters count as one. "" when there is none. */
    public static String GetToken(String str, int index, String delims) {
        checkPositive("GetToken", 2, index);
        if (delims == null || delims.length() == 0) {
            // The default delimiters are carriage return, line feed, tab and space.
            delims = "\r\n\t ";
        }
        int count = 0;
        int i = 0;
        int n = str.length();
        while (i < n) {
            // Skipping a whole run of delimiters means empty tokens are never counted:
            // GetToken("a,,b", 2, ",") gives "b".
            while (i < n && delims.indexOf(str.charAt(i)) != -1) {
                i++;
            }
            if (i >= n) {
                break;
            }
            int begin = i;
            while (i < n && delims.indexOf(str.charAt(i)) == -1) {
                i++;
            }
            if (++count == index) {
                return str.substring(begin, i);
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- slicing

    /** Inserts sub after the first pos characters of str. */
    public static String Insert(String sub, String str, int pos) {
        // pos 0 prepends and pos equal to the length appends; anything outside is rejected.
        if (pos < 0 || pos > str.length()) {
            throw new InvalidParameterException("Insert", 3, pos, "between 0 and " + str.length());
        }
        return str.substring(0, pos) + sub + str.substring(pos);
    }

    /** A negative count gives all but the last -count characters. */
    public static String Left(String str, int count) {
        if (count == 0) {
            throw new InvalidParameterException("Left", 2, count, "a non-zero integer");
        }
        int n = str.length();
        if (count < 0) {
            // Left("hello", -2) keeps n + count = 3 characters, "hel"; -5 or below gives "".
            return n + count <= 0 ? "" : str.substring(0, n + count);
        }
        return count >= n ? str : str.substring(0, count);
    }

    /** A negative count gives all but the first -count characters. */
    public static String Right(String str, int count) {
        if (count == 0) {
            throw new InvalidParameterException("Right", 2, count, "a non-zero integer");
        }
        int n = str.length();
        if (count < 0) {
            // Right("hello", -2) drops the first 2 characters, giving "llo".
            return -count >= n ? "" : str.substring(-count);
        }
        return count >= n ? str : str.substring(n - count);
    }

    public static String Mid(String str, int start, int count) {
        if (start < 1) {
            throw new InvalidParameterException("Mid", 2, start, "a positive integer");
        }
        if (count < 0) {
            throw new InvalidParameterException("Mid", 3, count, "zero or a positive integer");
        }
        int n = str.length();
        if (start > n) {
            return "";
        }
        // The long arithmetic keeps start - 1 + count from overflowing int when count is near
        // Integer.MAX_VALUE. Mid("hello", 2, 3) gives end 4, so "ell".
        int end = (long) start - 1 + count > n ? n : start - 1 + count;
        return str.substring(start - 1, end);
    }

    public static String LTrim(String s) {
        int i = 0;
        // Every character up to and including the space counts, so control characters are trimmed
        // too, as String.trim does.
        while (i < s.length() && s.charAt(i) <= ' ') {
            i++;
        }
        return s.substring(i);
    }

    public static String RTrim(String s) {
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) <= ' ') {
            i--;
        }
        return s.substring(0, i);
    }

    public static String RemoveChars(String str, int start, int count) {
        if (start < 1) {
            throw new InvalidParameterException("RemoveChars", 2, start, "a positive integer");
        }
        if (count < 0) {
            throw new InvalidParameterException("RemoveChars", 3, count, "zero or a positive integer");
        }
        int n = str.length();
        if (start > n) {
            return str;
        }
        // RemoveChars("hello", 2, 2) keeps "h" and everything from index 3, giving "hlo".
        int end = (long) start - 1 + count > n ? n : start - 1 + count;
        return str.substring(0, start - 1) + str.substring(end);
    }

    public static String RepeatString(String str, int count) {
        if (count < 0) {
            throw new InvalidParameterException("RepeatString", 2, count, "zero or a positive integer");
        }
        // A count of 0 gives "".
        StringBuffer sb = new StringBuffer(str.length() * count);
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    public static String SpanExcluding(String s, String set) {
        int i = 0;
        // Stops at the first character that is in set; the whole string comes back when none is.
        while (i < s.length() && set.indexOf(s.charAt(i)) == -1) {
            i++;
        }
        return s.substring(0, i);
    }

    public static String SpanIncluding(String s, String set) {
        int i = 0;
        while (i < s.length() && set.indexOf(s.charAt(i)) != -1) {
            i++;
        }
        return s.substring(0, i);
    }

    // ---------------------------------------------------------------- replacing

    /** scope is "ONE" or "ALL". An empty search string leaves str as it is. */
    public static String Replace(String str, String s1, String s2, String scope, boolean caseSensitive) {
        // The scope is checked before the empty-search shortcut, so an invalid scope throws even
        // when s1 is empty.
        boolean all = isAll(scope, caseSensitive ? "Replace" : "ReplaceNoCase");
        if (s1.length() == 0) {
            return str;
        }
        StringBuffer sb = new StringBuffer(str.length());
        int from = 0;
        while (true) {
            // FindNoCase is one-based, hence from + 1 going in and - 1 coming out; its 0 for "not
            // found" becomes -1.
            int at = caseSensitive ? str.indexOf(s1, from) : FindNoCase(s1, str, from + 1) - 1;
            if (at < 0) {
                break;
            }
            sb.append(str, from, at).append(s2);
            // The scan resumes after the inserted text, so replacement text is never searched
            // again: Replace("aa", "a", "aa", "ALL") gives "aaaa".
            from = at + s1.length();
            if (!all) {
                break;
            }
        }
        sb.append(str.substring(from));
        return sb.toString();
    }

    /**
     * Replaces every element of the comma list s1s with the element at the same place in s2s (or
     * with "" when s2s is shorter), one element after the other.
     */
    public static String ReplaceList(String s, String s1s, String s2s) {
        String[] from = listElements(s1s);
        String[] to = listElements(s2s);
        String result = s;
        for (int i = 0; i < from.length; i++) {
            // Each replacement runs on the previous result, so later pairs can match text produced
            // by earlier ones: ReplaceList("a", "a,b", "b,c") gives "b" and then "c".
            result = Replace(result, from[i], i < to.length ? to[i] : "", "ALL", true);
        }
        return result;
    }

    private static String[] listElements(String list) {
        java.util.List parts = new java.util.ArrayList();
        int from = 0;
        int n = list.length();
        // Using <= n lets the last element after the final comma be collected; empty elements are
        // dropped, so "a,,b," gives [a, b].
        while (from <= n) {
            int comma = list.indexOf(',', from);
            if (comma == -1) {
                comma = n;
            }
            if (comma > from) {
                parts.add(list.substring(from, comma));
            }
            from = comma + 1;
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    private static boolean isAll(String scope, String function) {
        // A null scope means ONE.
        if (scope == null || scope.equalsIgnoreCase("ONE")) {
            return false;
        }
        if (scope.equalsIgnoreCase("ALL")) {
            return true;
        }
        throw new InvalidParameterException(function, 4, scope, "ONE or ALL");
    }

    // ---------------------------------------------------------------- wrapping

    /**
     * Breaks lines longer than limit at the last white space before the limit (or at the limit
     * when a word is longer). With strip, existing line breaks become spaces first.
     */
    public static String Wrap(String s, int limit, boolean strip) {
        checkPositive("Wrap", 2, limit);
        String nl = System.getProperty("line.separator", "\n");
        String text = s;
        if (strip) {
            // CRLF is replaced first so a Windows line break becomes a single space, not two.
            text = text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
        }
        StringBuffer out = new StringBuffer(text.length() + 16);
        // The limit -1 keeps trailing empty strings, so trailing line breaks survive.
        String[] lines = text.split("\r\n|\r|\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                out.append(nl);
            }
            String line = lines[l];
            while (line.length() > limit) {
                int cut = -1;
                // Index limit itself may hold the break, since the line is longer than limit.
                // Wrap("hello world", 7) checks 7 'o', 6 'w', then 5 ' ', cutting into "hello" and
                // "world". Index 0 is never used as a break point.
                for (int i = limit; i > 0; i--) {
                    if (Character.isWhitespace(line.charAt(i))) {
                        cut = i;
                        break;
                    }
                }
                if (cut == -1) {
                    // No white space within the limit: the word is split hard at limit characters.
                    out.append(line, 0, limit).append(nl);
                    line = line.substring(limit);
                } else {
                    out.append(RTrim(line.substring(0, cut))).append(nl);
                    line = LTrim(line.substring(cut + 1));
                }
            }
            out.append(line);
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- regular expressions

    private static final Map patterns = new LinkedHashMap(64, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 500;
        }
    };

    static Pattern compile(String regex, boolean caseSensitive) {
        // The prefix keeps case-sensitive and case-insensitive compilations of the same regex
        // apart.
        String key = (caseSensitive ? "C" : "I") + regex;
        synchronized (patterns) {
            Pattern p = (Pattern) patterns.get(key);
            if (p != null) {
                return p;
            }
        }
        // Compiling happens outside the lock, so two threads may compile the same regex at once;
        // the later put simply replaces the earlier entry.
        Pattern p;
        try {
            // READ_ONLY_MASK compiles a pattern that matchers on several threads can share, which
            // the cache needs.
            int options = Perl5Compiler.READ_ONLY_MASK;
            if (!caseSensitive) {
                options |= Perl5Compiler.CASE_INSENSITIVE_MASK;
            }
            p = new Perl5Compiler().compile(regex, options);
        } catch (MalformedPatternException e) {
            throw new MalformedRegexException(regex, e.getMessage());
        }
        synchronized (patterns) {
            patterns.put(key, p);
        }
        return p;
    }

    /**
     * The position of the first match at or after start, as an Integer; with subexpr, a struct
     * of arrays pos, len and match for the whole match and each group.
     */
    public static Object REFind(String regex, String str, int start, boolean subexpr, boolean caseSensitive) {
        if (start < 1) {
            throw new InvalidParameterException(caseSensitive ? "REFind" : "REFindNoCase", 3, start,
                    "a positive integer");
        }
        Pattern p = compile(regex, caseSensitive);
        MatchResult result = null;
        // A start one past the end is still searched so an empty-matching pattern can match there;
        // a start further out yields no match.
        if (start <= str.length() + 1) {
            PatternMatcherInput input = new PatternMatcherInput(str);
            input.setCurrentOffset(start - 1);
            Perl5Matcher matcher = new Perl5Matcher();
            if (matcher.contains(input, p)) {
                result = matcher.getMatch();
            }
        }
        if (!subexpr) {
            // beginOffset is zero-based, so a match at the first character reports 1; no match
            // reports 0.
            return Integer.valueOf(result == null ? 0 : result.beginOffset(0) + 1);
        }
        // No match: single-element arrays 0, 0 and "" stand for the missing whole match.
        if (result == null) {
            Struct s = new Struct();
            Array pos = new Array();
            pos.addElement(Integer.valueOf(0));
            Array len = new Array();
            len.addElement(Integer.valueOf(0));
            Array match = new Array();
            match.addElement("");
            s.put("pos", pos);
            s.put("len", len);
            s.put("match", match);
            return s;
        }
        return parseREFindResult(result, true);
    }

    /**
     * Arrays pos and len (and match, with includeMatch) for the whole match and each group; a
     * group that took no part gives 0, 0 and "".
     */
    public static Struct parseREFindResult(MatchResult result, boolean includeMatch) {
        Struct s = new Struct();
        Array pos = new Array();
        Array len = new Array();
        Array match = new Array();
        // The count includes group 0, the whole match, so a pattern with two groups fills three
        // entries per array.
        int groups = result.groups();
        for (int i = 0; i < groups; i++) {
            int begin = result.beginOffset(i);
            String g = result.group(i);
            // A group that took no part in the match has a negative offset or a null text.
            if (begin < 0 || g == null) {
                pos.addElement(Integer.valueOf(0));
                len.addElement(Integer.valueOf(0));
                match.addElement("");
            } else {
                pos.addElement(Integer.valueOf(begin + 1));
                len.addElement(Integer.valueOf(result.endOffset(i) - begin));
                match.addElement(g);
            }
        }
        s.put("pos", pos);
        s.put("len", len);
        if (includeMatch) {
            s.put("match", match);
        }
        return s;
    }

    public static String REReplace(String str, String regex, String substr, String scope, boolean caseSensitive) {
        boolean all = isAll(scope, caseSensitive ? "REReplace" : "REReplaceNoCase");
        return substitute(str, regex, new CFSubstitution(substr), all, caseSensitive);
    }

    /** REReplace where each match is replaced with what the callback function returns. */
    public static String REReplace(String str, String regex, UDFMethod callback, String scope, boolean caseSensitive) {
        boolean all = isAll(scope, caseSensitive ? "REReplace" : "REReplaceNoCase");
        return substitute(str, regex, new UDFMethodSubstitution(callback), all, caseSensitive);
    }

    private static String substitute(String str, String regex, Substitution sub, boolean all, boolean caseSensitive) {
        Pattern p = compile(regex, caseSensitive);
        // 1 limits the substitution to the first match.
        return Util.substitute(new Perl5Matcher(), p, sub, str, all ? Util.SUBSTITUTE_ALL : 1);
    }

    /** Every match of regex in str, in order. */
    public static Array REMatch2(String str, String regex, boolean caseSensitive) {
        Pattern p = compile(regex, caseSensitive);
        Array result = new Array();
        PatternMatcherInput input = new PatternMatcherInput(str);
        Perl5Matcher matcher = new Perl5Matcher();
        while (!input.endOfInput() && matcher.contains(input, p)) {
            MatchResult m = matcher.getMatch();
            result.addElement(m.group(0));
            // An empty match leaves the offset where it was, so the loop steps one character past
            // it. At the end of the string it stops instead, since no further match can begin
            // there.
            if (m.endOffset(0) == m.beginOffset(0)) {
                if (m.endOffset(0) >= str.length()) {
                    break;
                }
                input.setCurrentOffset(m.endOffset(0) + 1);
            }
        }
        return result;
    }

    /** Replacement text with backslash-digit group references and the backslash case escapes U L E u l. */
    static final class CFSubstitution implements Substitution {
        private final String replacement;

        CFSubstitution(String replacement) {
            this.replacement = replacement;
        }

        public void appendSubstitution(StringBuffer out, MatchResult match, int count, PatternMatcherInput input,
                PatternMatcher matcher, Pattern pattern) {
            String r = replacement;
            int mode = 0; // 0 as is, 1 upper, 2 lower
            int next = 0; // 0 none, 1 upper, 2 lower for the next character only
            int n = r.length();
            for (int i = 0; i < n; i++) {
                char c = r.charAt(i);
                String piece;
                // A backslash as the last character falls through and is kept literally.
                if (c == '\\' && i + 1 < n) {
                    char e = r.charAt(++i);
                    if (e >= '0' && e <= '9') {
                        int g = e - '0';
                        // Only one digit is read, so \12 is group 1 followed by "2". An
                        // out-of-range group or one that took no part gives "".
                        piece = g < match.groups() && match.group(g) != null ? match.group(g) : "";
                    } else if (e == 'U') {
                        mode = 1;
                        continue;
                    } else if (e == 'L') {
                        mode = 2;
                        continue;
                    } else if (e == 'E') {
                        mode = 0;
                        continue;
                    } else if (e == 'u') {
                        next = 1;
                        continue;
                    } else if (e == 'l') {
                        next = 2;
                        continue;
                    } else {
                        // Any other escaped character is kept literally, so a doubled backslash
                        // yields one backslash.
                        piece = String.valueOf(e);
                    }
                } else {
                    piece = String.valueOf(c);
                }
                if (piece.length() == 0) {
                    continue;
                }
                if (mode == 1) {
                    // A fixed locale keeps case mapping the same whatever the server's default
                    // locale, for example for the Turkish dotted and dotless i.
                    piece = piece.toUpperCase(Locale.ENGLISH);
                } else if (mode == 2) {
                    piece = piece.toLowerCase(Locale.ENGLISH);
                }
                if (next != 0) {
                    char first = next == 1 ? Character.toUpperCase(piece.charAt(0)) : Character.toLowerCase(piece.charAt(0));
                    piece = first + piece.substring(1);
                    next = 0;
                }
                out.append(piece);
            }
        }
    }

    // ---------------------------------------------------------------- checks and exceptions

    private static void checkPositive(String function, int index, int value) {
        if (value < 1) {
            throw new InvalidParameterException(function, index, value, "a positive integer");
        }
    }

    public static class InvalidParameterException extends ExpressionException {
        public String function;
        public int index;
        public String value;
        public String expected;

        public InvalidParameterException(String function, int index, Object value, String expected) {
            this.function = function;
            this.index = index;
            // String.valueOf turns a null value into "null" for the message.
            this.value = String.valueOf(value);
            this.expected = expected;
        }

        public String getMessage() {
            // For example Left with 0 reads "Parameter 2 of function Left, which is now 0, must be
            // a non-zero integer."
            return "Parameter " + index + " of function " + function + ", which is now " + value + ", must be "
                    + expected + ".";
        }
    }

    public static class MalformedRegexException extends ExpressionException {
        public String regex;
        public String reason;

        public MalformedRegexException(String regex, String reason) {
            this.regex = regex;
            this.reason = reason;
        }

        public String getMessage() {
            // reason carries the message of the ORO MalformedPatternException that compile caught.
            return "Malformed regular expression \"" + regex + "\": " + reason;
        }
    }
}

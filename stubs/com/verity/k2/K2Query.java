// Stand-in for the search engine's query language (not available from a registry): a small
// parser of simple queries, which it hands on to Lucene as a query over a collection's index.
package com.verity.k2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * A parsed search criteria. Words match whole terms without regard to case, * and ? are
 * wildcards, "quoted words" match as a phrase, a comma or OR gives either side, AND or plain
 * juxtaposition gives both, NOT excludes, and parentheses group. The operators may also be given
 * as &lt;AND&gt;, &lt;OR&gt;, &lt;NOT&gt;. An empty criteria matches every document.
 */
public class K2Query
{
    private static abstract class Node
    {
        /** The Lucene query over the words of the documents (K2Index.CONTENTS). */
        abstract Query lucene();

        abstract void words(List out);
    }

    private static class Term extends Node
    {
        final String word;
        final Pattern pattern;

        Term(String word)
        {
            this.word = word;
            // Only * and ? count as wildcards in this stub. Verity also reads square brackets and
            // braces as wildcard sets, but here the lexer splits a word at those characters, so
            // such a word becomes a phrase of its pieces.
            if (word.indexOf('*') >= 0 || word.indexOf('?') >= 0) {
                StringBuffer re = new StringBuffer();
                for (int i = 0; i < word.length(); i++) {
                    char c = word.charAt(i);
                    if (c == '*') {
                        re.append(".*");
                    } else if (c == '?') {
                        re.append('.');
                    } else {
                        re.append(Pattern.quote(String.valueOf(c)));
                    }
                }
                pattern = Pattern.compile(re.toString());
            } else {
                pattern = null;
            }
        }

        Query lucene()
        {
            org.apache.lucene.index.Term t = new org.apache.lucene.index.Term(K2Index.CONTENTS, word);
            // A plain word becomes one exact TermQuery on the lower-case word, so other forms such
            // as plurals are not found. Verity's simple syntax also matches the stemmed forms of
            // each word.
            return pattern == null ? new TermQuery(t) : new WildcardQuery(t);
        }

        void words(List out)
        {
            out.add(word);
        }
    }

    private static class Phrase extends Node
    {
        final List words;

        Phrase(List words)
        {
            this.words = words;
        }

        Query lucene()
        {
            PhraseQuery.Builder b = new PhraseQuery.Builder();
            for (int i = 0; i < words.size(); i++) {
                b.add(new org.apache.lucene.index.Term(K2Index.CONTENTS, (String) words.get(i)));
            }
            return b.build();
        }

        void words(List out)
        {
            out.addAll(words);
        }
    }

    private static class And extends Node
    {
        final List parts = new ArrayList();

        BooleanClause.Occur occur()
        {
            return BooleanClause.Occur.MUST;
        }

        Query lucene()
        {
            BooleanQuery.Builder b = new BooleanQuery.Builder();
            for (int i = 0; i < parts.size(); i++) {
                b.add(((Node) parts.get(i)).lucene(), occur());
            }
            return b.build();
        }

        void words(List out)
        {
            for (int i = 0; i < parts.size(); i++) {
                ((Node) parts.get(i)).words(out);
            }
        }
    }

    private static class Or extends And
    {
        BooleanClause.Occur occur()
        {
            return BooleanClause.Occur.SHOULD;
        }
    }

    private static class Not extends Node
    {
        final Node inner;

        Not(Node inner)
        {
            this.inner = inner;
        }

        Query lucene()
        {
            BooleanQuery.Builder b = new BooleanQuery.Builder();
            b.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            b.add(inner.lucene(), BooleanClause.Occur.MUST_NOT);
            return b.build();
        }

        void words(List out)
        {
        }
    }

    private final Node root;
    private final List highlight = new ArrayList();

    // the tokens of the criteria
    private final List tokens = new ArrayList();
    private int pos;

    public K2Query(String criteria)
    {
        lex(criteria == null ? "" : criteria);
        Node n = tokens.isEmpty() ? null : parseOr();
        root = n;
        if (n != null) {
            n.words(highlight);
        }
    }

    /** The criteria as a Lucene query; every document for an empty criteria. */
    public Query toQuery()
    {
        return root == null ? new MatchAllDocsQuery() : root.lucene();
    }

    /** A Lucene score as a weight in (0, 1). */
    public static double weight(float score)
    {
        return Math.round(10000.0 * score / (score + 1.0)) / 10000.0;
    }

    /** The words a match is shown by. */
    public List getWords()
    {
        return highlight;
    }

    // ---- lexing and parsing

    private void lex(String s)
    {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                int end = s.indexOf('"', i + 1);
                if (end < 0) {
                    end = s.length();
                }
                tokens.add(new Phrase(tokenize(s.substring(i + 1, end))));
                i = end + 1;
            } else if (c == '<') {
                int end = s.indexOf('>', i + 1);
                if (end < 0) {
                    end = s.length();
                }
                tokens.add(s.substring(i + 1, end).trim().toUpperCase());
                i = end + 1;
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "(),\"<".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                String w = s.substring(start, i);
                String u = w.toUpperCase();
                if (u.equals("AND") || u.equals("OR") || u.equals("NOT")) {
                    tokens.add(u);
                } else {
                    // a word is split where the index splits text, wildcards kept
                    List parts = new ArrayList();
                    StringBuffer cur = new StringBuffer();
                    for (int k = 0; k < w.length(); k++) {
                        char ch = w.charAt(k);
                        if (Character.isLetterOrDigit(ch) || ch == '*' || ch == '?') {
                            // Letters are lowered here and in tokenize, so a word given in mixed
                            // case still matches text in any case. Verity instead searches a
                            // mixed-case word case-sensitively.
                            cur.append(Character.toLowerCase(ch));
                        } else if (cur.length() > 0) {
                            parts.add(cur.toString());
                            cur.setLength(0);
                        }
                    }
                    if (cur.length() > 0) {
                        parts.add(cur.toString());
                    }
                    if (parts.size() == 1) {
                        tokens.add(new Term((String) parts.get(0)));
                    } else if (parts.size() > 1) {
                        tokens.add(new Phrase(parts));
                    }
                }
            }
        }
    }

    private Object peek()
    {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private Node parseOr()
    {
        Or or = new Or();
        or.parts.add(parseAnd());
        while (",".equals(peek()) || "OR".equals(peek())) {
            pos++;
            if (peek() == null || ")".equals(peek())) {
                break;
            }
            or.parts.add(parseAnd());
        }
        return or.parts.size() == 1 ? (Node) or.parts.get(0) : or;
    }

    private Node parseAnd()
    {
        And and = new And();
        and.parts.add(parseNot());
        while (true) {
            Object t = peek();
            if (t == null || ")".equals(t) || ",".equals(t) || "OR".equals(t)) {
                break;
            }
            if ("AND".equals(t)) {
                pos++;
                if (peek() == null) {
                    break;
                }
            }
            and.parts.add(parseNot());
        }
        return and.parts.size() == 1 ? (Node) and.parts.get(0) : and;
    }

    private Node parseNot()
    {
        if ("NOT".equals(peek())) {
            pos++;
            return new Not(parseNot());
        }
        return parsePrimary();
    }

    private Node parsePrimary()
    {
        Object t = peek();
        pos++;
        if ("(".equals(t)) {
            Node n = parseOr();
            if (")".equals(peek())) {
                pos++;
            }
            return n;
        }
        if (t instanceof Node) {
            return (Node) t;
        }
        if (t == null) {
            return new Or();
        }
        // a stray operator or parenthesis is read as the word itself
        return new Term(t.toString().toLowerCase());
    }

    // ---- text helpers

    /** The words of a text, lower case: runs of letters and digits. */
    public static List tokenize(String text)
    {
        List out = new ArrayList();
        if (text == null) {
            return out;
        }
        StringBuffer cur = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                cur.append(Character.toLowerCase(c));
            } else if (cur.length() > 0) {
                out.add(cur.toString());
                cur.setLength(0);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }

    /** The start of a text, at most about max characters, cut at a word. */
    public static String summary(String text, int max)
    {
        String s = collapse(text);
        if (s.length() <= max) {
            return s;
        }
        int cut = s.lastIndexOf(' ', max);
        return s.substring(0, cut > max / 2 ? cut : max) + "...";
    }

    /**
     * The text around the first word of the query found in it, HTML-escaped, with the query's
     * words in bold.
     */
    public String context(String text, int max)
    {
        String s = collapse(text);
        String lower = s.toLowerCase();
        int at = -1;
        for (int i = 0; i < highlight.size() && at < 0; i++) {
            String w = (String) highlight.get(i);
            if (w.indexOf('*') < 0 && w.indexOf('?') < 0) {
                at = indexOfWord(lower, w);
            }
        }
        if (at < 0) {
            return escape(summary(s, max));
        }
        int start = Math.max(0, at - max / 2);
        int end = Math.min(s.length(), start + max);
        if (start > 0) {
            int sp = s.indexOf(' ', start);
            start = sp >= 0 && sp < at ? sp + 1 : start;
        }
        String part = s.substring(start, end);
        StringBuffer out = new StringBuffer(start > 0 ? "..." : "");
        List words = tokenize(part);
        // bold every occurrence of a query word
        int i = 0;
        String lp = part.toLowerCase();
        while (i < part.length()) {
            char c = part.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                int j = i;
                while (j < part.length() && Character.isLetterOrDigit(part.charAt(j))) {
                    j++;
                }
                String w = lp.substring(i, j);
                boolean hit = false;
                for (int k = 0; k < highlight.size() && !hit; k++) {
                    String h = (String) highlight.get(k);
                    hit = h.equals(w) || (new Term(h).pattern != null && new Term(h).pattern.matcher(w).matches());
                }
                out.append(hit ? "<b>" + escape(part.substring(i, j)) + "</b>" : escape(part.substring(i, j)));
                i = j;
            } else {
                out.append(escape(String.valueOf(c)));
                i++;
            }
        }
        if (end < s.length()) {
            out.append("...");
        }
        return words.isEmpty() ? escape(summary(s, max)) : out.toString();
    }

    private static int indexOfWord(String text, String word)
    {
        int from = 0;
        while (true) {
            int i = text.indexOf(word, from);
            if (i < 0) {
                return -1;
            }
            boolean before = i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1));
            int e = i + word.length();
            boolean after = e >= text.length() || !Character.isLetterOrDigit(text.charAt(e));
            if (before && after) {
                return i;
            }
            from = i + 1;
        }
    }

    private static String collapse(String text)
    {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

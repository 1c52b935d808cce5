// Stand-in for an Exchange server (not available from a registry): the SQL of WebDAV SEARCH
// requests, as the project's Exchange code writes it: select columns (with aliases), from one
// folder or SCOPE('hierarchical traversal of "folder"'), where with =, !=, <, <=, >, >=, LIKE,
// AND, OR, NOT, parentheses, TRUE/FALSE, numbers, strings and CAST(...), and order by.
package exchangestub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

class ExchangeSql {

    static class Column {
        String name;    // full property name, e.g. urn:schemas:contacts:sn
        String alias;   // or null
    }

    final List<Column> columns = new ArrayList<Column>();
    String fromUrl;
    boolean hierarchical;
    Node where;
    final List<String> orderBy = new ArrayList<String>();
    final List<Boolean> orderDesc = new ArrayList<Boolean>();

    // ---- tokens

    private static final int QID = 1, STR = 2, NUM = 3, WORD = 4, OP = 5, END = 6;

    private static class Tok {
        int kind;
        String text;

        Tok(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(String word) {
            return kind == WORD && text.equalsIgnoreCase(word);
        }

        boolean op(String o) {
            return kind == OP && text.equals(o);
        }
    }

    private final List<Tok> toks = new ArrayList<Tok>();
    private int pos;

    static ExchangeSql parse(String sql) {
        ExchangeSql q = new ExchangeSql();
        q.tokenize(sql);
        q.parseQuery();
        return q;
    }

    private void tokenize(String s) {
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == c) {
                        if (i + 1 < n && s.charAt(i + 1) == c) {
                            b.append(c);
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    b.append(d);
                    i++;
                }
                i++;
                toks.add(new Tok(c == '"' ? QID : STR, b.toString()));
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i + 1;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                toks.add(new Tok(NUM, s.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                    j++;
                }
                toks.add(new Tok(WORD, s.substring(i, j)));
                i = j;
            } else if ((c == '>' || c == '<' || c == '!') && i + 1 < n && (s.charAt(i + 1) == '=' || s.charAt(i + 1) == '>')) {
                toks.add(new Tok(OP, s.substring(i, i + 2)));
                i += 2;
            } else {
                toks.add(new Tok(OP, String.valueOf(c)));
                i++;
            }
        }
        toks.add(new Tok(END, ""));
    }

    private Tok peek() {
        return toks.get(pos);
    }

    private Tok next() {
        return toks.get(pos++);
    }

    private void expectWord(String w) {
        Tok t = next();
        if (!t.is(w)) {
            throw new IllegalArgumentException("expected " + w + " but found " + t.text);
        }
    }

    private void parseQuery() {
        expectWord("select");
        do {
            Tok t = next();
            Column c = new Column();
            c.name = t.text;
            if (peek().is("as")) {
                next();
                c.alias = next().text;
            }
            columns.add(c);
        } while (peek().op(",") && next() != null);
        expectWord("from");
        Tok t = next();
        if (t.is("scope")) {
            next(); // (
            String scope = next().text;
            next(); // )
            // The flag is set only when the scope contains the word hierarchical, so a deep
            // traversal scope is read as a plain folder here; the real server's deep traversal
            // also searches subfolders.
            hierarchical = scope.toLowerCase(Locale.ENGLISH).indexOf("hierarchical") >= 0;
            int q1 = scope.indexOf('"');
            int q2 = scope.lastIndexOf('"');
            fromUrl = q1 >= 0 && q2 > q1 ? scope.substring(q1 + 1, q2) : scope;
        } else {
            fromUrl = t.text;
        }
        if (peek().is("where")) {
            next();
            where = parseOr();
        }
        if (peek().is("order")) {
            next();
            expectWord("by");
            do {
                orderBy.add(next().text);
                boolean desc = false;
                if (peek().is("desc")) {
                    next();
                    desc = true;
                } else if (peek().is("asc")) {
                    next();
                }
                orderDesc.add(Boolean.valueOf(desc));
            } while (peek().op(",") && next() != null);
        }
    }

    // ---- conditions

    interface Row {
        Object get(String column);
    }

    abstract static class Node {
        abstract boolean test(Row r);
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (peek().is("or")) {
            next();
            final Node a = left;
            final Node b = parseAnd();
            left = new Node() {
                boolean test(Row r) {
                    return a.test(r) || b.test(r);
                }
            };
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseTerm();
        while (peek().is("and")) {
            next();
            final Node a = left;
            final Node b = parseTerm();
            left = new Node() {
                boolean test(Row r) {
                    return a.test(r) && b.test(r);
                }
            };
        }
        return left;
    }

    private Node parseTerm() {
        if (peek().is("not")) {
            next();
            final Node a = parseTerm();
            return new Node() {
                boolean test(Row r) {
                    return !a.test(r);
                }
            };
        }
        if (peek().op("(")) {
            next();
            Node n = parseOr();
            next(); // )
            return n;
        }
        final Operand left = parseOperand();
        Tok op = next();
        if (op.is("is")) {
            final boolean not = peek().is("not");
            if (not) {
                next();
            }
            expectWord("null");
            return new Node() {
                boolean test(Row r) {
                    return (left.value(r) == null) != not;
                }
            };
        }
        boolean notLike = false;
        if (op.is("not") && peek().is("like")) {
            next();
            notLike = true;
            op = new Tok(WORD, "like");
        }
        final Operand right = parseOperand();
        final String o = op.text.toLowerCase(Locale.ENGLISH);
        final boolean negate = notLike;
        return new Node() {
            boolean test(Row r) {
                return compare(o, left.value(r), right.value(r)) != negate;
            }
        };
    }

    interface Operand {
        Object value(Row r);
    }

    private Operand parseOperand() {
        final Tok t = next();
        if (t.kind == QID) {
            return new Operand() {
                public Object value(Row r) {
                    return r.get(t.text);
                }
            };
        }
        if (t.is("cast")) {
            next(); // (
            // The target type is skipped and the literal is kept as a string, so compare later
            // guesses date, then number, then case-insensitive text; the real server converts the
            // value to the named type first.
            final String v = next().text;
            expectWord("as");
            next(); // type
            next(); // )
            return constant(v);
        }
        if (t.is("true") || t.is("false")) {
            return constant(t.is("true") ? Boolean.TRUE : Boolean.FALSE);
        }
        return constant(t.text);
    }

    private static Operand constant(final Object v) {
        return new Operand() {
            public Object value(Row r) {
                return v;
            }
        };
    }

    /**
     * Missing values are false for boolean tests and match only !=. Otherwise booleans, numbers
     * and dates compare as such and text without regard to case.
     */
    static boolean compare(String op, Object left, Object right) {
        if (left instanceof List) {
            for (Object v : (List) left) {
                if (compare(op, v, right)) {
                    return true;
                }
            }
            return op.equals("!=") || op.equals("<>") ? ((List) left).isEmpty() : false;
        }
        if (right instanceof Boolean) {
            boolean b = left != null && toBoolean(left.toString());
            boolean eq = b == ((Boolean) right).booleanValue();
            return op.equals("=") ? eq : (op.equals("!=") || op.equals("<>")) && !eq;
        }
        if (left == null) {
            return op.equals("!=") || op.equals("<>");
        }
        String l = left.toString();
        String r = String.valueOf(right);
        if (op.equals("like")) {
            return like(l, r);
        }
        int c;
        Date dl = MailStore.parseDate(l);
        Date dr = MailStore.parseDate(r);
        Double nl = number(l);
        Double nr = number(r);
        if (dl != null && dr != null) {
            c = dl.compareTo(dr);
        } else if (nl != null && nr != null) {
            c = nl.compareTo(nr);
        } else {
            c = l.compareToIgnoreCase(r);
        }
        if (op.equals("=")) return c == 0;
        if (op.equals("!=") || op.equals("<>")) return c != 0;
        if (op.equals("<")) return c < 0;
        if (op.equals("<=")) return c <= 0;
        if (op.equals(">")) return c > 0;
        if (op.equals(">=")) return c >= 0;
        throw new IllegalArgumentException("unknown operator " + op);
    }

    static boolean toBoolean(String s) {
        String t = s.trim();
        return t.equals("1") || t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes");
    }

    static Double number(String s) {
        try {
            return Double.valueOf(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /** Sorts the rows by the order by columns. */
    void sort(List<Row> rows) {
        if (orderBy.isEmpty()) {
            return;
        }
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                for (int i = 0; i < orderBy.size(); i++) {
                    Object va = a.get(orderBy.get(i));
                    Object vb = b.get(orderBy.get(i));
                    int c;
                    if (va == null || vb == null) {
                        c = va == null ? (vb == null ? 0 : -1) : 1;
                    } else if (ExchangeSql.compare("<", va, vb)) {
                        c = -1;
                    } else if (ExchangeSql.compare(">", va, vb)) {
                        c = 1;
                    } else {
                        c = 0;
                    }
                    if (orderDesc.get(i).booleanValue()) {
                        c = -c;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        });
    }
}

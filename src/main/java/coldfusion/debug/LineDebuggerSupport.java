/*
 * Answers the stopped debugger's questions from inside the request thread. getScopes and evaluate
 * find values through the thread's FusionContext, copy turns them into plain maps, vectors and
 * simple values, and WddxUtils writes the result as one packet. copy carries a depth counter, and
 * copyQuery and describe handle its two endings, so recursion stops after a few levels even on
 * cyclic structs. Without a page context getScopes still answers with an empty struct, and
 * evaluate with an ERROR entry.
 */
package coldfusion.debug;

import coldfusion.filter.FusionContext;
import coldfusion.rds.WddxUtils;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * What the line debugger asks of a request thread it has stopped: it calls these methods in
 * that thread (over JDI), so they see the thread's own request. Answers are WDDX packets holding
 * copies of the values: simple values as they are, structs and arrays down to a few levels,
 * queries as their columns and rows, and other objects as their class and text.
 */
public final class LineDebuggerSupport
{
    /**
     * The default list for getScopes, taken in this order; the LinkedHashMap keeps that order in
     * the packet.
     */
    public static final String ALL_SCOPES = "VARIABLES,LOCAL,ARGUMENTS,THIS,URL,FORM,CGI,COOKIE,REQUEST,SESSION,"
            + "APPLICATION,SERVER,CLIENT";

    /**
     * The depth of the scope itself is 0, so three nested levels are copied in full; a value at
     * depth 4 that is neither simple nor a query becomes text through describe.
     */
    private static final int MAX_DEPTH = 4;
    /**
     * Cap on what is taken from one map, collection, array or query; the rest is dropped without
     * notice.
     */
    private static final int MAX_ENTRIES = 500;

    private LineDebuggerSupport()
    {
    }

    /**
     * The scopes named in the comma list (all when it is empty), each as a struct; a scope the
     * request does not have is left out.
     */
    public static String getScopes(String names) throws Exception
    {
        Map result = new LinkedHashMap();
        FusionContext ctx = FusionContext.getCurrent();
        NeoPageContext pc = ctx == null ? null : ctx.pageContext;
        if (pc != null) {
            // Tokens are split on commas and spaces and upper-cased, so "url, form" asks for URL,
            // then FORM; a name given twice is looked up twice but written under one key.
            String list = (names == null || names.trim().length() == 0) ? ALL_SCOPES : names;
            StringTokenizer st = new StringTokenizer(list, ", ");
            while (st.hasMoreTokens()) {
                String name = st.nextToken().toUpperCase();
                Object scope;
                // A lookup that throws counts as a missing scope, so one bad scope does not lose
                // the others.
                try {
                    scope = findScope(pc, name);
                } catch (RuntimeException e) {
                    scope = null;
                }
                if (scope != null) {
                    result.put(name, copy(scope, 0));
                }
            }
        }
        return WddxUtils.writeObject(result);
    }

    private static Object findScope(NeoPageContext pc, String name)
    {
        if (name.equals("VARIABLES")) {
            return pc.getVariableScope();
        }
        // LOCAL is the running function's local scope and ARGUMENTS is its ARGUMENTS entry; when
        // there is no local scope, both are null and left out.
        if (name.equals("LOCAL") || name.equals("ARGUMENTS")) {
            Map local = pc.getActiveFunctionLocalScope();
            if (local == null || name.equals("LOCAL")) {
                return local;
            }
            return local.get("ARGUMENTS");
        }
        // Every other name goes to the page context's built-in scope lookup.
        return pc.SymTab_findBuiltinScope(name);
    }

    /**
     * The value of a CFML expression in the stopped request: a struct holding RESULT, or ERROR
     * with the message when the expression fails. thisObject is the page of the stopped frame,
     * when it is one.
     */
    public static String evaluate(Object thisObject, String expression) throws Exception
    {
        Map result = new LinkedHashMap();
        try {
            CFPage page = null;
            // The page of the stopped frame wins; the page of the thread's current context is the
            // fallback.
            if (thisObject instanceof CFPage) {
                page = (CFPage) thisObject;
            } else {
                FusionContext ctx = FusionContext.getCurrent();
                if (ctx != null && ctx.pageContext != null && ctx.pageContext.getPage() instanceof CFPage) {
                    page = (CFPage) ctx.pageContext.getPage();
                }
            }
            if (page == null) {
                throw new IllegalStateException("The thread is not running a page");
            }
            Object value = page.Evaluate(expression);
            // A null result is sent as an empty string.
            result.put("RESULT", value == null ? "" : copy(value, 0));
        } catch (Throwable t) {
            String msg = t.getMessage();
            result.put("ERROR", msg == null ? t.toString() : msg);
        }
        return WddxUtils.writeObject(result);
    }

    static Object copy(Object value, int depth)
    {
        if (value == null) {
            return "";
        }
        // Simple values are kept as they are; other char sequences and Character become String.
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date
                || value instanceof Calendar) {
            return value;
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return value.toString();
        }
        // Queries are tested before the depth limit, so a query at any depth still shows its
        // columns and record count.
        if (value instanceof QueryTable) {
            return copyQuery((QueryTable) value, depth);
        }
        if (depth >= MAX_DEPTH) {
            return describe(value);
        }
        if (value instanceof Map) {
            Map out = new LinkedHashMap();
            int n = 0;
            Map m = (Map) value;
            // Holding the map's lock while iterating keeps code that locks the same map from
            // changing it mid-copy.
            synchronized (m) {
                // n counts the entries taken: a 600-key struct yields its first 500 in iteration
                // order.
                for (Iterator it = m.entrySet().iterator(); it.hasNext() && n < MAX_ENTRIES; n++) {
                    Map.Entry e = (Map.Entry) it.next();
                    out.put(String.valueOf(e.getKey()), copy(e.getValue(), depth + 1));
                }
            }
            return out;
        }
        if (value instanceof Collection) {
            Vector out = new Vector();
            int n = 0;
            for (Iterator it = ((Collection) value).iterator(); it.hasNext() && n < MAX_ENTRIES; n++) {
                out.add(copy(it.next(), depth + 1));
            }
            return out;
        }
        // Primitive and object arrays are both read through reflection; byte[] falls through to
        // describe.
        if (value.getClass().isArray() && !(value instanceof byte[])) {
            Vector out = new Vector();
            int len = Math.min(Array.getLength(value), MAX_ENTRIES);
            for (int i = 0; i < len; i++) {
                out.add(copy(Array.get(value, i), depth + 1));
            }
            return out;
        }
        return describe(value);
    }

    private static Object copyQuery(QueryTable q, int depth)
    {
        Map out = new LinkedHashMap();
        String[] cols = q.getColumnNames();
        Vector names = new Vector();
        for (int i = 0; i < cols.length; i++) {
            names.add(cols[i]);
        }
        out.put("COLUMNS", names);
        out.put("RECORDCOUNT", Integer.valueOf(q.getRowCount()));
        // At depth 4 or more the rows are left out, but COLUMNS and RECORDCOUNT stay; RECORDCOUNT
        // is the full count even when rows are capped at 500.
        if (depth < MAX_DEPTH) {
            Vector rows = new Vector();
            int n = Math.min(q.getRowCount(), MAX_ENTRIES);
            for (int r = 0; r < n; r++) {
                Map row = new LinkedHashMap();
                for (int c = 0; c < cols.length; c++) {
                    // Cells are copied at MAX_DEPTH: simple values are kept, a nested query gives
                    // only its columns and count, and anything else is described.
                    row.put(cols[c], copy(q.getRow(r).getColumn(c), MAX_DEPTH));
                }
                rows.add(row);
            }
            out.put("ROWS", rows);
        }
        return out;
    }

    private static String describe(Object value)
    {
        String text;
        // A toString that throws gives empty text, leaving only the class name.
        try {
            text = String.valueOf(value);
        } catch (RuntimeException e) {
            text = "";
        }
        // Text over 1000 characters is cut to 1000 and followed by "...".
        if (text.length() > 1000) {
            text = text.substring(0, 1000) + "...";
        }
        return "[" + value.getClass().getName() + "] " + text;
    }
}

package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.util.FastHashtable;
import coldfusion.xml.XmlNodeList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * The base of every compiled page (CFPage, and through it CFComponent and CFInterface): the page
 * life cycle and the runtime support the compiled code calls.
 * <p>
 * Life cycle: the class is made by TemplateClassLoader.newInstance, which binds the variables
 * scope (and, inside a function, its local scope) with bindPageVariables. initialize gives the
 * page its own NeoPageContext on top of the caller's (the request's, or the including page's),
 * registerUDFs puts the page's functions into its variables scope, and invoke (this page as the
 * innermost FusionFilter) runs the body, runPage, with the FusionContext pointing at this page.
 * <p>
 * Everything the compiled code calls is public: the page, the function classes of the page and
 * the Evaluate() classes all call it, from their own packages.
 */
public abstract class CfJspPage extends FusionFilter {

    /** The page context of this page, made by initialize. */
    public NeoPageContext pageContext;

    /** The tag this page runs under (the cfinclude or custom tag), or null. */
    public Tag parent;

    /** Whether a function may take the place of another of the same name (components). */
    public boolean allowOverrides;

    /** The scopes bound by bindPageVariables. */
    protected VariableScope variableScope;
    protected LocalScope localScope;

    /** Tags made for function bodies (weak references), released with the page. */
    private List udfTags;
    private ReferenceQueue udfTagQueue;

    protected CfJspPage() {
        super(null);
    }

    // ------------------------------------------------------------------ written by the compiler

    /** The page body. Returns null; a tag that ends the page early makes it return null too. */
    public abstract Object runPage() throws Throwable;

    /** Puts the functions of the page into its variables scope, through registerUDF. */
    public abstract void registerUDFs();

    /** The component attributes, FUNCTIONS and PROPERTIES (an AttributeCollection). */
    public abstract Object getMetadata();

    /** The constant extends attribute of a component, or null. */
    public abstract String getExtends();

    /** The constant implements attribute of a component, or null. */
    public abstract String getImplements();

    /** The constant output attribute of a component, or null. */
    public abstract String getOutput();

    // ------------------------------------------------------------------ life cycle

    /**
     * The source file of the page, as its class loader knows it.
     */
    public String getPagePath() {
        ClassLoader loader = getClass().getClassLoader();
        if (loader instanceof TemplateClassLoader) {
            return ((TemplateClassLoader) loader).getPagePath();
        }
        return null;
    }

    /**
     * Gives the page a page context of its own on top of the given one: same output, request and
     * response, same active function scope, and the variables scope bound to the page (or the
     * caller's). parent is the tag the page runs under.
     */
    public NeoPageContext initialize(PageContext initializer, Tag parent) {
        this.parent = parent;
        FusionContext fc = null;
        if (initializer instanceof NeoPageContext) {
            fc = ((NeoPageContext) initializer).getFusionContext();
        }
        if (fc == null) {
            fc = FusionContext.getCurrent();
        }
        if (fc == null) {
            throw new IllegalStateException("A page can only be initialized inside a request.");
        }
        if (initializer == null) {
            initializer = fc.pageContext;
        }
        NeoPageContext caller = initializer instanceof NeoPageContext ? (NeoPageContext) initializer : fc.pageContext;

        VariableScope vs = variableScope;
        if (vs == null && caller != null) {
            vs = caller.getVariableScope();
        }
        if (vs == null) {
            vs = variableScope = new VariableScope();
        }
        ServletContext application = initializer != null ? initializer.getServletContext() : fc.getServletContext();
        NeoPageContext pc = new NeoPageContext(application, this, vs, fc);
        if (initializer != null) {
            pc.initializeWith(this, initializer, vs);
        }
        Scope[] implicit = caller != null ? caller.getCFScopes() : null;
        if (implicit == null && fc.pageContext != null) {
            implicit = fc.pageContext.getCFScopes();
        }
        pc.setImplicitCFScopes(implicit != null ? implicit : new Scope[0]);
        pageContext = pc;
        return pc;
    }

    /**
     * Runs the page: while the body runs, the context's page context and page path are this
     * page's.
     */
    public void invoke(FusionContext context) throws Throwable {
        if (pageContext == null) {
            initialize(context.pageContext, parent);
        }
        NeoPageContext oldPageContext = context.pageContext;
        String oldPagePath = context.getPagePath();
        String pagePath = getPagePath();
        if (pagePath != null) {
            context.setPagePath(pagePath);
        }
        context.pageContext = pageContext;
        try {
            runPage();
        } finally {
            context.pageContext = oldPageContext;
            if (oldPagePath != null) {
                context.setPagePath(oldPagePath);
            }
        }
    }

    /**
     * Releases the tags the page used. The page context itself stays with the request it is
     * part of.
     */
    public void release() {
        releaseTags(true);
        NeoPageContext pc = pageContext;
        if (pc != null && pc.tagSet != null) {
            pc.tagSet.release();
            pc.tagSet = null;
        }
    }

    /**
     * Binds the page to its scopes: the variables scope, and the local scope of the function the
     * page runs in (an include inside a function), or null. The compiled page then binds each of
     * its variable fields with bindPageVariable.
     */
    public void bindPageVariables(VariableScope varscope, LocalScope locscope) {
        this.variableScope = varscope;
        this.localScope = locscope;
    }

    /**
     * The Variable a name of the page stands for: the function local of that name when there is
     * one, else the variable of the page's variables scope (made if missing).
     */
    public Variable bindPageVariable(String name, LocalScope locscope) {
        if (locscope != null) {
            HashMap backing = locscope.getBacking();
            if (backing.containsKey(name) || backing.containsKey(name.toUpperCase())) {
                return locscope.bind(name);
            }
        }
        return pageVariables().bind(name);
    }

    private VariableScope pageVariables() {
        if (pageContext != null && pageContext.getVariableScope() != null) {
            return pageContext.getVariableScope();
        }
        if (variableScope == null) {
            variableScope = new VariableScope();
        }
        return variableScope;
    }

    /**
     * Puts a function of the page into the variables scope. Outside components a name already
     * taken by another function cannot be declared again.
     */
    public void registerUDF(String name, UDFMethod method) {
        VariableScope scope = pageVariables();
        Object existing = scope.get(name);
        if (existing instanceof UDFMethod && existing != method && !allowOverrides
                && existing.getClass() != method.getClass()) {
            throw new DuplicateFunctionDefinitionException(name, getPagePath());
        }
        scope.put(name, method);
    }

    // ------------------------------------------------------------------ tags

    /**
     * The handler for a tag of the page, set up under its parent. Page code reuses one handler
     * per tag; inside a function (which may run again before it returns) each run gets its own.
     */
    public Tag _initTag(Class tagClass, int slot, Tag parentTag) throws Throwable {
        Tag tag = null;
        if (pageContext.getActiveFunctionLocalScope() == null) {
            tag = (Tag) pageContext.getTagHandlerInstance(tagClass, slot);
        }
        if (tag == null) {
            tag = (Tag) tagClass.newInstance();
            addToTagStack(tag);
        }
        tag.setPageContext(pageContext);
        tag.setParent(parentTag);
        return tag;
    }

    /**
     * Keeps a tag made for a function body so that releaseTags can release it. The page only
     * holds it weakly: a tag the function is done with goes away with the call.
     */
    protected void addToTagStack(Tag tag) {
        synchronized (this) {
            if (udfTags == null) {
                udfTags = new ArrayList();
                udfTagQueue = new ReferenceQueue();
            }
            if (udfTagQueue.poll() != null) {
                while (udfTagQueue.poll() != null) {
                    // drained; the cleared references are dropped below
                }
                for (Iterator it = udfTags.iterator(); it.hasNext();) {
                    if (((Reference) it.next()).get() == null) {
                        it.remove();
                    }
                }
            }
            udfTags.add(new WeakReference(tag, udfTagQueue));
        }
    }

    /**
     * Releases the tags made for function bodies that are still around, last made first. With
     * reset a tag also drops its servlet objects; an include tag keeps the page it included.
     */
    public void releaseTags(boolean reset) {
        List tags;
        synchronized (this) {
            tags = udfTags;
            udfTags = null;
            udfTagQueue = null;
        }
        for (int i = tags == null ? -1 : tags.size() - 1; i >= 0; i--) {
            Tag tag = (Tag) ((Reference) tags.get(i)).get();
            if (tag == null) {
                continue;
            }
            if (tag instanceof IncludeTag) {
                ((IncludeTag) tag).releaseTagWithoutReset();
            } else if (tag instanceof GenericTag) {
                ((GenericTag) tag).releaseTag(reset);
            } else {
                tag.release();
            }
        }
    }

    /**
     * A tag without a body: start and end. An iteration tag that asks for its (empty) body
     * gets its doAfterBody calls. Returns false when the tag ends the page.
     */
    public static boolean _emptyTag(Tag tag) throws JspException {
        int mode = tag.doStartTag();
        if (mode != Tag.SKIP_BODY && tag instanceof IterationTag) {
            while (((IterationTag) tag).doAfterBody() == IterationTag.EVAL_BODY_AGAIN) {
                // the body is empty; the tag decides when to stop
            }
        }
        return tag.doEndTag() == Tag.SKIP_PAGE;
    }

    /** _emptyTag for a TryCatchFinally tag: its doCatch sees any error, doFinally always runs. */
    public static boolean _emptyTcfTag(Tag tag) throws Throwable {
        TryCatchFinally tcf = (TryCatchFinally) tag;
        try {
            return _emptyTag(tag);
        } catch (Throwable t) {
            tcf.doCatch(t);
            return false;
        } finally {
            tcf.doFinally();
        }
    }

    /**
     * Starts the body of a body tag: a buffered body gets a body buffer, which becomes the
     * writer of the body.
     */
    public JspWriter _pushBody(BodyTag tag, int mode, JspWriter out) throws JspException {
        if (mode == BodyTag.EVAL_BODY_BUFFERED) {
            BodyContent body = pageContext.pushBody();
            tag.setBodyContent(body);
            tag.doInitBody();
            return body;
        }
        return out;
    }

    /** Ends the body of a body tag: the writer below the body buffer is the writer again. */
    public JspWriter _popBody(int mode, JspWriter out) {
        if (mode == BodyTag.EVAL_BODY_BUFFERED) {
            return pageContext.popBody();
        }
        return out;
    }

    /** Template whitespace, which the page may suppress. */
    public void _whitespace(Writer out, String ws) throws IOException {
        pageContext.emitWhitespace(out, ws);
    }

    public void _setCurrentLineNo(int lineNo) {
        pageContext.setCurrentLineNo(lineNo);
    }

    /** Ends a request that ran past its time limit; tagName names the place that noticed. */
    public static void checkRequestTimeout(String tagName) {
        RequestMonitor.checkRequestTimeout(tagName);
    }

    /**
     * The name of the template a tag runs (for GetBaseTagList and GetBaseTagData): a custom tag's
     * public name (CF_NAME), a tag's own, in upper case.
     */
    public String _templateName(Tag tag) {
        if (tag == null) {
            return null;
        }
        String name;
        if (tag instanceof GenericTag) {
            name = ((GenericTag) tag).getTagPublicName();
        } else {
            name = tag.getClass().getName();
        }
        return name == null ? null : name.toUpperCase();
    }

    // ------------------------------------------------------------------ tag attribute checks

    /**
     * The run-time check of an attribute value of a CFML tag (a value from a list of accepted
     * ones, say), by the tag's validator. Returns the value.
     */
    public static Object _validateTagAttrValue(String tagName, String attrName, Object value) {
        return CFMLTagLibrary.validateAttrValue(tagName, attrName, value);
    }

    public static String _validateTagAttrValue(String tagName, String attrName, String value) {
        CFMLTagLibrary.validateAttrValue(tagName, attrName, value);
        return value;
    }

    public static boolean _validateTagAttrValue(String tagName, String attrName, boolean value) {
        CFMLTagLibrary.validateAttrValue(tagName, attrName, value ? Boolean.TRUE : Boolean.FALSE);
        return value;
    }

    public static double _validateTagAttrValue(String tagName, String attrName, double value) {
        CFMLTagLibrary.validateAttrValue(tagName, attrName, new Double(value));
        return value;
    }

    public static int _validateTagAttrValue(String tagName, String attrName, int value) {
        CFMLTagLibrary.validateAttrValue(tagName, attrName, new Integer(value));
        return value;
    }

    public static Date _validateTagAttrValue(String tagName, String attrName, Date value) {
        CFMLTagLibrary.validateAttrValue(tagName, attrName, value);
        return value;
    }

    /**
     * The check of which attributes go together, left to run time because the value of the
     * attribute that decides it (cffile's action, say) was not constant; attrList names the
     * attributes written, comma separated.
     */
    public static void _validateTagAttrConfiguration(String tagName, String switchValue, String attrList) {
        CFMLTagLibrary.validateAttrConfiguration(tagName, switchValue, attrList);
    }

    // ------------------------------------------------------------------ statements

    /**
     * The position of a switch value among the cases of a cfswitch, or -1 (the default case).
     * Numbers match numerically, dates by their time, strings without regard to case.
     */
    public static int __caseValue(FastHashtable table, Object value) {
        if (table instanceof SwitchTable) {
            return ((SwitchTable) table).lookup(value);
        }
        Object found = null;
        if (value instanceof Number) {
            found = table.get(new Double(((Number) value).doubleValue()));
        } else if (value != null) {
            String s = Cast._String(value);
            Double d = CFDouble.tryParse(s);
            found = d != null ? table.get(d) : null;
            if (found == null) {
                found = table.get(s.toUpperCase());
            }
        }
        return found instanceof Integer ? ((Integer) found).intValue() : -1;
    }

    /** Whether a from/to/step loop runs again with the index at index. */
    public static boolean _checkCondition(double step, double index, double to) {
        if (step > 0) {
            return index <= to;
        }
        if (step < 0) {
            return index >= to;
        }
        return false;
    }

    /** The collection of a collection loop, which must be a struct. */
    public static Map _validatingMap(Object collection) {
        return Cast._Map(collection);
    }

    /** Doubles the single quotes of a value written into a cfquery. */
    public static String _escapeSingleQuotes(String s) {
        if (s == null || s.indexOf('\'') == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c);
            if (c == '\'') {
                sb.append('\'');
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ operators

    public static double _div(double a, double b) {
        if (b == 0) {
            throw new DivideByZeroException();
        }
        return a / b;
    }

    public static int _idiv(int a, int b) {
        if (b == 0) {
            throw new DivideByZeroException();
        }
        return a / b;
    }

    public static int _mod(int a, int b) {
        if (b == 0) {
            throw new DivideByZeroException();
        }
        return a % b;
    }

    /** CONTAINS: whether b occurs in a, without regard to case. */
    public static boolean _contains(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return a.toUpperCase().indexOf(b.toUpperCase()) != -1;
    }

    public static BigDecimal _addBD(BigDecimal a, BigDecimal b) {
        return a.add(b);
    }

    public static BigDecimal _subtractBD(BigDecimal a, BigDecimal b) {
        return a.subtract(b);
    }

    public static BigDecimal _multiplyBD(BigDecimal a, BigDecimal b) {
        return a.multiply(b);
    }

    public static BigDecimal _divideBD(BigDecimal a, BigDecimal b) {
        if (b.signum() == 0) {
            throw new DivideByZeroException();
        }
        try {
            return a.divide(b);
        } catch (ArithmeticException nonTerminating) {
            return a.divide(b, MathContext.DECIMAL128);
        }
    }

    public static BigDecimal _negateBD(BigDecimal a) {
        return a.negate();
    }

    public static BigDecimal _powBD(BigDecimal a, BigDecimal b) {
        try {
            int n = b.intValueExact();
            if (n >= 0) {
                return a.pow(n, MathContext.DECIMAL128);
            }
            if (a.signum() == 0) {
                throw new DivideByZeroException();
            }
            return BigDecimal.ONE.divide(a.pow(-n, MathContext.DECIMAL128), MathContext.DECIMAL128);
        } catch (ArithmeticException notInteger) {
            return new BigDecimal(Math.pow(a.doubleValue(), b.doubleValue()), MathContext.DECIMAL128);
        }
    }

    /**
     * Compares two values the CFML way: as numbers when both are numbers (booleans count as 1 and
     * 0), as dates when one is a date and the other reads as one, else as strings without regard
     * to case. Negative, zero or positive.
     */
    public static double _compare(Object a, Object b) {
        Double da = numberOf(a, b);
        Double db = numberOf(b, a);
        if (da != null && db != null) {
            return signum(da.doubleValue(), db.doubleValue());
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = dateOf(a);
            Date y = dateOf(b);
            if (x != null && y != null) {
                return signum(x.getTime(), y.getTime());
            }
        } else if (a instanceof String && b instanceof String && looksLikeDate((String) a) && looksLikeDate((String) b)) {
            Date x = CFDateTimeParser.parseDateTime(((String) a).trim());
            Date y = x == null ? null : CFDateTimeParser.parseDateTime(((String) b).trim());
            if (x != null && y != null) {
                return signum(x.getTime(), y.getTime());
            }
        }
        int c = Cast._String(a).compareToIgnoreCase(Cast._String(b));
        return c < 0 ? -1 : c > 0 ? 1 : 0;
    }

    public static double _compare(double a, Object b) {
        return _compare(new Double(a), b);
    }

    public static double _compare(Object a, double b) {
        return _compare(a, new Double(b));
    }

    public static double _compare(String a, Object b) {
        return _compare((Object) a, b);
    }

    public static double _compare(Object a, String b) {
        return _compare(a, (Object) b);
    }

    private static double signum(double x, double y) {
        return x < y ? -1 : x > y ? 1 : 0;
    }

    /**
     * The number a value stands for in a comparison with other, or null. Yes/no/true/false
     * strings are numbers only beside a number or a boolean.
     */
    private static Double numberOf(Object v, Object other) {
        if (v instanceof Boolean) {
            return new Double(((Boolean) v).booleanValue() ? 1 : 0);
        }
        if (v instanceof Number) {
            return new Double(((Number) v).doubleValue());
        }
        if (v instanceof String || v instanceof Character || v instanceof StringBuffer) {
            String s = v.toString();
            Double d = CFDouble.tryParse(s);
            if (d != null) {
                return d;
            }
            if (other instanceof Number || other instanceof Boolean) {
                String t = s.trim();
                if (t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("true")) {
                    return new Double(1);
                }
                if (t.equalsIgnoreCase("no") || t.equalsIgnoreCase("false")) {
                    return new Double(0);
                }
            }
        }
        return null;
    }

    private static Date dateOf(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String && looksLikeDate((String) v)) {
            return CFDateTimeParser.parseDateTime(((String) v).trim());
        }
        return null;
    }

    /** A cheap test before the date parser: a digit, a date or time separator, not too long. */
    private static boolean looksLikeDate(String s) {
        if (s.length() < 4 || s.length() > 64) {
            return false;
        }
        boolean digit = false;
        boolean separator = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                digit = true;
            } else if (c == '/' || c == '-' || c == ':' || c == ' ' || c == ',' || c == '.' || c == '{') {
                separator = true;
            }
        }
        return digit && separator;
    }

    // ------------------------------------------------------------------ value tests

    public static boolean internalIsNumeric(Object o) {
        if (o instanceof Number) {
            return true;
        }
        if (o instanceof String || o instanceof Character || o instanceof StringBuffer
                || o instanceof StringBuilder) {
            return CFDouble.tryParse(o.toString()) != null;
        }
        return false;
    }

    public static boolean internalIsBoolean(Object o) {
        if (o instanceof Boolean || o instanceof Number) {
            return true;
        }
        if (o instanceof String || o instanceof Character || o instanceof StringBuffer
                || o instanceof StringBuilder) {
            String s = o.toString().trim();
            return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("true")
                    || s.equalsIgnoreCase("false") || CFDouble.tryParse(s) != null;
        }
        return false;
    }

    /**
     * A number, a date, or a string that reads as either; numbers must lie within the days the
     * date functions take (-328166 to 2958465).
     */
    public static boolean internalIsNumericDate(Object o) {
        if (o instanceof Date) {
            return true;
        }
        Double d = null;
        if (o instanceof Number) {
            d = new Double(((Number) o).doubleValue());
        } else if (o instanceof String) {
            d = CFDouble.tryParse((String) o);
            if (d == null) {
                String s = ((String) o).trim();
                return s.length() > 0 && CFDateTimeParser.parseDateTime(s) != null;
            }
        }
        return d != null && d.doubleValue() >= -328166 && d.doubleValue() <= 2958465;
    }

    /** The bytes of a string in a character encoding. */
    public static byte[] _Binary(String s, String encoding) {
        try {
            return s.getBytes(encoding == null ? "UTF-8" : encoding);
        } catch (UnsupportedEncodingException e) {
            throw new EncodingException(encoding);
        }
    }

    // ------------------------------------------------------------------ assignment semantics

    /** Arrays are assigned by value: an assigned array is copied, nested arrays too. */
    public static Object _arrayAssign(Object value) {
        if (value instanceof Array) {
            return Array.copy((Array) value);
        }
        return value;
    }

    /**
     * Sets one element: a key of a struct (or of an XML node, or a column of the current row of a
     * query), or a 1-based position of an array, which grows to it. With assign the value is
     * assigned as CFML assigns (arrays by value).
     */
    public static void _arrayset(Object stem, Object index, Object value, boolean assign) {
        if (assign) {
            value = _arrayAssign(value);
        }
        if (stem instanceof FlatScope) {
            ((FlatScope) stem).bindAsScaler(new Object[] { index }, value);
        } else if (stem instanceof XmlNodeList) {
            ((XmlNodeList) stem).put(keyOf(index), value);
        } else if (stem instanceof ArgumentCollection && isIndex(index)) {
            ArgumentCollection args = (ArgumentCollection) stem;
            int i = positionOf(index);
            if (i >= 1 && i <= args.size()) {
                args.getVariable(i - 1).set(value);
            } else {
                args.put(new Integer(i), value);
            }
        } else if (stem instanceof Map) {
            ((Map) stem).put(keyOf(index), value);
        } else if (stem instanceof QueryTable) {
            QueryColumn column = ((QueryTable) stem).getColumn(keyOf(index));
            if (column == null) {
                throw new UndefinedElementException(stem, keyOf(index));
            }
            column.setValue(value);
        } else if (stem instanceof List) {
            List list = (List) stem;
            int i = positionOf(index);
            if (i < 1) {
                throw new InvalidArrayIndexException(i, list.size());
            }
            if (i > list.size()) {
                if (list instanceof Vector) {
                    ((Vector) list).setSize(i);
                } else if (i == list.size() + 1 && list instanceof coldfusion.xml.XmlNodeArray) {
                    list.add(value); // XmlChildren[n + 1] = element: a DOM list holds no null
                    return;
                } else if (i == list.size() + 1) {
                    list.add(null);
                } else {
                    throw new InvalidArrayIndexException(i, list.size());
                }
            }
            if (list instanceof Array) {
                Array.checkArrayAssignmentDimensionality(list, value);
            }
            list.set(i - 1, value);
        } else if (stem != null && stem.getClass().isArray()) {
            int i = positionOf(index);
            int length = java.lang.reflect.Array.getLength(stem);
            if (i < 1 || i > length) {
                throw new InvalidArrayIndexException(i, length);
            }
            Class type = stem.getClass().getComponentType();
            java.lang.reflect.Array.set(stem, i - 1, type.isPrimitive() ? Cast._cast(value, type) : value);
        } else if (stem == null) {
            throw new UninitializedValueException();
        } else {
            Cast._Map(stem).put(keyOf(index), value);
        }
    }

    private static String keyOf(Object index) {
        if (index instanceof String) {
            return (String) index;
        }
        return Cast._String(index);
    }

    private static boolean isIndex(Object index) {
        return index instanceof Number || (index instanceof String && CFDouble.tryParse((String) index) != null);
    }

    /** A 1-based position given as a number or a numeric string. */
    private static int positionOf(Object index) {
        if (index instanceof Integer) {
            return ((Integer) index).intValue();
        }
        double d = Cast._double(index);
        int i = (int) d;
        if (i != d) {
            throw new Cast.IntegerConversionException(index);
        }
        return i;
    }

    // ------------------------------------------------------------------ reading elements

    /** A value read through dot or bracket notation: a query column stands for its current row. */
    static Object scalarize(Object value) {
        if (value instanceof QueryColumn) {
            Object v = ((QueryColumn) value).getValue();
            return v == null ? "" : v;
        }
        return value;
    }

    /** A struct entry, ignoring case where the map itself does not. */
    private static Object mapGet(Map m, String key) {
        Object v = m.get(key);
        if (v != null || !m.getClass().getName().startsWith("java.")) {
            return v;
        }
        Iterator it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getKey() instanceof String && key.equalsIgnoreCase((String) e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The member key of a value, or null when it has none. */
    private static Object memberOf(Object container, String key) {
        if (container instanceof QueryTable) {
            QueryTable q = (QueryTable) container;
            if (key.equalsIgnoreCase("RECORDCOUNT")) {
                return new Integer(q.getRowCount());
            }
            if (key.equalsIgnoreCase("CURRENTROW")) {
                int row = q.getCurrentRow();
                return new Integer(row < 1 ? 1 : row);
            }
            if (key.equalsIgnoreCase("COLUMNLIST")) {
                String[] names = q.getColumnNames();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; names != null && i < names.length; i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(names[i]);
                }
                return sb.toString();
            }
            return q.getColumn(key);
        }
        if (container instanceof XmlNodeList) {
            return ((XmlNodeList) container).get(key);
        }
        if (container instanceof Map) {
            return mapGet((Map) container, key);
        }
        if (container == null) {
            throw new UninitializedValueException();
        }
        // an exception is seen as a struct of its properties; other Java objects through their beans
        return mapGet(container instanceof Throwable ? Cast._Map(container) : new StructBean(container), key);
    }

    /** Stores a member key of a value. */
    private static void putMember(Object container, String key, Object value) {
        if (container instanceof XmlNodeList) {
            ((XmlNodeList) container).put(key, value);
        } else if (container instanceof Map) {
            ((Map) container).put(key, value);
        } else if (container instanceof QueryTable) {
            QueryColumn column = ((QueryTable) container).getColumn(key);
            if (column == null) {
                throw new UndefinedElementException(container, key);
            }
            column.setValue(value);
        } else if (container == null) {
            throw new UninitializedValueException();
        } else {
            (container instanceof Throwable ? Cast._Map(container) : new StructBean(container)).put(key, value);
        }
    }

    /**
     * Walks keys[start..end) below a value. A struct holding a key with dots in it (a form
     * field "a.b") is reached by joining the parts. With create, missing parts become structs;
     * otherwise a missing part is an error.
     */
    private static Object walk(Object current, Object[] keys, int start, int end, boolean create) {
        int i = start;
        while (i < end) {
            String key = keyOf(keys[i]);
            Object next = memberOf(current, key);
            int used = 1;
            if (next == null && current instanceof Map) {
                StringBuffer joined = new StringBuffer(key);
                for (int j = i + 1; j < end && next == null; j++) {
                    joined.append('.').append(keyOf(keys[j]));
                    next = mapGet((Map) current, joined.toString());
                    if (next != null) {
                        used = j - i + 1;
                    }
                }
            }
            if (next == null) {
                if (!create) {
                    throw new UndefinedElementException(current, key);
                }
                next = new Struct();
                putMember(current, key, next);
            }
            current = next;
            i += used;
        }
        return current;
    }

    /** Bracket access: the element at an index, or an error when there is none. */
    private static Object elementOf(Object container, Object index, boolean required) {
        Object v;
        if (container instanceof ArgumentCollection && isIndex(index)) {
            ArgumentCollection args = (ArgumentCollection) container;
            int i = positionOf(index);
            v = i >= 1 && i <= args.size() ? args.get(i - 1) : null;
            if (v == null && required) {
                throw new InvalidArrayIndexException(i, args.size());
            }
            return v;
        }
        if (container instanceof XmlNodeList) {
            XmlNodeList xml = (XmlNodeList) container;
            v = isIndex(index) && !(index instanceof String) ? xml.getNodeAt(positionOf(index)) : xml.get(keyOf(index));
        } else if (container instanceof Map || container instanceof QueryTable || container instanceof Throwable) {
            v = memberOf(container, keyOf(index));
        } else if (container instanceof List) {
            List list = (List) container;
            int i = positionOf(index);
            v = i >= 1 && i <= list.size() ? list.get(i - 1) : null;
            if (v == null && required) {
                throw new InvalidArrayIndexException(i, list.size());
            }
            return v;
        } else if (container != null && container.getClass().isArray()) {
            int i = positionOf(index);
            int length = java.lang.reflect.Array.getLength(container);
            v = i >= 1 && i <= length ? java.lang.reflect.Array.get(container, i - 1) : null;
            if (v == null && required) {
                throw new InvalidArrayIndexException(i, length);
            }
            return v;
        } else if (container == null) {
            throw new UninitializedValueException();
        } else {
            throw new Cast.ValueConversionException(container, "an array or a struct");
        }
        if (v == null && required) {
            throw new UndefinedElementException(container, keyOf(index));
        }
        return v;
    }

    /** The element at an index, made (an array for a numeric next index, else a struct) if missing. */
    private static Object elementFor(Object container, Object index, Object nextIndex) {
        Object v = elementOf(container, index, false);
        if (v == null) {
            if (container instanceof Array && ((Array) container).getDimension() > 1) {
                v = new Array(((Array) container).getDimension() - 1);
            } else if (nextIndex instanceof Number) {
                v = new Array();
            } else {
                v = new Struct();
            }
            _arrayset(container, index, v, false);
        }
        return v;
    }

    private static String dotted(String name, Object[] keys, int end) {
        StringBuffer sb = new StringBuffer(name);
        for (int i = 0; i < end; i++) {
            sb.append('.').append(keyOf(keys[i]));
        }
        return sb.toString();
    }

    private static Object[] incrDecr(Object old, int op) {
        double d = Cast._double(old);
        Double oldValue = new Double(d);
        Double newValue = new Double(op == 231 || op == 233 ? d + 1 : d - 1);
        Object result = op == 231 || op == 232 ? newValue : oldValue;
        return new Object[] { newValue, result };
    }

    // ------------------------------------------------------------------ variables

    /** The value of a variable (a dotted name too), searching the scopes; an error if undefined. */
    public Object _get(String name) {
        Object value = pageContext.findAttribute(name);
        if (value == null) {
            throw new UndefinedVariableException(name);
        }
        return value;
    }

    /**
     * The value of a bound page variable. A variable hidden by a query column of the same name,
     * or undefined where it is bound, is looked up through the scopes.
     */
    public Object _get(Variable var) {
        if (var.inScope && var.value != null) {
            return var.value;
        }
        return _get(var.name);
    }

    public boolean _isDefined(Variable var) {
        if (var.inScope && var.value != null) {
            return true;
        }
        return pageContext.findAttribute(var.name) != null;
    }

    /** Sets a variable; the name may be dotted ("a.b.c"). */
    public void _set(String name, Object value) {
        value = _arrayAssign(value);
        if (name.indexOf('.') == -1) {
            pageContext.SymTab_setSimpleName(name, value);
        } else {
            try {
                pageContext.SymTab_setDottedName(name, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStructAccessException(name);
            }
        }
    }

    /** A value as a simple reference yields it (a query column gives its current row). */
    public static Object _autoscalarize(Object value) {
        if (value == null) {
            throw new UninitializedValueException();
        }
        return scalarize(value);
    }

    public Object _autoscalarize(String name) {
        return scalarize(_get(name));
    }

    public Object _autoscalarize(Variable var) {
        return scalarize(_get(var));
    }

    /** ++ or -- (the operator node id) on a variable; pre forms yield the new value. */
    public Object _autoscalarize(String name, int op) {
        Object[] r = incrDecr(_autoscalarize(name), op);
        _set(name, r[0]);
        return r[1];
    }

    public Object _autoscalarize(Variable var, int op) {
        Object[] r = incrDecr(_autoscalarize(var), op);
        if (var.inScope && var.value != null) {
            var.set(r[0]);
        } else {
            _set(var.name, r[0]);
        }
        return r[1];
    }

    /** The value of a variable for reading a member of it, or null when undefined. */
    private Object stemOf(String name) {
        return pageContext.findAttribute(name);
    }

    private Object stemOf(Variable var) {
        if (var.inScope && var.value != null) {
            return var.value;
        }
        return pageContext.findAttribute(var.name);
    }

    /** The value of name.keys..., a scope or a dotted key holding dots included. */
    public Object _resolve(String name, String[] keys) {
        Object stem = stemOf(name);
        if (stem == null) {
            Object flat = pageContext.findAttribute(dotted(name, keys, keys.length));
            if (flat != null) {
                return flat;
            }
            throw new UndefinedVariableException(dotted(name, keys, keys.length));
        }
        try {
            return walk(stem, keys, 0, keys.length, false);
        } catch (UndefinedElementException e) {
            Object flat = pageContext.findAttribute(dotted(name, keys, keys.length));
            if (flat != null) {
                return flat;
            }
            throw e;
        }
    }

    public Object _resolve(Map map, String[] keys) {
        return walk(map, keys, 0, keys.length, false);
    }

    public Object _resolve(Variable var, String[] keys) {
        Object stem = stemOf(var);
        if (stem == null) {
            return _resolve(var.name, keys);
        }
        return walk(stem, keys, 0, keys.length, false);
    }

    public Object _resolveAndAutoscalarize(String name, String[] keys) {
        return scalarize(_resolve(name, keys));
    }

    public Object _resolveAndAutoscalarize(Map map, String[] keys) {
        return scalarize(_resolve(map, keys));
    }

    public Object _resolveAndAutoscalarize(Variable var, String[] keys) {
        return scalarize(_resolve(var, keys));
    }

    public Object _resolveAndAutoscalarize(String name, String[] keys, int op) {
        Object container = _LhsResolve(name, prefix(keys));
        return incrDecrMember(container, keys[keys.length - 1], op);
    }

    public Object _resolveAndAutoscalarize(Map map, String[] keys, int op) {
        Object container = walk(map, keys, 0, keys.length - 1, false);
        return incrDecrMember(container, keys[keys.length - 1], op);
    }

    public Object _resolveAndAutoscalarize(Variable var, String[] keys, int op) {
        Object container = _LhsResolve(var, prefix(keys));
        return incrDecrMember(container, keys[keys.length - 1], op);
    }

    private static String[] prefix(String[] keys) {
        String[] p = new String[keys.length - 1];
        System.arraycopy(keys, 0, p, 0, p.length);
        return p;
    }

    private static Object incrDecrMember(Object container, String key, int op) {
        Object old = scalarize(memberOf(container, key));
        if (old == null) {
            throw new UndefinedElementException(container, key);
        }
        Object[] r = incrDecr(old, op);
        putMember(container, key, r[0]);
        return r[1];
    }

    /**
     * The value of name.keys... for an assignment below it: missing parts, the variable itself
     * too, are made as structs.
     */
    public Object _LhsResolve(String name, String[] keys) {
        Object stem = stemOf(name);
        if (stem == null) {
            stem = new Struct();
            pageContext.SymTab_setSimpleName(name, stem);
        }
        return walk(stem, keys, 0, keys.length, true);
    }

    public Object _LhsResolve(Map map, String[] keys) {
        return walk(map, keys, 0, keys.length, true);
    }

    public Object _LhsResolve(Variable var, String[] keys) {
        Object stem = stemOf(var);
        if (stem == null) {
            stem = new Struct();
            if (var.inScope) {
                var.set(stem);
            } else {
                _set(var.name, stem);
            }
        }
        return walk(stem, keys, 0, keys.length, true);
    }

    /** name.keys... = value */
    public void _structSetAt(String name, Object[] keys, Object value) {
        Object stem = stemOf(name);
        if (stem == null) {
            stem = new Struct();
            pageContext.SymTab_setSimpleName(name, stem);
        }
        setMember(stem, keys, value);
    }

    public void _structSetAt(Variable var, Object[] keys, Object value) {
        Object stem = stemOf(var);
        if (stem == null) {
            stem = new Struct();
            if (var.inScope) {
                var.set(stem);
            } else {
                _set(var.name, stem);
            }
        }
        setMember(stem, keys, value);
    }

    public void _structSetAt(Object stem, Object[] keys, Object value) {
        setMember(stem, keys, value);
    }

    private static void setMember(Object stem, Object[] keys, Object value) {
        if (stem instanceof FlatScope) {
            ((FlatScope) stem).bindAsScaler(keys, _arrayAssign(value));
            return;
        }
        Object container = walk(stem, keys, 0, keys.length - 1, true);
        _arrayset(container, keyOf(keys[keys.length - 1]), value, true);
    }

    // ------------------------------------------------------------------ arrays

    /** stem[index] */
    public static Object _arrayGetAt(Object stem, Object index) {
        return elementOf(stem, index, true);
    }

    public static Object _arrayGetAt(Object stem, Object index, int op) {
        Object old = elementOf(stem, index, true);
        Object[] r = incrDecr(scalarize(old), op);
        _arrayset(stem, index, r[0], false);
        return r[1];
    }

    /** stem[i][j]... */
    public Object _arrayGetAt(Object stem, Object[] indices) {
        Object current = stem;
        for (int i = 0; i < indices.length; i++) {
            current = elementOf(current, indices[i], true);
        }
        return current;
    }

    public Object _arrayGetAt(Object stem, Object[] indices, int op) {
        Object container = stem;
        for (int i = 0; i < indices.length - 1; i++) {
            container = elementOf(container, indices[i], true);
        }
        return _arrayGetAt(container, indices[indices.length - 1], op);
    }

    public Object _arrayGetAt(String name, Object index) {
        return elementOf(_get(name), index, true);
    }

    public Object _arrayGetAt(String name, Object index, int op) {
        return _arrayGetAt(_get(name), index, op);
    }

    public Object _arrayGetAt(String name, Object[] indices) {
        return _arrayGetAt(_get(name), indices);
    }

    public Object _arrayGetAt(String name, Object[] indices, int op) {
        return _arrayGetAt(_get(name), indices, op);
    }

    public Object _arrayGetAt(Variable var, Object index) {
        return elementOf(_get(var), index, true);
    }

    public Object _arrayGetAt(Variable var, Object index, int op) {
        return _arrayGetAt(_get(var), index, op);
    }

    public Object _arrayGetAt(Variable var, Object[] indices) {
        return _arrayGetAt(_get(var), indices);
    }

    public Object _arrayGetAt(Variable var, Object[] indices, int op) {
        return _arrayGetAt(_get(var), indices, op);
    }

    /** name[i]...[k] = value; a missing variable becomes an array (numeric index) or a struct. */
    public void _arraySetAt(String name, Object[] indices, Object value) {
        Object stem = stemOf(name);
        if (stem == null) {
            stem = newContainer(indices[0]);
            pageContext.SymTab_setSimpleName(name, stem);
        }
        _arraySetAt(stem, indices, value);
    }

    public void _arraySetAt(Variable var, Object[] indices, Object value) {
        Object stem = stemOf(var);
        if (stem == null) {
            stem = newContainer(indices[0]);
            if (var.inScope) {
                var.set(stem);
            } else {
                _set(var.name, stem);
            }
        }
        _arraySetAt(stem, indices, value);
    }

    public static void _arraySetAt(Object stem, Object[] indices, Object value) {
        Object container = stem;
        for (int i = 0; i < indices.length - 1; i++) {
            container = elementFor(container, indices[i], indices[i + 1]);
        }
        _arrayset(container, indices[indices.length - 1], value, true);
    }

    private static Object newContainer(Object firstIndex) {
        return firstIndex instanceof Number ? (Object) new Array() : new Struct();
    }

    // ------------------------------------------------------------------ calls

    /** obj.method(args...) */
    public Object _invoke(Object stem, String method, Object[] args) throws Throwable {
        if (stem instanceof Invokable) {
            return ((Invokable) stem).invoke(method, args, pageContext);
        }
        if (stem instanceof Map || stem instanceof XmlNodeList) {
            Object f = stem instanceof Map ? mapGet((Map) stem, method) : ((XmlNodeList) stem).get(method);
            if (f instanceof UDFMethod) {
                return _invokeUDF(f, method, (CFPage) this, args);
            }
            if (f != null) {
                throw new UninvocableEntityException(method);
            }
            // no such key: a method of the map's Java class (put, containsKey, ...)
        }
        if (stem == null) {
            throw new UninitializedValueException();
        }
        return new JavaProxy(stem).invoke(method, args, pageContext);
    }

    /** obj.method(name=value, ...) */
    public Object _invoke(Object stem, String method, Map args) throws Throwable {
        if (stem instanceof NamedInvokable) {
            return ((NamedInvokable) stem).invoke(method, args, pageContext);
        }
        if (stem instanceof Map) {
            Object f = mapGet((Map) stem, method);
            if (f instanceof UDFMethod) {
                return _invokeUDF(f, method, (CFPage) this, args);
            }
            if (f == null) {
                throw new UndefinedElementException(stem, method);
            }
            throw new UninvocableEntityException(method);
        }
        // objects without named arguments take the values in the order written
        Object[] values = args == null ? new Object[0] : args.values().toArray();
        return _invoke(stem, method, values);
    }

    /** name(args...): a function held by a variable. */
    public static Object _invokeUDF(Object stem, String name, CFPage page, Object[] args) throws Throwable {
        return udf(stem, name).invoke(instanceOf(page), name, page, args);
    }

    public static Object _invokeUDF(Object stem, String name, CFPage page, Map args) throws Throwable {
        return udf(stem, name).invoke(instanceOf(page), name, page, args);
    }

    private static UDFMethod udf(Object stem, String name) {
        if (stem instanceof UDFMethod) {
            return (UDFMethod) stem;
        }
        if (stem == null) {
            throw new UndefinedVariableException(name);
        }
        throw new UninvocableEntityException(name);
    }

    /** The component a function of the page runs for (THIS), or null on a plain page. */
    private static Object instanceOf(CfJspPage page) {
        if (page == null || page.pageContext == null || page.pageContext.getVariableScope() == null) {
            return null;
        }
        Object self = page.pageContext.getVariableScope().get("THIS");
        return self instanceof TemplateProxy ? self : null;
    }

    /**
     * GetComponentMetaData(name): the metadata of a component or interface, its parents'
     * included, without running its body.
     */
    public Object GetComponentMetaData(String name) throws Throwable {
        return TemplateProxyFactory.createTemplateProxyForMetaData(name, pageContext).getMetadata();
    }

    // ------------------------------------------------------------------ cfparam

    /** cfparam name="x" with no default: x must be defined. */
    public void checkSimpleParameter(Variable var) {
        checkSimpleParameter(var, null);
    }

    /** cfparam name="x" default="...": x keeps its value, or gets the default. */
    public void checkSimpleParameter(Variable var, Object defaultValue) {
        if (_isDefined(var)) {
            return;
        }
        if (defaultValue == null) {
            throw new MissingParameterException(var.name);
        }
        if (var.inScope) {
            var.set(_arrayAssign(defaultValue));
        } else {
            _set(var.name, defaultValue);
        }
    }

    public void checkSimpleParameter(Variable var, String key, String fullName) {
        checkSimpleParameter(var, key, fullName, null);
    }

    /** cfparam name="x.key": the key must be in the struct x, or gets the default. */
    public void checkSimpleParameter(Variable var, String key, String fullName, Object defaultValue) {
        Object stem = stemOf(var);
        if (stem != null) {
            Object v;
            try {
                v = memberOf(stem, key);
            } catch (NeoException notAStruct) {
                v = null;
            }
            if (v != null) {
                return;
            }
        }
        if (pageContext.findAttribute(fullName) != null) {
            return;
        }
        if (defaultValue == null) {
            throw new MissingParameterException(fullName);
        }
        _structSetAt(var, new Object[] { key }, defaultValue);
    }

    /** cfparam with a name known at run time. Returns the value the variable has afterwards. */
    public static Object _checkParam(String name, Object defaultValue, CFPage page) {
        Object value = page.pageContext.findAttribute(name);
        if (value != null) {
            return value;
        }
        if (defaultValue == null) {
            throw new MissingParameterException(name);
        }
        page.SetVariable(name, defaultValue);
        return defaultValue;
    }

    // ------------------------------------------------------------------ exceptions

    /** A component or interface that could not be found. */
    public static class NoSuchTemplateException extends ApplicationException {
        public String name;

        public NoSuchTemplateException(String name) {
            this.name = name;
        }
    }

    /** A value called as a function that is not one. */
    public static class UninvocableEntityException extends ExpressionException {
        public String name;

        public UninvocableEntityException(String name) {
            this.name = name;
        }
    }

    /** A function declared twice outside a component. */
    public static class DuplicateFunctionDefinitionException extends ApplicationException {
        public String functionName;
        public String templatePath;

        public DuplicateFunctionDefinitionException(String functionName, String templatePath) {
            this.functionName = functionName;
            this.templatePath = templatePath;
        }
    }

    /** Division (or MOD) by zero. */
    public static class DivideByZeroException extends ExpressionException {
        public DivideByZeroException() {
        }
    }

    /** A cfparam without a default for a variable that is not defined. */
    public static class MissingParameterException extends ExpressionException {
        public String name;

        public MissingParameterException(String name) {
            this.name = name;
        }
    }
}

package coldfusion.runtime;

import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the runtime's exceptions. They are unchecked.
 * <p>
 * The message of an exception is looked up through RB in the bundles of its class (then of its
 * enclosing and super classes) under the key "message"; the detail under "detail". The public
 * instance fields of the exception, those of the topmost class first and each class's in
 * declaration order, are the pattern's arguments {0}, {1}, ... Where no bundle holds the key, a
 * message is built from the class name and the fields.
 */
public class NeoException extends RuntimeException {

    /** The locale the message and detail are given in. */
    protected Locale locale = Locale.getDefault();

    private Throwable rootCause;

    // CFML error types, by the class that introduces them.
    private static final Map<String, String> TYPES = new HashMap<String, String>();
    static {
        TYPES.put("coldfusion.runtime.ApplicationException", "Application");
        TYPES.put("coldfusion.runtime.ExpressionException", "Expression");
        TYPES.put("coldfusion.runtime.DatabaseException", "Database");
        TYPES.put("coldfusion.runtime.TemplateException", "Template");
        TYPES.put("coldfusion.runtime.MissingIncludeException", "MissingInclude");
        TYPES.put("coldfusion.runtime.LockException", "Lock");
        TYPES.put("coldfusion.runtime.ObjectException", "Object");
        TYPES.put("coldfusion.runtime.AbortException", "Abort");
        TYPES.put("coldfusion.tagext.lang.SearchEngineException", "SearchEngine");
    }

    private static final ConcurrentHashMap<Class, Field[]> FIELDS = new ConcurrentHashMap<Class, Field[]>();

    public NeoException() {
        super();
    }

    public NeoException(Throwable rootCause) {
        // no message of its own: getMessage looks it up when asked
        super(null, rootCause);
        this.rootCause = rootCause;
    }

    public Throwable getRootCause() {
        return rootCause;
    }

    public void setRootCause(Throwable rootCause) {
        this.rootCause = rootCause;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale != null ? locale : Locale.getDefault();
    }

    public String getMessage() {
        return getString(this, "message", locale);
    }

    public String getLocalizedMessage() {
        return getMessage();
    }

    public String getDetail() {
        return getString(this, "detail", locale);
    }

    /**
     * The CFML type, by the class the exception descends from: Application, Expression,
     * Database, Template, MissingInclude, Lock, Object or SearchEngine; otherwise its class name.
     */
    public String getType() {
        for (Class c = getClass(); c != null && c != NeoException.class; c = c.getSuperclass()) {
            String t = TYPES.get(c.getName());
            if (t != null) {
                return t;
            }
        }
        return getClass().getName();
    }

    /** The frames of the stack trace that lie in CFML templates. */
    public ExceptionInformation getTagContext() {
        return new ExceptionInformation(this);
    }

    public String toString() {
        String m = getLocalizedMessage();
        return m != null ? getClass().getName() + ": " + m : getClass().getName();
    }

    /**
     * The message under key for o: its class's bundles (then those of its enclosing and super
     * classes) in the given locale, formatted with o's public fields. Without an entry, a
     * message ("message..." keys) or detail ("detail..." keys) is built from o itself.
     */
    public static String getString(Object o, String key, Locale locale) {
        Object[] args = fieldValues(o);
        if (o != null) {
            String s = lookup(o.getClass(), key, locale, args);
            if (s != null) {
                return s;
            }
        }
        if (key != null && key.startsWith("detail")) {
            return defaultDetail(o);
        }
        return defaultMessage(o);
    }

    private static String lookup(Class c, String key, Locale locale, Object[] args) {
        if (key == null) {
            return null;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            String s = lookupIn(k, key, locale, args);
            if (s != null) {
                return s;
            }
            for (Class outer = k.getEnclosingClass(); outer != null; outer = outer.getEnclosingClass()) {
                s = lookupIn(outer, key, locale, args);
                if (s != null) {
                    return s;
                }
            }
            if (k == NeoException.class || k == RuntimeException.class) {
                break;
            }
        }
        return null;
    }

    private static String lookupIn(Class k, String key, Locale locale, Object[] args) {
        try {
            return RB.getMessage(k, k.getName(), locale, key, args);
        } catch (MissingResourceException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Values of the public instance fields, topmost class first. A Class stands as its name,
     * null as "".
     */
    static Object[] fieldValues(Object o) {
        if (o == null) {
            return new Object[0];
        }
        Field[] fields = publicFields(o.getClass());
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = displayValue(fieldValue(fields[i], o));
        }
        return values;
    }

    private static Object fieldValue(Field f, Object o) {
        try {
            return f.get(o);
        } catch (Exception e) {
            return null;
        }
    }

    private static Object displayValue(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Class) {
            return ((Class) v).getName();
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof Character) {
            // kept out of MessageFormat's number grouping
            return String.valueOf(v);
        }
        return v;
    }

    static Field[] publicFields(Class c) {
        Field[] fields = FIELDS.get(c);
        if (fields == null) {
            List<Class> chain = new ArrayList<Class>();
            for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                chain.add(0, k);
            }
            List<Field> list = new ArrayList<Field>();
            for (int i = 0; i < chain.size(); i++) {
                Field[] declared;
                try {
                    declared = chain.get(i).getDeclaredFields();
                } catch (SecurityException e) {
                    continue;
                }
                for (int j = 0; j < declared.length; j++) {
                    Field f = declared[j];
                    int m = f.getModifiers();
                    if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !f.isSynthetic()) {
                        try {
                            f.setAccessible(true);
                        } catch (RuntimeException e) {
                            // reading may still work for a public class
                        }
                        int k = list.size() - 1;
                        while (k >= 0 && !list.get(k).getName().equals(f.getName())) {
                            k--;
                        }
                        if (k >= 0) {
                            list.set(k, f); // a field a subclass hides takes its place
                        } else {
                            list.add(f);
                        }
                    }
                }
            }
            fields = list.toArray(new Field[list.size()]);
            FIELDS.put(c, fields);
        }
        return fields;
    }

    /** "InvalidArrayIndexException" gives "Invalid array index". */
    static String describe(Class c) {
        String name = c.getName();
        name = name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
        if (name.endsWith("Exception") && name.length() > "Exception".length()) {
            name = name.substring(0, name.length() - "Exception".length());
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean boundary = i > 0 && Character.isUpperCase(ch)
                    && (Character.isLowerCase(name.charAt(i - 1))
                        || (i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1))));
            if (boundary) {
                sb.append(' ');
            }
            // a run of capitals (an acronym) keeps its case
            boolean acronym = Character.isUpperCase(ch)
                    && ((i + 1 < name.length() && Character.isUpperCase(name.charAt(i + 1)))
                        || (i > 0 && Character.isUpperCase(name.charAt(i - 1))));
            sb.append(i == 0 || acronym ? ch : Character.toLowerCase(ch));
        }
        return sb.toString();
    }

    private static String defaultMessage(Object o) {
        if (o == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(describe(o.getClass()));
        Field[] fields = publicFields(o.getClass());
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? ": " : ", ");
            sb.append(fields[i].getName()).append('=').append(displayValue(fieldValue(fields[i], o)));
        }
        if (fields.length == 0 && o instanceof NeoException) {
            Throwable cause = ((NeoException) o).getRootCause();
            if (cause != null && cause != o) {
                String m = cause.getMessage();
                sb.append(": ").append(m != null ? m : cause.getClass().getName());
            }
        }
        return sb.toString();
    }

    private static String defaultDetail(Object o) {
        if (o instanceof NeoException) {
            Throwable cause = ((NeoException) o).getRootCause();
            if (cause != null && cause != o) {
                String m = cause instanceof NeoException ? ((NeoException) cause).getDetail() : null;
                if (m == null || m.length() == 0) {
                    m = cause.getMessage();
                }
                return m != null ? m : cause.getClass().getName();
            }
        }
        return "";
    }

    /**
     * What a cfcatch sees of a thrown exception: wrappers (RuntimeWrapper, reflection, servlet
     * and JSP exceptions that only carry another) are looked through.
     */
    public static Throwable unwrap(Throwable t) {
        for (int guard = 0; t != null && guard < 100; guard++) {
            Throwable next = null;
            if (t instanceof RuntimeWrapper) {
                next = ((RuntimeWrapper) t).getRootCause();
            } else if (t instanceof InvocationTargetException) {
                next = ((InvocationTargetException) t).getTargetException();
            } else if (isPlainWrapper(t)) {
                next = rootCauseOf(t);
                if (next == null) {
                    next = t.getCause();
                }
            }
            if (next == null || next == t) {
                return t;
            }
            t = next;
        }
        return t;
    }

    // a plain ServletException or JspException, which only carries its root cause
    // (named, not linked, so this class loads without the servlet API)
    private static boolean isPlainWrapper(Throwable t) {
        String n = t.getClass().getName();
        return n.equals("javax.servlet.ServletException") || n.equals("javax.servlet.jsp.JspException");
    }

    private static Throwable rootCauseOf(Throwable t) {
        try {
            Object cause = t.getClass().getMethod("getRootCause").invoke(t);
            return cause instanceof Throwable ? (Throwable) cause : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The position in types of the cfcatch type that takes t, or -1.
     * <p>
     * A custom type (of cfthrow) is matched most specific first: "a.b.c", then "a.b", then "a",
     * wherever those stand in types. Otherwise the first type in order that matches takes it:
     * "any"; the CFML type of the exception; or the name of its class or of a superclass (for a
     * runtime exception, of its root cause too). Names are compared ignoring case.
     */
    public static int findThrowableTarget(Throwable t, String[] types) {
        if (t == null || types == null) {
            return -1;
        }
        if (t instanceof CustomException) {
            String type = ((CustomException) t).getType();
            while (type != null && type.length() > 0) {
                for (int i = 0; i < types.length; i++) {
                    if (type.equalsIgnoreCase(trim(types[i]))) {
                        return i;
                    }
                }
                int dot = type.lastIndexOf('.');
                type = dot > 0 ? type.substring(0, dot) : null;
            }
        }
        for (int i = 0; i < types.length; i++) {
            if (matches(t, trim(types[i]))) {
                return i;
            }
        }
        return -1;
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static boolean matches(Throwable t, String type) {
        if (type == null || type.length() == 0) {
            return false;
        }
        if (type.equalsIgnoreCase("any")) {
            return true;
        }
        if (t instanceof NeoException) {
            NeoException ne = (NeoException) t;
            if (!(t instanceof CustomException) && type.equalsIgnoreCase(ne.getType())) {
                return true;
            }
            for (Class c = t.getClass(); c != null && c != NeoException.class; c = c.getSuperclass()) {
                String ct = TYPES.get(c.getName());
                if (ct != null && type.equalsIgnoreCase(ct)) {
                    return true;
                }
            }
        }
        if (classMatches(t.getClass(), type)) {
            return true;
        }
        if (t instanceof NeoException) {
            Throwable cause = ((NeoException) t).getRootCause();
            if (cause != null && cause != t && !(cause instanceof NeoException)) {
                return classMatches(cause.getClass(), type);
            }
        }
        return false;
    }

    private static boolean classMatches(Class c, String type) {
        for (; c != null; c = c.getSuperclass()) {
            if (c.getName().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}

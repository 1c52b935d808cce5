package coldfusion.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message lookup. The messages of a class live in a properties bundle named after the class
 * (for coldfusion.foo.Bar: coldfusion/foo/Bar.properties, with the usual locale suffixes); a
 * nested class, then the superclasses, are searched through their own bundles in turn. The
 * entry is a java.text.MessageFormat pattern for the arguments. Where no bundle has the key, the
 * result is the key followed by its arguments.
 */
public final class RB {

    private static final ConcurrentHashMap<String, List<ResourceBundle>> cache =
            new ConcurrentHashMap<String, List<ResourceBundle>>();

    // Bundles are properties files only: a bundle name is a class name, and that class is no bundle.
    private static final ResourceBundle.Control PROPERTIES =
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private RB() {
    }

    /**
     * @param context the asking object, or its Class
     * @param key     the message key
     * @param args    the message arguments
     */
    public static String getString(Object context, String key, Object... args) {
        return lookup(context, key, Locale.getDefault(), args);
    }

    private static String lookup(Object context, String key, Locale locale, Object[] args) {
        Class c = contextClass(context);
        if (key != null) {
            List<ResourceBundle> bundles = bundlesFor(c, locale);
            for (int i = 0; i < bundles.size(); i++) {
                ResourceBundle rb = bundles.get(i);
                if (rb.containsKey(key)) {
                    return format(rb.getString(key), args, locale);
                }
            }
        }
        return keyWithArgs(key, args);
    }

    /**
     * Looks the key up in the bundle bundleName, which is taken as relative to the context's
     * package unless it holds a dot.
     *
     * @throws MissingResourceException when there is no such bundle or key
     */
    public static String getMessage(Object context, String bundleName, Locale locale, String key, Object[] args)
            throws MissingResourceException {
        Class c = contextClass(context);
        String name = bundleName;
        if (name.indexOf('.') < 0 && c != null) {
            String pkg = packageOf(c);
            if (pkg.length() > 0) {
                name = pkg + "." + name;
            }
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        ResourceBundle rb = ResourceBundle.getBundle(name, locale, loaderOf(c), PROPERTIES);
        return format(rb.getString(key), args, locale);
    }

    private static Class contextClass(Object context) {
        if (context == null) {
            return null;
        }
        return context instanceof Class ? (Class) context : context.getClass();
    }

    private static List<ResourceBundle> bundlesFor(Class c, Locale locale) {
        if (c == null) {
            return new ArrayList<ResourceBundle>();
        }
        String cacheKey = c.getName() + '@' + System.identityHashCode(c.getClassLoader()) + '@' + locale;
        List<ResourceBundle> bundles = cache.get(cacheKey);
        if (bundles == null) {
            bundles = new ArrayList<ResourceBundle>();
            ClassLoader loader = loaderOf(c);
            for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                addBundle(bundles, k.getName(), locale, loader);
                Class outer = k.getEnclosingClass();
                while (outer != null) {
                    addBundle(bundles, outer.getName(), locale, loader);
                    outer = outer.getEnclosingClass();
                }
            }
            cache.put(cacheKey, bundles);
        }
        return bundles;
    }

    private static void addBundle(List<ResourceBundle> bundles, String name, Locale locale, ClassLoader loader) {
        try {
            ResourceBundle rb = ResourceBundle.getBundle(name, locale, loader, PROPERTIES);
            if (!bundles.contains(rb)) {
                bundles.add(rb);
            }
        } catch (MissingResourceException e) {
            // no bundle for this class
        }
    }

    private static ClassLoader loaderOf(Class c) {
        ClassLoader loader = c == null ? null : c.getClassLoader();
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (loader == null) {
            loader = RB.class.getClassLoader();
        }
        return loader;
    }

    private static String packageOf(Class c) {
        String n = c.getName();
        int dot = n.lastIndexOf('.');
        return dot < 0 ? "" : n.substring(0, dot);
    }

    private static String format(String pattern, Object[] args, Locale locale) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return new MessageFormat(pattern, locale).format(args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    private static String keyWithArgs(String key, Object[] args) {
        StringBuffer sb = new StringBuffer(String.valueOf(key));
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                sb.append(' ').append(args[i]);
            }
        }
        return sb.toString();
    }
}

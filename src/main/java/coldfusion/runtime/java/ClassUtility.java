package coldfusion.runtime.java;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.dotnet.CFDotNetTranslator;
import coldfusion.runtime.dotnet.DotNetProxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The argument rules of Java calls from CFML: how argument types match parameter types (exactly,
 * by Java widening, or by CFML conversion), the conversion of argument values to the chosen
 * parameter types, unwrapping of proxies passed as arguments, and wrapping of results.
 */
public final class ClassUtility
{
    private static final Map WRAPPERS = new HashMap();
    private static final Map PRIMITIVES = new HashMap();

    static
    {
        pair(boolean.class, Boolean.class);
        pair(byte.class, Byte.class);
        pair(short.class, Short.class);
        pair(char.class, Character.class);
        pair(int.class, Integer.class);
        pair(long.class, Long.class);
        pair(float.class, Float.class);
        pair(double.class, Double.class);
    }

    // the bridge's base classes of .NET proxies; null when the bridge is not on the class path
    private static final Class[] DOTNET_BASES = bridgeClasses(new String[] {
            "com.jnbridge.jnbcore.DotNetObjectBase", "com.jnbridge.jnbcore.DotNetSideProxy" });

    private ClassUtility()
    {
    }

    private static void pair(Class p, Class w)
    {
        WRAPPERS.put(p, w);
        PRIMITIVES.put(w, p);
    }

    // ---- matching of types ----

    /** Every argument type is the parameter type itself. */
    public static boolean argumentsMatchExactly(Class[] formal, Class[] actual)
    {
        if (!sameLength(formal, actual))
            return false;
        for (int i = 0; i < actual.length; i++)
        {
            if (actual[i] == null || formal[i] != actual[i])
                return false;
        }
        return true;
    }

    /**
     * Every argument type is the parameter type, or the wrapper of a primitive parameter type
     * (an Integer for an int: what JavaCast gives).
     */
    public static boolean primArgumentsMatchExactly(Class[] formal, Class[] actual)
    {
        if (!sameLength(formal, actual))
            return false;
        for (int i = 0; i < actual.length; i++)
        {
            if (actual[i] == null)
                return false;
            if (formal[i] != actual[i] && !(formal[i].isPrimitive() && WRAPPERS.get(formal[i]) == actual[i]))
                return false;
        }
        return true;
    }

    /**
     * Every argument type can be passed as the parameter type the way Java allows it: identity,
     * subclass, widening of primitives, boxing and unboxing. A null type (a null argument) fits
     * any reference type.
     */
    public static boolean CompatibleClasses_using_Java_widening_rule(Class[] formal, Class[] actual)
    {
        if (!sameLength(formal, actual))
            return false;
        for (int i = 0; i < actual.length; i++)
        {
            if (!widens(formal[i], actual[i]))
                return false;
        }
        return true;
    }

    /**
     * Every argument type can be passed as the parameter type by Java rules or converted to it
     * by CFML rules (strings to numbers, numbers to strings, arrays to Java arrays, ...). Whether
     * the values themselves convert is checked by CheckRunTimeCompatibility.
     */
    public static boolean CompatibleClasses_using_CFML_conversion_rules(Class[] formal, Class[] actual)
    {
        if (!sameLength(formal, actual))
            return false;
        for (int i = 0; i < actual.length; i++)
        {
            if (!widens(formal[i], actual[i]) && !convertible(formal[i], actual[i]))
                return false;
        }
        return true;
    }

    /** Every argument value converts to its parameter type. */
    public static boolean CheckRunTimeCompatibility(Class[] formal, Object[] args)
    {
        int n = args == null ? 0 : args.length;
        if ((formal == null ? 0 : formal.length) != n)
            return false;
        for (int i = 0; i < n; i++)
        {
            try
            {
                convert(args[i], formal[i]);
            }
            catch (RuntimeException e)
            {
                return false;
            }
        }
        return true;
    }

    // ---- values ----

    /**
     * The argument values converted to the parameter types of the chosen method or constructor.
     * A value that does not convert throws an ExpressionException.
     */
    public static Object[] ReInterpret(Object[] args, Class[] types)
    {
        int n = args == null ? 0 : args.length;
        Object[] result = new Object[n];
        for (int i = 0; i < n; i++)
            result[i] = convert(args[i], types[i]);
        return result;
    }

    /** One value converted to a type (a field's, say). */
    public static Object cast(Object value, Class type)
    {
        return convert(value, type);
    }

    /**
     * The arguments of a call on clazz as Java sees them: proxies give their objects (created
     * with the no-argument constructor when not yet created), and for a .NET class the values
     * that have a .NET form (decimals, dates) get it.
     */
    public static Object[] UnWrap(Class clazz, Object[] args)
    {
        if (args == null)
            return new Object[0];
        boolean dotnet = isDotNetClass(clazz);
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            result[i] = unwrap(args[i], dotnet);
        return result;
    }

    public static Object UnWrap(Class clazz, Object value)
    {
        return unwrap(value, isDotNetClass(clazz));
    }

    /**
     * The result of a call as CFML gets it: a .NET object is converted to its CFML form where it
     * has one (tables, lists, boxed values), else wrapped in a DotNetProxy so that its own calls
     * run with its class loader. Java values are returned as they are.
     */
    public static Object wrapCustom(Object result)
    {
        if (result == null || !isDotNetObject(result))
            return result;
        Object converted = CFDotNetTranslator.autoConvertDotnetToCF(result);
        if (converted != null && isDotNetObject(converted))
            return new DotNetProxy(converted);
        return converted;
    }

    // ---- reflection ----

    /**
     * A bridge method that only makes a public method of a non-public superclass callable (as
     * javac adds to StringBuilder for length(), say): its class has no other method of that name
     * and arity, unlike the bridges of generic methods.
     */
    public static boolean isVisibilityBridge(Method bridge)
    {
        if (!bridge.isBridge())
            return false;
        try
        {
            Method[] own = bridge.getDeclaringClass().getDeclaredMethods();
            for (int i = 0; i < own.length; i++)
            {
                if (!own[i].isBridge() && own[i].getName().equals(bridge.getName())
                        && own[i].getParameterTypes().length == bridge.getParameterTypes().length)
                    return false;
            }
            return true;
        }
        catch (SecurityException e)
        {
            return false;
        }
    }

    /**
     * The method itself when its class can be called from here, else the same method as declared
     * by a public superclass or interface (a method of a JDK-internal class such as the key set
     * of a HashMap is called through its public interface). The method itself when there is none.
     */
    public static Method accessibleMethod(Method m)
    {
        if (isAccessible(m.getDeclaringClass()))
            return m;
        Method found = findAccessible(m.getDeclaringClass(), m.getName(), m.getParameterTypes());
        return found != null ? found : m;
    }

    private static Method findAccessible(Class c, String name, Class[] params)
    {
        for (Class k = c; k != null; k = k.getSuperclass())
        {
            if (isAccessible(k))
            {
                try
                {
                    Method x = k.getMethod(name, params);
                    if (isAccessible(x.getDeclaringClass()))
                        return x;
                }
                catch (NoSuchMethodException e)
                {
                    // look further
                }
            }
            Class[] interfaces = k.getInterfaces();
            for (int i = 0; i < interfaces.length; i++)
            {
                Method x = findAccessible(interfaces[i], name, params);
                if (x != null)
                    return x;
            }
        }
        return null;
    }

    // public, and in a package its module exports to everyone
    private static boolean isAccessible(Class c)
    {
        if (!Modifier.isPublic(c.getModifiers()))
            return false;
        for (Class outer = c.getDeclaringClass(); outer != null; outer = outer.getDeclaringClass())
        {
            if (!Modifier.isPublic(outer.getModifiers()))
                return false;
        }
        Module module = c.getModule();
        return !module.isNamed() || module.isExported(c.getPackageName());
    }

    // ---- helpers ----

    private static Object unwrap(Object value, boolean dotnet)
    {
        if (value instanceof JavaProxy)
        {
            JavaProxy proxy = (JavaProxy) value;
            Object o = proxy.getObject();
            if (o == null)
            {
                try
                {
                    o = proxy.invoke("init", new Object[0], null);
                }
                catch (RuntimeException e)
                {
                    throw e;
                }
                catch (Error e)
                {
                    throw e;
                }
                catch (Throwable t)
                {
                    throw new JavaObjectInstantiationException(true, t);
                }
            }
            return o;
        }
        if (dotnet && value != null)
            return CFDotNetTranslator.cfToDotnet(value);
        return value;
    }

    private static Object convert(Object value, Class to)
    {
        if (value == null)
        {
            if (to.isPrimitive())
                throw new Cast.ValueConversionException(null, to.getName());
            return null;
        }
        if (to.isPrimitive() ? WRAPPERS.get(to) == value.getClass() : to.isInstance(value))
            return value;
        if (isDotNetClass(to))
        {
            Object dn = CFDotNetTranslator.convertToSystemObject(to, value);
            if (dn != null && to.isInstance(dn))
                return dn;
        }
        if (Collection.class.isAssignableFrom(to) && isListLike(value))
        {
            if (to.isAssignableFrom(Array.class))
                return Cast._Array(value);
            Collection c = (Collection) newInstance(to, value);
            c.addAll(value instanceof Collection ? (Collection) value : Cast._List(value));
            return c;
        }
        if (Map.class.isAssignableFrom(to) && value instanceof Map)
        {
            if (to.isAssignableFrom(Struct.class))
            {
                Struct s = new Struct();
                s.putAll((Map) value);
                return s;
            }
            Map m = (Map) newInstance(to, value);
            m.putAll((Map) value);
            return m;
        }
        return Cast._cast(value, to);
    }

    private static Object newInstance(Class to, Object value)
    {
        try
        {
            return to.getConstructor(new Class[0]).newInstance(new Object[0]);
        }
        catch (Exception e)
        {
            throw new Cast.ValueConversionException(value, to.getName());
        }
    }

    private static boolean isListLike(Object value)
    {
        return value instanceof Collection
                || (value.getClass().isArray() && !(value instanceof byte[]) && !(value instanceof char[]));
    }

    private static boolean sameLength(Class[] formal, Class[] actual)
    {
        return (formal == null ? 0 : formal.length) == (actual == null ? 0 : actual.length);
    }

    private static boolean widens(Class to, Class from)
    {
        if (from == null)
            return !to.isPrimitive();
        if (to == from)
            return true;
        if (to.isPrimitive())
        {
            Class p = from.isPrimitive() ? from : (Class) PRIMITIVES.get(from);
            return p != null && Cast.assignable(to, p);
        }
        if (from.isPrimitive())
            return to.isAssignableFrom((Class) WRAPPERS.get(from));
        return to.isAssignableFrom(from);
    }

    /** Whether CFML converts a value of type from to type to (by type only). */
    private static boolean convertible(Class to, Class from)
    {
        if (from == null)
            return !to.isPrimitive();
        Class t = to.isPrimitive() ? (Class) WRAPPERS.get(to) : to;
        Class f = from.isPrimitive() ? (Class) WRAPPERS.get(from) : from;
        boolean numeric = isNumeric(t);
        boolean text = t == String.class || t == CharSequence.class;
        boolean date = Date.class.isAssignableFrom(t) || t == Calendar.class;
        // a simple value becomes a boxed .NET value
        if (isDotNetClass(t))
            return true;

        if (CharSequence.class.isAssignableFrom(f))
            return numeric || text || date || t == Boolean.class || t == Character.class || t == char[].class;
        if (Number.class.isAssignableFrom(f))
            return numeric || text || t == Boolean.class || t == Character.class || date;
        if (f == Boolean.class)
            return numeric || text || t == Boolean.class;
        if (f == Character.class)
            return numeric || text || t == Character.class;
        if (Date.class.isAssignableFrom(f))
            return text || date;
        if (Collection.class.isAssignableFrom(f) || (f.isArray() && f != byte[].class && f != char[].class))
            return (t.isArray() && (t != byte[].class || f == Byte[].class)) || Collection.class.isAssignableFrom(t);
        if (Map.class.isAssignableFrom(f))
            return Map.class.isAssignableFrom(t);
        if (f == byte[].class || f == Byte[].class)
            return t == byte[].class;
        return false;
    }

    private static boolean isNumeric(Class t)
    {
        return t == Integer.class || t == Long.class || t == Double.class || t == Float.class
                || t == Short.class || t == Byte.class || t == Number.class || t == BigDecimal.class
                || t == BigInteger.class;
    }

    private static boolean isDotNetClass(Class c)
    {
        if (c == null || DOTNET_BASES == null)
            return false;
        for (int i = 0; i < DOTNET_BASES.length; i++)
        {
            if (DOTNET_BASES[i].isAssignableFrom(c))
                return true;
        }
        return false;
    }

    private static boolean isDotNetObject(Object o)
    {
        return o != null && isDotNetClass(o.getClass());
    }

    private static Class[] bridgeClasses(String[] names)
    {
        try
        {
            Class[] result = new Class[names.length];
            ClassLoader loader = ClassUtility.class.getClassLoader();
            for (int i = 0; i < names.length; i++)
                result[i] = Class.forName(names[i], false, loader);
            return result;
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        catch (LinkageError e)
        {
            return null;
        }
    }
}

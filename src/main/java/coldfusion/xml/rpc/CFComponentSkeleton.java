package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.QueryTable;
import coldfusion.util.FastHashtable;
import coldfusion.util.RuntimeWrapper;
import coldfusion.xml.XmlNodeList;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The base of the skeleton classes SkeletonAssembler builds for components offered as web
 * services. A skeleton is both the service object of its component (each remote function is a
 * method that hands its arguments, through params, to the component) and the bean that carries
 * a component value in a message (each property is a getter and setter over props).
 * <p>
 * The generated methods call the helpers here: __convertIn turns a Java argument into its CFML
 * value, __invoke calls the component, __convertOut takes the CFML result to plain Java and
 * __cast makes it the declared Java type.
 */
public class CFComponentSkeleton
{
    /** The arguments of the call being made, by name. */
    protected FastHashtable params = new FastHashtable();
    /** The property values of the bean, by property name, as CFML values. */
    protected FastHashtable props = new FastHashtable();

    private transient TemplateProxy target;

    /**
     * The component instance the remote functions of this service object run on.
     */
    void __setTarget(TemplateProxy target)
    {
        this.target = target;
    }

    TemplateProxy __getTarget()
    {
        return target;
    }

    /**
     * True in a skeleton whose types can carry a query (struct, array or any), so that the
     * service maps the query bean type.
     */
    protected boolean __needQuery()
    {
        return false;
    }

    /**
     * Calls the remote function with the arguments in params and returns its result.
     */
    protected Object __invoke(String method) throws CFCInvocationException
    {
        if (target == null)
        {
            throw new CFCInvocationException("The web service has no component instance to call " + method + " on.");
        }
        FusionContext ctx = FusionContext.getCurrent();
        Struct args = new Struct();
        Iterator it = params.keySet().iterator();
        while (it.hasNext())
        {
            Object key = it.next();
            Object value = params.get(key);
            // an omitted argument leaves the function's default in force
            if (value != null)
            {
                args.put(key, value);
            }
        }
        boolean remoting = ctx != null && ctx.setIsRemoting(true);
        try
        {
            return target.invoke(method, args, ctx != null ? ctx.pageContext : null);
        }
        catch (CFCInvocationException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            if (t instanceof RuntimeWrapper && ((RuntimeWrapper) t).getRootCause() != null)
            {
                t = ((RuntimeWrapper) t).getRootCause();
            }
            throw new CFCInvocationException(t);
        }
        finally
        {
            if (ctx != null)
            {
                ctx.setIsRemoting(remoting);
            }
        }
    }

    /**
     * The CFML value of an argument as Axis read it.
     */
    protected Object __convertIn(Object value)
    {
        return toCF(value, getClass().getClassLoader());
    }

    /**
     * The CFML result of a function with its values in plain Java form where the form is the
     * same for every declared type: dates, XML.
     */
    protected Object __convertOut(Object value)
    {
        if (value instanceof OleDateTime)
        {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof XmlNodeList)
        {
            return xmlDocument((XmlNodeList) value);
        }
        return value;
    }

    /**
     * The value as the named Java type (see SkeletonClassLoader.convertType): a simple type is
     * cast, a struct becomes a Map, an array a Java array of the element type, a query a
     * QueryBean or an array of its row beans, a component (or a struct of its properties) the
     * skeleton bean of its component.
     */
    protected Object __cast(Object value, String type) throws CFCInvocationException
    {
        try
        {
            return cast(value, type, getClass().getClassLoader());
        }
        catch (CFCInvocationException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw new CFCInvocationException(e);
        }
    }

    // ------------------------------------------------------------------ conversions

    static Object cast(Object value, String type, ClassLoader loader) throws CFCInvocationException
    {
        if (value == null || type == null || type.equals("void"))
        {
            return null;
        }
        if (type.equals("java.lang.Object"))
        {
            return toJava(value);
        }
        if (type.equals("java.lang.String"))
        {
            return value instanceof String ? value : Cast._String(value);
        }
        if (type.equals("java.lang.Double"))
        {
            return value instanceof Double ? value : new Double(Cast._double(value));
        }
        if (type.equals("java.lang.Boolean"))
        {
            return value instanceof Boolean ? value : Boolean.valueOf(Cast._boolean(value));
        }
        if (type.equals("java.util.Date"))
        {
            return new Date(Cast._Date(value).getTime());
        }
        if (type.equals("java.util.Map"))
        {
            return toJava(Cast._Map(value));
        }
        if (type.equals("byte[]"))
        {
            return Cast._Binary(value);
        }
        if (type.equals("org.w3c.dom.Document"))
        {
            return value instanceof Document ? value : xmlDocument(Cast._Xml(value));
        }
        if (type.equals(QueryBean.class.getName()))
        {
            if (value instanceof QueryBean)
            {
                return value;
            }
            if (!(value instanceof QueryTable))
            {
                throw new CFCInvocationException("The value is not a query.");
            }
            return QueryBean.fromQuery((QueryTable) value);
        }
        if (type.endsWith("[]"))
        {
            String elementType = type.substring(0, type.length() - 2);
            Class elementClass = classFor(elementType, loader);
            String[] columns = loader instanceof SkeletonClassLoader
                    ? ((SkeletonClassLoader) loader).getQueryColumns(elementType) : null;
            if (columns != null && value instanceof QueryTable)
            {
                return rowBeans((QueryTable) value, elementClass);
            }
            if (value.getClass().isArray() && elementClass.isAssignableFrom(value.getClass().getComponentType()))
            {
                return value;
            }
            List list = Cast._List(value);
            Object array = java.lang.reflect.Array.newInstance(elementClass, list.size());
            for (int i = 0; i < list.size(); i++)
            {
                java.lang.reflect.Array.set(array, i, cast(list.get(i), elementType, loader));
            }
            return array;
        }
        Class c = classFor(type, loader);
        if (c.isInstance(value))
        {
            return value;
        }
        if (CFComponentSkeleton.class.isAssignableFrom(c))
        {
            return bean(value, c);
        }
        throw new CFCInvocationException("Cannot convert the value to " + type + ".");
    }

    private static Class classFor(String type, ClassLoader loader) throws CFCInvocationException
    {
        String t = type.trim();
        if (t.endsWith("[]"))
        {
            Class element = classFor(t.substring(0, t.length() - 2), loader);
            return java.lang.reflect.Array.newInstance(element, 0).getClass();
        }
        if (t.equals("byte"))
        {
            return byte.class;
        }
        try
        {
            return Class.forName(t, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            throw new CFCInvocationException("The type " + type + " is not known.", e);
        }
    }

    /**
     * The skeleton bean of a component value, or of a struct holding its properties.
     */
    private static Object bean(Object value, Class beanClass) throws CFCInvocationException
    {
        if (!(value instanceof Map))
        {
            throw new CFCInvocationException("Cannot convert the value to " + beanClass.getName() + ".");
        }
        Map source = (Map) value;
        CFComponentSkeleton bean;
        try
        {
            bean = (CFComponentSkeleton) beanClass.newInstance();
        }
        catch (Exception e)
        {
            throw new CFCInvocationException(e);
        }
        String[] names = propertyNames(beanClass);
        for (int i = 0; i < names.length; i++)
        {
            Object v = source.get(names[i]);
            if (v instanceof UDFMethod)
            {
                continue;
            }
            if (v != null)
            {
                bean.props.put(names[i], v);
            }
        }
        return bean;
    }

    static String[] propertyNames(Class beanClass)
    {
        try
        {
            PropertyDescriptor[] pds = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
            String[] names = new String[pds.length];
            for (int i = 0; i < pds.length; i++)
            {
                names[i] = pds[i].getName();
            }
            return names;
        }
        catch (java.beans.IntrospectionException e)
        {
            return new String[0];
        }
    }

    /**
     * An array of row beans of the query, each property set from the column of its name.
     */
    private static Object rowBeans(QueryTable query, Class rowClass) throws CFCInvocationException
    {
        try
        {
            PropertyDescriptor[] pds = Introspector.getBeanInfo(rowClass, Object.class).getPropertyDescriptors();
            int rows = query.getRowCount();
            Object array = java.lang.reflect.Array.newInstance(rowClass, rows);
            for (int r = 0; r < rows; r++)
            {
                Object row = rowClass.newInstance();
                for (int p = 0; p < pds.length; p++)
                {
                    int col = query.findColumn(pds[p].getName());
                    Method setter = pds[p].getWriteMethod();
                    if (col > 0 && setter != null)
                    {
                        setter.invoke(row, new Object[] { toJava(query.getField(r + 1, col)) });
                    }
                }
                java.lang.reflect.Array.set(array, r, row);
            }
            return array;
        }
        catch (Exception e)
        {
            throw new CFCInvocationException(e);
        }
    }

    /**
     * Plain Java of a CFML value, for a slot typed Object: structs and components become
     * HashMaps, arrays Object[], queries QueryBeans, dates Dates, XML a DOM Document.
     */
    static Object toJava(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof QueryTable)
        {
            return QueryBean.fromQuery((QueryTable) value);
        }
        if (value instanceof XmlNodeList)
        {
            return xmlDocument((XmlNodeList) value);
        }
        if (value instanceof TemplateProxy)
        {
            return componentMap((TemplateProxy) value);
        }
        if (value instanceof Map)
        {
            HashMap m = new HashMap();
            Iterator it = ((Map) value).entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                if (!(e.getValue() instanceof UDFMethod))
                {
                    m.put(String.valueOf(e.getKey()), toJava(e.getValue()));
                }
            }
            return m;
        }
        if (value instanceof byte[])
        {
            return value;
        }
        if (value instanceof List || value instanceof Object[])
        {
            Object[] a = value instanceof List ? ((List) value).toArray() : (Object[]) value;
            Object[] out = new Object[a.length];
            for (int i = 0; i < a.length; i++)
            {
                out[i] = toJava(a[i]);
            }
            return out;
        }
        if (value instanceof OleDateTime)
        {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /**
     * The properties of a component (its declared properties, else the data of its THIS scope).
     */
    private static Map componentMap(TemplateProxy proxy)
    {
        HashMap m = new HashMap();
        Object[] properties = null;
        try
        {
            properties = (Object[]) ((AttributeCollection) proxy.getMetadata()).get("properties");
        }
        catch (RuntimeException e)
        {
            properties = null;
        }
        if (properties != null)
        {
            for (int i = 0; i < properties.length; i++)
            {
                String name = (String) ((Map) properties[i]).get("name");
                Object v = proxy.get(name);
                if (name != null && v != null && !(v instanceof UDFMethod))
                {
                    m.put(name, toJava(v));
                }
            }
            return m;
        }
        Iterator it = proxy.keySet().iterator();
        while (it.hasNext())
        {
            Object key = it.next();
            Object v = proxy.get(key);
            if (v != null && !(v instanceof UDFMethod))
            {
                m.put(String.valueOf(key), toJava(v));
            }
        }
        return m;
    }

    static Document xmlDocument(XmlNodeList xml)
    {
        Node n = xml.getFirstNode();
        if (n == null)
        {
            return null;
        }
        return n instanceof Document ? (Document) n : n.getOwnerDocument();
    }

    /**
     * The CFML value of a Java value: beans of components become components, QueryBeans and row
     * bean arrays queries, Maps structs, arrays and collections arrays, dates CFML dates, DOM
     * nodes XML objects.
     */
    static Object toCF(Object value, ClassLoader loader)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof CFComponentSkeleton)
        {
            return component((CFComponentSkeleton) value, loader);
        }
        if (value instanceof QueryBean)
        {
            return ((QueryBean) value).toQuery();
        }
        if (value instanceof byte[])
        {
            return value;
        }
        if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive())
        {
            Class element = value.getClass().getComponentType();
            String[] columns = loader instanceof SkeletonClassLoader
                    ? ((SkeletonClassLoader) loader).getQueryColumns(element.getName()) : null;
            if (columns != null)
            {
                return rowsToQuery((Object[]) value, element, columns);
            }
            Object[] a = (Object[]) value;
            Array out = new Array();
            for (int i = 0; i < a.length; i++)
            {
                out.add(toCF(a[i], loader));
            }
            return out;
        }
        if (value.getClass().isArray())
        {
            return Cast._Array(value);
        }
        if (value instanceof Map)
        {
            Struct s = new Struct();
            Iterator it = ((Map) value).entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null)
                {
                    s.put(String.valueOf(e.getKey()), toCF(e.getValue(), loader));
                }
            }
            return s;
        }
        if (value instanceof Collection)
        {
            return toCF(((Collection) value).toArray(), loader);
        }
        if (value instanceof Calendar)
        {
            return new OleDateTime(((Calendar) value).getTime());
        }
        if (value instanceof Date && !(value instanceof OleDateTime))
        {
            return new OleDateTime((Date) value);
        }
        if (value instanceof Node)
        {
            return new XmlNodeList((Node) value, false);
        }
        return value;
    }

    private static Object component(CFComponentSkeleton bean, ClassLoader loader)
    {
        String name = loader instanceof SkeletonClassLoader
                ? ((SkeletonClassLoader) loader).getComponentName(bean.getClass().getName()) : null;
        FusionContext ctx = FusionContext.getCurrent();
        NeoPageContext pc = ctx == null ? null : ctx.pageContext;
        if (name == null || pc == null)
        {
            return toCF(new HashMap(bean.props), loader);
        }
        TemplateProxy proxy;
        try
        {
            proxy = TemplateProxyFactory.resolveName(name, pc);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new RuntimeWrapper(t);
        }
        Iterator it = bean.props.keySet().iterator();
        while (it.hasNext())
        {
            Object key = it.next();
            Object v = bean.props.get(key);
            if (v != null)
            {
                proxy.bind(String.valueOf(key), toCF(v, loader));
            }
        }
        return proxy;
    }

    private static QueryTable rowsToQuery(Object[] rows, Class rowClass, String[] columns)
    {
        QueryTable q = new QueryTable(rows.length, columns);
        try
        {
            PropertyDescriptor[] pds = Introspector.getBeanInfo(rowClass, Object.class).getPropertyDescriptors();
            for (int p = 0; p < pds.length; p++)
            {
                int col = q.findColumn(pds[p].getName());
                Method getter = pds[p].getReadMethod();
                if (col <= 0 || getter == null)
                {
                    continue;
                }
                for (int r = 0; r < rows.length; r++)
                {
                    if (rows[r] != null)
                    {
                        q.setField(r + 1, col, getter.invoke(rows[r], new Object[0]));
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeWrapper(e);
        }
        return q;
    }
}

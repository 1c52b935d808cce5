package coldfusion.server;

import coldfusion.util.FastHashtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A settings map of a service. String keys match without regard to case (it is a FastHashtable).
 * After init, the values of the keys its service describes are converted to the declared types
 * by the declared formatters. Every change is reported to the ConfigMapListener, which for a
 * service stores its settings; a store failure then surfaces from the change as a
 * ServiceRuntimeException.
 */
public class ConfigMap extends FastHashtable
{
    private static final Map formatterCache = new ConcurrentHashMap();
    private static final Map typeCache = new ConcurrentHashMap();

    private transient ConfigMapListener listener;
    private transient boolean changed;
    private transient String name;

    // per key (lower case) when the description names keys, else one for every value
    private transient Map keyTypes;
    private transient Map keyFormatters;
    private transient Class valueType;
    private transient ValueFormatter valueFormatter;

    // above zero while changes must not be reported (bulk updates, FastHashtable's inner clear)
    private transient int quiet;

    public ConfigMap()
    {
        super();
    }

    public ConfigMap(Service service, String name)
    {
        super();
        init(service, name);
    }

    /**
     * Reads the description "name" from the service's resource bundle and converts the values
     * already held; a value that does not convert is left as it is.
     */
    public synchronized void init(Service service, String name)
    {
        this.name = name;
        keyTypes = null;
        keyFormatters = null;
        valueType = null;
        valueFormatter = null;

        Map rb = service == null ? null : service.getResourceBundle();
        if (rb == null || name == null)
            return;
        List keys = split(rb.get(name + ".keys"));
        List types = split(rb.get(name + ".types"));
        List formats = split(rb.get(name + ".formats"));

        if (keys.isEmpty())
        {
            if (types.size() == 1)
                valueType = typeFor((String) types.get(0));
            if (formats.size() == 1)
                valueFormatter = formatterFor((String) formats.get(0));
        }
        else
        {
            keyTypes = new HashMap();
            keyFormatters = new HashMap();
            for (int i = 0; i < keys.size(); i++)
            {
                String key = ((String) keys.get(i)).toLowerCase();
                Class type = i < types.size() ? typeFor((String) types.get(i)) : null;
                ValueFormatter f = i < formats.size() ? formatterFor((String) formats.get(i)) : null;
                if (type != null)
                    keyTypes.put(key, type);
                if (f != null)
                    keyFormatters.put(key, f);
            }
        }

        Object[] held = keySet().toArray();
        quiet++;
        try
        {
            for (int i = 0; i < held.length; i++)
            {
                Object value = get(held[i]);
                Object converted = convert(held[i], value, false);
                if (converted != value)
                    super.put(held[i], converted);
            }
        }
        finally
        {
            quiet--;
        }
    }

    /**
     * The description name given to init, or null.
     */
    public String getName()
    {
        return name;
    }

    public synchronized void setConfigMapListener(ConfigMapListener listener)
    {
        this.listener = listener;
    }

    public synchronized ConfigMapListener getConfigMapListener()
    {
        return listener;
    }

    /**
     * Marks the map changed and reports it to the listener.
     */
    public void setChanged()
    {
        ConfigMapListener l;
        synchronized (this)
        {
            changed = true;
            l = quiet == 0 ? listener : null;
        }
        if (l != null)
            l.mapModified();
    }

    /**
     * Clears the changed mark, for instance once the settings were stored or after start-up
     * writes that are not configuration changes.
     */
    public synchronized void setUnchanged()
    {
        changed = false;
    }

    public synchronized boolean isChanged()
    {
        return changed;
    }

    public Object put(Object key, Object value)
    {
        Object converted = convert(key, value, true);
        Object old;
        ConfigMapListener l;
        synchronized (this)
        {
            old = super.put(key, converted);
            changed = true;
            l = quiet == 0 ? listener : null;
        }
        if (l != null)
            l.mapModified(this, key, converted);
        return old;
    }

    public Object remove(Object key)
    {
        Object old;
        ConfigMapListener l = null;
        synchronized (this)
        {
            int before = size();
            quiet++;
            try
            {
                old = super.remove(key);
            }
            finally
            {
                quiet--;
            }
            if (size() != before)
            {
                changed = true;
                l = quiet == 0 ? listener : null;
            }
        }
        if (l != null)
            l.mapModified(this, key);
        return old;
    }

    public void clear()
    {
        ConfigMapListener l;
        synchronized (this)
        {
            super.clear();
            changed = true;
            l = quiet == 0 ? listener : null;
        }
        if (l != null)
            l.mapModified();
    }

    /**
     * Puts every entry, then reports one change.
     */
    public void putAll(Map t)
    {
        ConfigMapListener l;
        synchronized (this)
        {
            quiet++;
            try
            {
                Iterator it = t.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry e = (Map.Entry) it.next();
                    if (e.getKey() != null)
                        put(e.getKey(), e.getValue());
                }
            }
            finally
            {
                quiet--;
            }
            changed = true;
            l = quiet == 0 ? listener : null;
        }
        if (l != null)
            l.mapModified();
    }

    /**
     * Replaces a value without conversion or report; used while a service sets up its maps.
     */
    synchronized void putQuietly(Object key, Object value)
    {
        quiet++;
        try
        {
            super.put(key, value);
        }
        finally
        {
            quiet--;
        }
    }

    /**
     * A copy with the same entries and description, but no listener and not marked changed.
     */
    public synchronized Object clone()
    {
        ConfigMap copy = (ConfigMap) super.clone();
        copy.listener = null;
        copy.changed = false;
        copy.quiet = 0;
        return copy;
    }

    /**
     * The same map when it is a ConfigMap, else a new ConfigMap holding the entries of the Map
     * given; null stays null.
     */
    public static ConfigMap toConfigMap(Object o)
    {
        if (o == null)
            return null;
        if (o instanceof ConfigMap)
            return (ConfigMap) o;
        if (!(o instanceof Map))
            throw new IllegalArgumentException("A " + o.getClass().getName() + " cannot be used as a settings map.");
        ConfigMap map = new ConfigMap();
        Iterator it = ((Map) o).entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getKey() != null)
                map.putQuietly(e.getKey(), e.getValue());
        }
        return map;
    }

    private Object convert(Object key, Object value, boolean strict)
    {
        if (value == null)
            return null;
        Class type;
        ValueFormatter formatter;
        synchronized (this)
        {
            if (keyTypes != null)
            {
                if (!(key instanceof String))
                    return value;
                String k = ((String) key).toLowerCase();
                type = (Class) keyTypes.get(k);
                formatter = (ValueFormatter) keyFormatters.get(k);
            }
            else
            {
                type = valueType;
                formatter = valueFormatter;
            }
        }
        if (type == null && formatter == null)
            return value;
        if (type != null && type.isInstance(value))
            return value;
        if (formatter != null)
        {
            try
            {
                Object converted = formatter.parse(value);
                if (type == null || converted == null || type.isInstance(converted))
                    return converted;
            }
            catch (RuntimeException e)
            {
                if (strict)
                    throw new IllegalArgumentException("Invalid value \"" + value + "\" for the setting " + key
                            + (name == null ? "" : " of " + name) + ": " + e.getMessage());
                return value;
            }
        }
        if (strict)
            throw new IllegalArgumentException("The setting " + key + (name == null ? "" : " of " + name)
                    + " must be a " + type.getName() + ", not a " + value.getClass().getName() + ".");
        return value;
    }

    private static List split(Object list)
    {
        List result = new ArrayList();
        if (list == null)
            return result;
        StringTokenizer st = new StringTokenizer(list.toString(), ",");
        while (st.hasMoreTokens())
        {
            String s = st.nextToken().trim();
            if (s.length() > 0)
                result.add(s);
        }
        return result;
    }

    private static Class typeFor(String className)
    {
        Class c = (Class) typeCache.get(className);
        if (c == null)
        {
            try
            {
                c = Class.forName(className, false, ConfigMap.class.getClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }
            typeCache.put(className, c);
        }
        return c;
    }

    private static ValueFormatter formatterFor(String className)
    {
        ValueFormatter f = (ValueFormatter) formatterCache.get(className);
        if (f == null)
        {
            try
            {
                Object o = Class.forName(className, true, ConfigMap.class.getClassLoader()).getDeclaredConstructor().newInstance();
                if (!(o instanceof ValueFormatter))
                    return null;
                f = (ValueFormatter) o;
            }
            catch (Exception e)
            {
                return null;
            }
            formatterCache.put(className, f);
        }
        return f;
    }
}

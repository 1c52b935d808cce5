package coldfusion.server;

import java.util.Map;

/**
 * Formatter of nested settings maps: any Map becomes a ConfigMap with the same entries.
 */
public class MapFormatter implements ValueFormatter
{
    public Object parse(Object value)
    {
        if (value == null || value instanceof ConfigMap)
            return value;
        if (value instanceof Map)
            return ConfigMap.toConfigMap(value);
        throw new IllegalArgumentException("A " + value.getClass().getName() + " is not a map.");
    }
}

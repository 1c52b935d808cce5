/*
 * Maps a value to one of the type names above by testing it against a fixed order of Java types
 * and runtime class names, returning the first that fits and JAVA OBJECT when none does.
 */
package coldfusion.monitor.util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Names the kind of a CFML value for the monitor's variable reports.
 */
public final class AttributeTypes
{
    public static final String SIMPLE = "SIMPLE";
    public static final String STRUCT = "STRUCT";
    public static final String ARRAY = "ARRAY";
    public static final String QUERY = "QUERY";
    public static final String COMPONENT = "COMPONENT";
    public static final String UDF = "UDF";
    public static final String XML = "XML";
    public static final String BINARY = "BINARY";
    public static final String JAVA_OBJECT = "JAVA OBJECT";
    public static final String NULL = "NULL";

    private AttributeTypes()
    {
    }

    public static String getAttributeType(Object value)
    {
        if (value == null)
        {
            return NULL;
        }
        // Strings, numbers, booleans, dates and single characters all report as SIMPLE.
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof Character)
        {
            return SIMPLE;
        }
        // Tested before the general array check, so a byte array reports BINARY rather than ARRAY.
        if (value instanceof byte[])
        {
            return BINARY;
        }
        // Checked by name so that this class needs none of the runtime classes.
        if (extendsClass(value, "coldfusion.sql.imq.imqTable"))
        {
            return QUERY;
        }
        if (extendsClass(value, "coldfusion.runtime.TemplateProxy"))
        {
            return COMPONENT;
        }
        if (extendsClass(value, "coldfusion.runtime.UDFMethod"))
        {
            return UDF;
        }
        // The class-name and Node checks come before Map and Collection, so a value of those kinds
        // that also implements Map or Collection keeps its more specific name.
        if (value instanceof org.w3c.dom.Node)
        {
            return XML;
        }
        if (value instanceof Map)
        {
            return STRUCT;
        }
        // Covers Java collections and plain arrays of any element type except byte.
        if (value instanceof Collection || value.getClass().isArray())
        {
            return ARRAY;
        }
        return JAVA_OBJECT;
    }

    private static boolean extendsClass(Object value, String className)
    {
        // Walks the superclass chain only and compares exact class names, so interfaces never
        // count.
        for (Class c = value.getClass(); c != null; c = c.getSuperclass())
        {
            if (c.getName().equals(className))
            {
                return true;
            }
        }
        return false;
    }
}

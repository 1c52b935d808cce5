/*
 * Estimates the heap bytes held by a value by walking it recursively: strings, boxed primitives,
 * dates and string builders get fixed or length-based sizes, while tracked containers, maps,
 * collections and arrays add an overhead plus the size of each element. calculateMemory starts
 * each walk with an identity map of visited objects, so a shared object is charged in full only at
 * its first visit and a cycle stops there. A container whose tracker proxy is active is charged
 * from that tracker's estimate instead of being walked. A RuntimeException while iterating ends
 * that container's walk with the partial total.
 */
package coldfusion.monitor.memory;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Rough estimates, in bytes, of the heap held by a value and everything it contains. The figures
 * follow a 64-bit JVM with compressed references: a 16-byte object header, 4-byte references and
 * 8-byte alignment.
 */
public final class MemoryCalculator
{
    /**
     * Charged for the container object itself when a tracked container is added to another.
     */
    public static final long CONTAINER_OVERHEAD = 48;

    private static final long OBJECT_HEADER = 16;
    private static final long REFERENCE = 4;
    /**
     * Charged per map entry on top of the sizes of its key and value.
     */
    private static final long MAP_ENTRY = 32;
    /**
     * Fixed part of a String or string builder; each char adds 2 bytes before alignment.
     */
    private static final long STRING_OVERHEAD = 40;

    /**
     * Contents deeper than this are not followed.
     */
    private static final int MAX_DEPTH = 64;

    private MemoryCalculator()
    {
    }

    public static long calculateMemory(Object value)
    {
        if (value == null)
        {
            return 0;
        }
        return calculate(value, new IdentityHashMap(), 0);
    }

    private static long calculate(Object value, Map visited, int depth)
    {
        if (value == null)
        {
            return 0;
        }
        if (value instanceof String)
        {
            // For "hello": 40 + 2 * 5 = 50, aligned up to 56.
            return align(STRING_OVERHEAD + 2L * ((String) value).length());
        }
        if (value instanceof Boolean || value instanceof Character || value instanceof Byte
                || value instanceof Short || value instanceof Integer || value instanceof Float)
        {
            return OBJECT_HEADER;
        }
        if (value instanceof Number)
        {
            // Long, Double, BigDecimal and the like
            return value instanceof Long || value instanceof Double ? 24 : 40;
        }
        if (value instanceof Date)
        {
            return 24;
        }
        if (value instanceof StringBuffer || value instanceof StringBuilder)
        {
            return align(STRING_OVERHEAD + 2L * ((CharSequence) value).length());
        }
        // Leaf values above are sized before this check, so they are charged again at every
        // occurrence; only containers, arrays and other objects are deduplicated. Going past
        // MAX_DEPTH or meeting a visited object costs a single reference.
        if (depth > MAX_DEPTH || visited.put(value, Boolean.TRUE) != null)
        {
            // Already counted, or a container that holds itself.
            return REFERENCE;
        }
        if (value instanceof MemoryTrackable)
        {
            MemoryTrackerProxy proxy = ((MemoryTrackable) value).getMemoryTrackerProxy();
            if (proxy != null && !proxy.isDisabled())
            {
                // The active tracker already holds the estimate of the contents, so they are not
                // walked again.
                return CONTAINER_OVERHEAD + proxy.getBuiltInMemoryTracker().getEstimatedMemory();
            }
            long size = CONTAINER_OVERHEAD;
            try
            {
                Iterator values = ((MemoryTrackable) value).valuesIterator();
                while (values != null && values.hasNext())
                {
                    size += REFERENCE + calculate(values.next(), visited, depth + 1);
                }
            }
            catch (RuntimeException concurrentChange)
            {
                // Count what was read.
            }
            return size;
        }
        if (value instanceof Map)
        {
            long size = CONTAINER_OVERHEAD;
            try
            {
                Iterator entries = ((Map) value).entrySet().iterator();
                while (entries.hasNext())
                {
                    Map.Entry entry = (Map.Entry) entries.next();
                    size += MAP_ENTRY + calculate(entry.getKey(), visited, depth + 1)
                            + calculate(entry.getValue(), visited, depth + 1);
                }
            }
            catch (RuntimeException concurrentChange)
            {
                // Count what was read.
            }
            return size;
        }
        if (value instanceof Collection)
        {
            long size = CONTAINER_OVERHEAD;
            try
            {
                for (Iterator it = ((Collection) value).iterator(); it.hasNext();)
                {
                    size += REFERENCE + calculate(it.next(), visited, depth + 1);
                }
            }
            catch (RuntimeException concurrentChange)
            {
                // Count what was read.
            }
            return size;
        }
        Class type = value.getClass();
        if (type.isArray())
        {
            int length = Array.getLength(value);
            Class component = type.getComponentType();
            if (component.isPrimitive())
            {
                // For int[10]: 16 + 10 * 4 = 56, already a multiple of 8.
                return align(OBJECT_HEADER + (long) length * primitiveSize(component));
            }
            // For an Object[3]: 16 + 3 * 4 = 28, aligned to 32, then each element's own size is
            // added.
            long size = align(OBJECT_HEADER + REFERENCE * (long) length);
            // Every array with a reference component type is an Object[], so this cast holds.
            Object[] items = (Object[]) value;
            for (int i = 0; i < items.length; i++)
            {
                size += calculate(items[i], visited, depth + 1);
            }
            return size;
        }
        // Any other object: its header and a few fields.
        return 32;
    }

    private static long primitiveSize(Class type)
    {
        if (type == byte.class || type == boolean.class)
        {
            return 1;
        }
        if (type == char.class || type == short.class)
        {
            return 2;
        }
        if (type == long.class || type == double.class)
        {
            return 8;
        }
        // int and float fall through to 4 bytes.
        return 4;
    }

    private static long align(long size)
    {
        // Rounds up to a multiple of 8: 50 becomes 56, while 48 stays 48.
        return (size + 7) & ~7L;
    }
}

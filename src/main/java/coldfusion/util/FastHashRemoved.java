package coldfusion.util;

import java.io.Serializable;

/**
 * Marker stored in the key slot of a removed entry of the open-addressing maps
 * (FastHashtable, CaseInsensitiveMap). Lookups probe past it; iterators skip it.
 * All markers are equal, so a marker read back from a serialized table still counts.
 */
public final class FastHashRemoved implements Serializable
{
    static final FastHashRemoved INSTANCE = new FastHashRemoved();

    public FastHashRemoved()
    {
    }

    public boolean equals(Object o)
    {
        return o instanceof FastHashRemoved;
    }

    public int hashCode()
    {
        return 0x5EED;
    }

    public String toString()
    {
        return "[removed]";
    }

    private Object readResolve()
    {
        return INSTANCE;
    }
}

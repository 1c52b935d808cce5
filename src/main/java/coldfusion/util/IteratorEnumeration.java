/*
 * Adapts an Iterator to the older Enumeration interface by passing each call straight through,
 * keeping no state beyond the wrapped iterator.
 */
package coldfusion.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator.
 */
public class IteratorEnumeration implements Enumeration
{
    private final Iterator iterator;

    public IteratorEnumeration(Iterator iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public Object nextElement()
    {
        // Past the end, this throws whatever the iterator's next throws.
        return iterator.next();
    }
}

/*
 * Keeps named values in a hashtable for lookup, while a parallel list records each name once in
 * the order it was first bound, so getNames enumerates names in insertion order. bind and unbind
 * update both structures, and cloning is refused.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

class OrderedMap extends AbstractScope {

    /**
     * Each bound name appears here once, so rebinding an existing name keeps its original
     * position.
     */
    private java.util.ArrayList _elementKey = new java.util.ArrayList();
    private Hashtable _elementData = new Hashtable();

    public OrderedMap() { }
    /**
     * Hashtable rejects a null name or value with NullPointerException before the order list
     * changes; a linear scan means each bind costs time proportional to the number of names.
     */
    protected void bind (String name, Object value)  {
	_elementData.put (name, value);
	boolean existingName = false;
	for (int i=0; i<_elementKey.size(); i++) {
	    if (_elementKey.get(i).equals(name)) {
		existingName = true;
		break;
	    }
	}
	if (!existingName) _elementKey.add(name);
    }
    protected void unbind (String name) {
	_elementData.remove (name);
	for (int i=0; i<_elementKey.size(); i++) {
	    if (_elementKey.get(i).equals(name)) {
		_elementKey.remove(i);
	    }
	}
    }
    protected Object resolve (String name) {
	return _elementData.get (name);
    }

    public Enumeration getNames () {
	// The names are copied into an array, so binds or unbinds made later do not affect an
	// enumeration already handed out.
	return new OrderedMapKeyEnumerator(_elementKey.toArray());
    }

    public Object clone() throws CloneNotSupportedException {
	throw new CloneNotSupportedException();
    }

    static class OrderedMapKeyEnumerator implements Enumeration, Iterator {
	protected int enumPos;
	protected Object [] keys;

	OrderedMapKeyEnumerator (Object[] keys) {
	    this.keys = keys; enumPos = 0;
	}
	public boolean hasMoreElements() { return enumPos < keys.length; }
	public Object nextElement() {
	    if (hasMoreElements()) return keys[enumPos++];
	    // The exception message is the exhausted position, which equals the number of keys.
	    throw new NoSuchElementException(Integer.toString(enumPos));
	}
	public Object next() { return nextElement(); }
	public boolean hasNext() { return hasMoreElements(); }
	public void remove() { throw new UnsupportedOperationException(); }
    }
}

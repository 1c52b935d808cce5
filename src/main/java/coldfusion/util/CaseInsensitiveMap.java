/*
 * Stores key-value pairs in two parallel arrays with open addressing, matching String keys
 * regardless of case and other keys by their own equals. find and findStringKey return the slot
 * holding a matching key or the first empty slot on its probe path, and get, put, remove and
 * containsKey all go through them. remove leaves a REMOVED marker so later probe paths stay
 * intact, and put calls rehash once live entries plus markers pass three quarters of the capacity.
 * The key and value views read the arrays directly, and an optional mtProxy is told of each put,
 * remove and clear.
 */
package coldfusion.util;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.CloneableMap;
import coldfusion.runtime.ObjectDuplicator;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Case-insensitive map backed by open-addressing key and value arrays.
 */
public class CaseInsensitiveMap implements CloneableMap, Serializable
{
	/**
	 * The two arrays are parallel: values[i] belongs to keys[i], and a key slot is null when
	 * unused or REMOVED after a removal.
	 */
	protected Object[] keys;
	protected Object[] values;

	// lower-case table for the code points below 256
    static class HashcodeCache
    {
    	private static byte[] codes;

    	static 
    	{
    		codes = new byte[256];

    		for(char i = 0; i < 256; i++) 
    		{
	    	   codes[i] = (byte) Character.toLowerCase(i);
    		}
    	}

    	static int noCaseHashCode(String keyString) 
    	{
    		final int length = keyString.length();
			
    		// An empty string hashes to 0, the same result the loop would give.
    		if (length == 0) 
    			return 0;
	
	
    		int h = 0;
    		int i = 0;
	
    		while(i < length) 
    		{
    			// Polynomial hash with multiplier 31 over each code point folded as equalsIgnoreCase
    			// folds it (upper, then lower case), so "Ab" and "aB" hash alike: "Ab" gives
    			// 97*31 + 98 = 3105. Folded code points below 256 take their table entry.
    			int cp = keyString.codePointAt(i);
    			int c = Character.toLowerCase(Character.toUpperCase(cp));
    			h = (h << 5) - h + (c < 256 ? codes[c] : c);
    			// A supplementary character spans two chars, so the index advances by
    			// Character.charCount to hash each code point once.
    			i += Character.charCount(cp);
    		}
			
    		return h;			
    	}
    }    

	/**
	 * Returns the index of the slot holding the specified key, or of the
	 * empty slot where it would be stored.
	 */
	protected int find(Object key)
	{
		// String keys take a separate probe whose hash and comparison ignore case; other keys use
		// their own hashCode and equals.
		if(key instanceof String)
			return findStringKey(key.toString());
		
		Object k;
		int h = key.hashCode();
		// Masking the sign bit keeps the remainder non-negative for negative hash codes; capacity
		// must be at least 1, since with no slots the modulo throws ArithmeticException.
		int i = (h & 0x7FFFFFFF) % keys.length, n = 0;
		int max = keys.length;
		while(n++ < max)
		{
			k = keys[i];
			// A null slot ends the search because a key is only ever stored in the first empty
			// slot of its path; REMOVED slots are stepped over so keys stored before a removal
			// stay reachable.
			if(k == null || (!REMOVED.equals(k) && k.equals(key)))
				return i;

			// The next slot mixes the previous index, the probe count and the running hash, so
			// colliding keys spread out instead of clustering.
			h = (i<<1) ^ n ^ h;
			i = (h & 0x7FFFFFFF) % keys.length;
		}
		//then scan
		while(n-- > 0)
		{				   
			// This scan walks length+1 consecutive slots and so reaches every slot; the exception
			// can only come from a table with no empty slot and no match.
			k = keys[i];
			if(k == null || (!REMOVED.equals(k) && k.equals(key)))
				return i;
			i = (i + 1) % keys.length;
		}
		throw new IllegalStateException();
	}

	protected int findStringKey(String key)
	{
		Object k;
		int h = HashcodeCache.noCaseHashCode(key);
		// Example: "Ab" hashes to 3105, so with 11 slots probing starts at 3105 % 11 = 3; if that
		// slot holds another key, h becomes 6 ^ 1 ^ 3105 = 3110 and the next slot is 3110 % 11 =
		// 8.
		int i = (h & 0x7FFFFFFF) % keys.length, n = 0;
		int max = keys.length;
		while(n++ < max)
		{
			k = keys[i];
			// The identity check skips equalsIgnoreCase when the same String instance is stored;
			// non-String keys met on the path are compared through toString.
			if(k == null || (!REMOVED.equals(k) && ( k == key || key.equalsIgnoreCase(k.toString() ) ) ) )
				return i;

			h = (i<<1) ^ n ^ h;
			i = (h & 0x7FFFFFFF) % keys.length;
		}
		//then scan
		while(n-- > 0)
		{				   
			k = keys[i];
			if(k == null || (!REMOVED.equals(k) && ( k == key || key.equalsIgnoreCase(k.toString() ) ) ) )
				return i;
			i = (i + 1) % keys.length;
		}
		throw new IllegalStateException();
	}

	protected final static Object REMOVED = new FastHashRemoved();
	private KeySet keySet;
	private ValueSet valueSet;

	public CaseInsensitiveMap()
	{
		// With 11 slots the threshold (12 * 11) >> 4 is 8, so the ninth entry stored triggers
		// rehash.
		this(11);
	}
	public CaseInsensitiveMap(int capacity)
	{
		values = new Object[capacity];
		keys = new Object[capacity];

		size = 0;
		removed = 0;
	}
	/**
	 * Returns the value stored for the key, or null if there is none.
	 */
	public Object get(Object key)
	{
		// An empty map answers without probing.
		if(size == 0)
			return null;

		int i = find(key);
		// find never returns a REMOVED slot, so a non-null key here is a match.
		if(keys[i] != null)
			return values[i];
		return null;               
	}

	protected void rehash()
	{
		// Rehashing drops the REMOVED markers: below the 3/4 threshold the capacity stays,
		// otherwise it grows to 2n+1, e.g. 11 slots holding 9 live entries become 23.
		Object[] oldKeys = keys;
		Object[] oldValues = values;

		//fill factor is 0.75
		//only really resize if the real size has gotten close to this
		if(size < ((loadFactor*values.length)>>4) )
		{
			keys = new Object[keys.length];
			values = new Object[keys.length];
		}
		else
		{
			keys = new Object[oldKeys.length*2+1];
			values = new Object[oldKeys.length*2+1];
		}
		removed = 0; //because we're refilling it

		for(int i = 0; i < oldKeys.length; i++)
		{
			if(oldKeys[i] != null && !oldKeys[i].equals(REMOVED) )
			{
				// find must run after keys is replaced, because it probes the new array's length
				// and contents.
				int newindex = find(oldKeys[i]);
				keys[newindex] = oldKeys[i];
				values[newindex] = oldValues[i];
			}
		}
	}

	/**
	 * Stores the value for the key and returns the previous value.
	 * NULL keys are not allowed; NULL values are permitted.
	 */
	public Object put(Object key,Object value)
	{
		// A key differing only in case reaches the stored slot, so put("Name",1) then
		// put("NAME",2) keeps the key "Name", stores 2 and returns 1; for a new key old is null
		// because unused slots hold null values.
		int i = find(key);
		Object old = values[i];
		boolean keyExists = false;
		if(keys[i] == null)
		{
			keys[i] = key;
			values[i] = value;
			//keep the fill factor, counting removed slots too
			if(++size + removed > (loadFactor*keys.length)>>4)
				rehash();
		}
		else
		{
			keyExists = true;
			values[i] = value;
		}
		// keyExists tells the tracker whether a value was replaced rather than added.
		if( mtProxy != null )		
			mtProxy.onPut( key, value, old,  keyExists);
		return old;
	}

	/**
	 * Removes the key and returns its previous value.
	 * NULL keys are not allowed.
	 */
	public Object remove(Object key)
	{
		int i = find(key);
		Object old = null;
		boolean keyExists = false;
		if(keys[i] != null)
		{
			keyExists = true;
			old = values[i];
			//key has to be unremoveable, otherwise the chain of hash reprocessing through
			//would be messed up
			keys[i] = REMOVED;
			values[i] = null;
			size--;
			removed++;
			// Once the last live entry goes no probe path needs markers: a single one is reset to
			// null, several are wiped by clear, which also calls mtProxy.resetMemory before the
			// onRemove below.
			if(size == 0)
			{
				if(removed == 1)
				{
					keys[i] = null;
					removed = 0;
				}
				else
				{
					clear();
				}
			}
		}
		if( mtProxy != null )		
			mtProxy.onRemove( key, old, keyExists);
		return old;
	}

	/**
	 * Returns whether a non-null value is stored for the key.
	 * NULL keys are not allowed.
	 */
	public boolean containsKey(Object key)
	{
		if(size > 0)
		{
			int i = find(key);
			// This tests the value, so a key mapped to null reports false; equals relies on hasKey
			// for that case.
			return (values[i] != null && !REMOVED.equals(values[i]));
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks value equality, not reference.
	 * NULL values are not allowed.
	 */
	public boolean contains(Object value)
	{
		if(size > 0)
		{
			for(int i = 0; i < this.keys.length; i++)
			{
				// A null argument throws NullPointerException at the first live slot.
				if(keys[i] != null && !keys[i].equals(REMOVED))
					if(value.equals(values[i]))
						return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Empties all slots and resets the tracked memory.
	 */
	public void clear()
	{
		// The arrays keep their length; the loop is skipped when nothing, not even a marker, is
		// stored, but the tracker is reset either way.
		if(size + removed > 0)
		{
			for(int i = 0; i < this.keys.length; i++)
			{
				keys[i] = null;
				values[i] = null;
			}
			size = 0;
			removed = 0;
		}
		if( mtProxy != null )		
			mtProxy.resetMemory();
	}

	public int size()
	{
		return size;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public Enumeration keys()
	{
		// The enumerator receives the array current at this call; a later rehash installs new
		// arrays it does not see.
		return new FastHashKeyEnumerator(keys);
	}

	public Enumeration elements()
	{
		return new FastHashValuesEnumerator(keys,values);
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append('{');

		// Entries print in slot order as key={value}, e.g. "{a={1},b={null}}"; the length check
		// puts a comma before every entry after the first.
		for( int i = 0; i < keys.length; i++ )
		{
			if((keys[i] != null) && (!keys[i].equals(REMOVED)))
			{
				if(out.length() > 1)
					out.append(',');
				out.append(keys[i].toString());
				out.append("={");
				out.append(String.valueOf(values[i]));
				out.append('}');
			}
		}
		out.append('}');
		return out.toString();
	}

	/**
	 * size counts live entries and removed counts REMOVED markers still occupying slots; both feed
	 * the rehash threshold.
	 */
	protected int size;
	protected int removed;
	/**
	 * Expressed in sixteenths: (12 * length) >> 4 is three quarters of the capacity.
	 */
	protected static final int loadFactor = 12;
	/**
	 * ScopeSet is not Serializable, so this cache is transient and entrySet rebuilds it when null.
	 */
	protected transient ScopeSet scopeSet = null;
	/**
	the MemoryTrackerProxy object
	*/
	protected MemoryTrackerProxy mtProxy;

	public Set entrySet()
	{
		if( scopeSet == null)
			scopeSet = new ScopeSet( this );

		return scopeSet;
	}

	public Collection values()
	{
		if( valueSet == null )
			valueSet = new ValueSet(this);

		return  valueSet;
	}

	public Set keySet()
	{
		if( keySet == null)
			keySet = new KeySet(this);

		return keySet;
	}

	public void putAll(Map t)
	{
		// Each entry goes through put, so the tracker sees every key and a rehash may occur
		// mid-copy; keys differing only in case collapse into one entry, the last value winning.
		Iterator keyIt = t.keySet().iterator();
		while( keyIt.hasNext() )
		{
			Object key = keyIt.next();
			put(key, t.get(key));
		}
	}

	public Map duplicate() throws IllegalAccessException
	{
		return this.duplicate(null);
	}

	public Map duplicate(IdentityHashMap refCache) throws IllegalAccessException
	{
		// Same capacity, copied key array, size and removed let every key keep its slot, so no
		// rehash is needed.
		CaseInsensitiveMap result = new CaseInsensitiveMap(keys.length);
		if( refCache == null )
			refCache = new IdentityHashMap();

		// The copy is registered in refCache before any value is duplicated; keys are shared by
		// reference and only values go through ObjectDuplicator.
		refCache.put(this, result);
		result.size = size;
		result.removed = removed;

		System.arraycopy(this.keys,0,result.keys,0,keys.length);

		for (int i = 0; i < values.length; i++)
		{
			if( values[ i ] == REMOVED )
				result.values[i] = REMOVED;
			else if( values[i] == null)
			{
				result.values[i] = null;
			}
			else
				result.values[i] = ObjectDuplicator.duplicate( values[i], refCache );
		}
		return result;
	}

	public boolean containsValue(Object obj)
	{
		return contains(obj);
	}

	static private class KeySet extends AbstractSet implements Serializable
	{
		private CaseInsensitiveMap map;
		private final CaseInsensitiveMap owner;
		
		KeySet( CaseInsensitiveMap owner )
		{
			this.owner = owner;
			this.map = owner;
		}

	    public Iterator iterator() 
		{
			return new FastHashKeyEnumerator( owner.keys );
		}

	   public int size() 
	   {
	   	return map.size();
	   }

	   public boolean contains(Object o) 
	   {
	   	// Delegates to containsKey, so keys bound to null values are reported absent.
	   	return map.containsKey(o);
	   }

	   public boolean remove(Object o)
	   {
		   throw new UnsupportedOperationException();
		}
	}

	static private class ValueSet extends AbstractSet implements Serializable
	{
		private CaseInsensitiveMap map;
		private final CaseInsensitiveMap owner;

		ValueSet( CaseInsensitiveMap owner )
		{
			this.owner = owner;
			this.map = owner;
		}

	    public Iterator iterator() 
		{
			return new FastHashValuesEnumerator( owner.keys, owner.values );
		}

		public int size() 
		{
	 		return map.size();
		}

	  	public boolean contains(Object o) 
		{
		   // Goes through contains, so a null argument throws NullPointerException on a non-empty
		   // map.
		   return map.containsValue(o);
		}

	   public boolean remove(Object o)
		{
			throw new UnsupportedOperationException();
		}
	}


	static private class ScopeSet extends AbstractSet
	{
		private final CaseInsensitiveMap owner;

		private ScopeSet( CaseInsensitiveMap owner )
		{
			this.owner = owner;
		}

	    public Iterator iterator()
		{
			return new ScopeIterator( owner );
		}

		public int size()
		{
			return owner.size();
		}
	}

	public Object clone()throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly, so the arrays are copied here to keep the clone's
		// slots independent; mtProxy stays shared.
		CaseInsensitiveMap map = (CaseInsensitiveMap)super.clone();

		map.keys = new Object[keys.length];
		System.arraycopy(this.keys,0,map.keys,0,keys.length);

		map.values = new Object[values.length];
		System.arraycopy(this.values,0,map.values,0,values.length);

		// Cached views hold their owner, so they are cleared and the clone builds its own.
		map.keySet = null;
		map.valueSet = null;
		map.scopeSet = null;

		return map;
	}

	public boolean equals(Object o)
	{
		if( o == this )
			return true;
		if( !(o instanceof Map) )
			return false;
		Map t = (Map)o;
		// With equal sizes, finding each entry of this map in t is enough.
		if( t.size() != size() )
			return false;
		try
		{
			Iterator i = entrySet().iterator();
			while( i.hasNext() )
			{
				Map.Entry e = (Map.Entry)i.next();
				Object key = e.getKey();
				Object value = e.getValue();
				Object otherVal = t.get(key);
				if( value == null ) 
				{
					// A null value matches only a key t actually holds with a null value; hasKey
					// is used because containsKey here reports false for null values.
					if(!(otherVal == null && hasKey(t, key)))
						return false;
				}
				else if ( otherVal == null )
					return false;
				else
				{
					// Two String values equal ignoring case count as equal, e.g. "Yes" and "YES".
					if(value instanceof String && otherVal instanceof String)
					{
						if(!value.toString().equalsIgnoreCase(otherVal.toString()))
							return false;
					}
					else
					{
						if(!value.equals(otherVal))
							return false;
					}
				}
			}
		} catch(ClassCastException unused)
		{
			// A ClassCastException or NullPointerException from t.get or a value's equals yields
			// false instead of propagating.
			return false;
		}
		catch(NullPointerException unused) 
		{
			return false;
		}
		return true;
	}

	private static boolean hasKey(Map t, Object key)
	{
		if( t instanceof CaseInsensitiveMap )
		{
			CaseInsensitiveMap m = (CaseInsensitiveMap)t;
			// The size guard skips probing an empty table, as get does; testing the key slot
			// counts null-valued keys as present.
			return m.size > 0 && m.keys[m.find(key)] != null;
		}
		return t.containsKey(key);
	}

	public int hashCode()
	{
		// Summing entry hash codes makes the result independent of slot order.
		int h = 0;
		Iterator i = entrySet().iterator();
		while( i.hasNext() )
		{
			h += i.next().hashCode();
		}
		return h;
	}
}

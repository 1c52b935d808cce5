package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/*
 * A Scope backed by a HashMap of Variable objects keyed by upper-cased
 * names. Most methods are synchronized; cloneScope is not.
 */
public class LocalScope extends Scope {
	
	/*
	 * The table that holds the local scope variables.
	 */
	protected HashMap table;

	/**
	 * Create a new LocalScope with an initial capacity of 8.
	 */
	public LocalScope() {
		this.table = new HashMap(8);
	}

	/**
	 * Create a LocalScope, cloning the values from another existing scope.
	 * 
	 * @param src	The scope to clone into this one
	 */
	public LocalScope(Scope src) {
		// cloneScope assigns table, so nothing is set here beforehand.
		cloneScope(src);
	}
	
	/**
	 * Create a LocalScope with a specified backing map (internal use only)
	 * 
	 * @param table	The backing map
	 */
	private LocalScope(HashMap table) {
		this.table = table;
	}
	
	/**
	 * Clear this scope and replace its entries with entries copied from
	 * the source scope specified.
	 * 
	 * @param src	The source scope
	 */
	public final void cloneScope(Scope src) {
		
		// For a scope that is not a LocalScope, the cast fails inside the try and the fallback
		// copies into an empty table.
		this.table = new HashMap(8);
		
		try {
			
			LocalScope localSrc = (LocalScope) src;
			this.table = new HashMap(localSrc.table.size());
			Iterator keys = localSrc.table.entrySet().iterator();
			
			while(keys.hasNext()) {
				
				Map.Entry nextEntry = (Map.Entry) keys.next();
				String nextKey = (String) nextEntry.getKey();
				Variable var = (Variable) nextEntry.getValue();
				Object val = (var != null) ? var.getValue() : null;
				
				// Each entry gets a fresh Variable, so the copy shares values but no Variable
				// objects with src. A null entry becomes a Variable holding null.
				var = new Variable(nextKey);
				var.setContainer(this);
				var.setValue(val);
				
				this.table.put(nextKey, var);
			}
		}
		catch(Exception noFastPath) {
			// The superclass copy runs with this.table already replaced.
			super.cloneScope(src);
		}
	}
	
	/*
	 * Memory tracking implementation methods
	 */
	
	/**
	 * Get the backing map for this LocalScope
	 * 
	 * @return The backing map for this LocalScope
	 */
	public final synchronized HashMap getBacking() {
		return this.table;
	}
	
	/**
	 * Replace the backing map for this LocalScope and update memory tracking
	 * accordingly
	 * 
	 * @param map	The new backing map
	 */
	public final void replaceBacking(HashMap map) {
		// The lock is this, so it excludes the synchronized methods.
		synchronized (this) {
			// Tracking is updated before the swap, while the old map is still at hand.
			onReplaceBacking(map, this.table);
			this.table = map;
		}
	}
	
	/**
	 * Update the memory tracker to reflect changing of objects in this scope's
	 * backing map
	 * 
	 * @param newMap	The new (incoming) backing map
	 * @param oldMap	The old (outgoing) backing map
	 */
	private void onReplaceBacking(HashMap newMap, HashMap oldMap) {
		MemoryTrackerProxy mtp = getMemoryTrackerProxy();
		Iterator oldEntryItr;
		Iterator newEntryItr;
		
		if (oldMap != null) {
			oldEntryItr = oldMap.entrySet().iterator();
			while(oldEntryItr.hasNext()) {
				// A failing entry is skipped so the remaining entries are still tracked.
				try {					
					Variable v = (Variable) ((Map.Entry) oldEntryItr.next()).getValue();
					if (mtp != null) {
						mtp.onRemoveObject(v.getValue());
					}
				}
				catch(Exception e) {
					// nothing to do
				}
			}
		}
		
		if (newMap != null) {
			newEntryItr = newMap.entrySet().iterator();
			while(newEntryItr.hasNext()) {
				try {
					Variable v = (Variable) ((Map.Entry) newEntryItr.next()).getValue();
					MemoryTrackable vContainer = v.getContainer();
					if (vContainer != null) {
						// Each incoming value is removed from its previous container's tracker
						// before being counted here, so it is not counted twice.
						MemoryTrackerProxy oldMTProxy = vContainer.getMemoryTrackerProxy();
						if (oldMTProxy != null) {
							oldMTProxy.onRemoveObject(v.getValue());
						}
					}
					v.setContainer(this);
					if (mtp != null) {
						mtp.onAddObject(v.getValue());
					}
				}
				catch(Exception e) {
					// nothing to do
				}
			}
		}
	}
	
	/*
	 * Public methods (LocalScope-specific)
	 */
	
	/**
	 * Create a quick copy of this LocalScope (fresh variables, shared values)
	 * 
	 * @return A copy of this LocalScope
	 */
	public final synchronized Object clone() {
		// cloneScope gives the copy its own Variable objects, so setting a variable in one scope
		// leaves the other alone.
		return new LocalScope(this);
	}
	
	/**
	 * Resets every variable in this scope
	 */
	public synchronized void clear() {
		// Entries stay in the map; only the variables are reset.
		Iterator values = table.entrySet().iterator();
		while(values.hasNext()) {
			try {
				Variable v = (Variable) ((Map.Entry) values.next()).getValue();
				v.reset();
			}
			catch(Exception ex) {
				// nothing to do
			}
		}
	}
	
	/*
	 * Class-specifc methods
	 */
	
	/**
	 * Return the variables in this scope as a Set
	 * 
	 * @return A Set of the variables in this scope
	 */
	public final synchronized Set entrySet() {
		return new LocalScopeSet(this);
	}
	
	/**
	 * Find a variable, creating it under the upper-cased name if missing
	 * 
	 * @param name	The name of the variable
	 */
	public final synchronized Variable bind(String name) {
		// The name is tried as given, then upper-cased. A missing variable is created under the
		// upper-cased key.
		Variable result = findVariable(name);
		if (result == null) {
			result = bindInternal(keyString(name));
		}
		return result;
	}
	
	/**
	 * Determine whether or not this scope is empty
	 * 
	 * @return Whether or not this scope is empty
	 */
	public final synchronized boolean isEmpty() {
		return size() == 0;
	}

	/*
	 * Internal methods
	 */
	
	/*
	 * Binds the name and sets its value
	 */
	public final synchronized Variable bind(String name, Object value) {
		Variable var = bind(name);
		var.set(value);
		return var;
	}

	public final synchronized Variable bindInternal(String key, Object value) {
		Variable var = bindInternal(key);
		var.set(value);
		return var;
	}
	
	/*
	 * Gets a value by a key that is already canonical
	 */
	public final Object getCanonicalKey(Object key) {
		// key must already be the upper-cased String. No case folding is done, and a non-String
		// key throws ClassCastException.
		return getInternal((String) key);
	}
	
	private synchronized Object getInternal(String key) {
		Variable v = findVariable(key);
		if (v != null) {
			return v.value;
		} else {
			return null;
		}
	}
	
	public final synchronized Variable bindInternal(String key) {
		Variable result = findVariable(key);
		if (result == null) {
			result = new Variable(key);
			result.setContainer(this);
			this.table.put(key, result);
		}
		return result;
	}
	
	/*
	 * Puts an existing variable into this scope and moves its memory tracking here
	 */
	public final synchronized void putVariable(Variable var) {
		// Stored under var.name as is, without upper-casing.
		this.table.put(var.name, var);
		
		MemoryTrackable varContainer = var.getContainer();
		// A variable with a previous container has its value removed from that tracker; the
		// variable then takes this scope as its container.
		if (varContainer != null) {
			MemoryTrackerProxy oldMTProxy = varContainer.getMemoryTrackerProxy();
			if (oldMTProxy != null) {
				oldMTProxy.onRemoveObject(var.getValue());
			}
		}
		var.setContainer(this);
		MemoryTrackerProxy mtp = getMemoryTrackerProxy();
		if (mtp != null) {
			mtp.onAddObject(var.getValue());
		}
	}
	
	/**
	 * Look up the searcher's key; for dotted references the map held by the
	 * base variable is searched, otherwise the flat key is used.
	 */
	public final synchronized void search(ScopeSearchResult searcher) {
		
		// For a dotted reference, a defined base variable's value is handed to the searcher as a
		// map. A missing or undefined base falls back to a flat lookup of the whole key.
		if (searcher.hasDottedReferences()) {
			
			Variable baseVar = findVariable(searcher.getBaseName());
			if (baseVar != null && baseVar.isDefined()) {
				searcher.searchForSubkeys(Cast._Map(baseVar.value));
			} else {
				searchForFlatKey(searcher);
			}
		} else {
			searchForFlatKey(searcher);
		}
	}
	
	/**
	 * Use this method instead of get(Object) where the key is known to be 
	 * a flat key (no dots).
	 */
	private void searchForFlatKey(ScopeSearchResult searcher) {
		
		Variable flatVar = findVariable(searcher.getCanonicalUnifiedKey());
		if (flatVar != null && flatVar.isDefined()) {
			searcher.setFound(true);
			searcher.setResult(flatVar.value);
		} else {
			searcher.setFound(false);
		}
	}
	
	/*
	 * Methods from Scope
	 */
	
	public synchronized boolean containsKey(Object key) {
		// A variable bound to a null value reports false.
		return this.get(key) != null;
	}
	
	protected final boolean containsName(String name) {
		return containsKey(name);
	}
	
	/**
	 * @return The names of the defined variables in this scope
	 */
	public final Enumeration keys() {
		return getNames();
	}
	
	protected final Enumeration getNames() {
		
		return new Enumeration() {
			
			// This iterates the live map without the scope's lock, so putting a new key during
			// enumeration makes the iterator throw ConcurrentModificationException.
			final Iterator it = table.values().iterator();
			Variable nextVar = null;
			
			public boolean hasMoreElements() {
				// Skips undefined variables and caches the next defined one, so repeated calls do
				// not advance.
				while (this.nextVar == null && this.it.hasNext()) {
					Variable v = (Variable) this.it.next();
					if (v.isDefined()) {
						this.nextVar = v;
					}
				}
				return this.nextVar != null;
			}

			public Object nextElement() {
				if (hasMoreElements()) {
					String result = this.nextVar.name;
					this.nextVar = null;
					return result;
				} else {
					throw new NoSuchElementException();
				}
			}
		};
	}
	
	public synchronized Object get(Object key) {
		
		// The key is tried as given before its upper-cased form, so an exact match wins.
		Variable var = findVariable(key);
		if (var != null) {
			return var.value;
		}
		
		var = findVariable(keyString(key));
		if (var != null) {
			return var.value;
		}
		
		return null;
	}
	
	protected final Object resolveName(String name) {
		return get(name);
	}
	
	public synchronized Object put(Object key, Object value) {
		return putInternal(keyString(key), value);
	}
	
	/*
	 * Puts a value by a key that is already canonical
	 */
	public final synchronized Object putCanonicalKey(Object key, Object value) {
		return putInternal((String) key, value);
	}

	synchronized Object putInternal(String key, Object value) {
		
		// Put the value in the table
		Object result;
		Variable var = bindInternal(key);
		result = var.value;
		var.set(value);
		
		return result;
	}
	
	protected final void bindName(String name, Object value) {
		bind(name).set(value);
	}
	
	public synchronized Object remove(Object key) {
		
		Object result = null;
		
		// Only the upper-cased key is looked up. The entry stays in the map with its value set to
		// null; the cast selects the String overload of set.
		Variable v = findVariable(keyString(key));
		if (v != null) {
			result = v.value;
			v.set((String) null);
		}
		
		return result;
	}
	
	protected final void unbindName(String name) {
		remove(name);
	}
	
	public synchronized int size() {
		// Builds a set of the defined variables on every call, so size and isEmpty each cost a
		// full pass.
		return new LocalScopeSet(this).size();
	}
	
	/*
	 * Private methods
	 */
	
	/**
	 * Convert a map key into a string
	 * 
	 * @param key	The key
	 * @return The key as a string
	 */
	private String keyString(Object key) {
		// A null key throws NullPointerException.
		return key.toString().toUpperCase();
	}
	
	private Variable findVariable(Object key) {
		return (Variable) table.get(key);
	}
	
	/**
	 * A Set of the variables in a LocalScope's backing map
	 */
	private static final class LocalScopeSet extends HashSet {
		
		private final LocalScope outer;
		
		LocalScopeSet(LocalScope outer) {
			super(outer.table.size());
			this.outer = outer;
			
			// Put the variables from the LocalScope's backing map into the set
			Iterator baseEnum = outer.table.entrySet().iterator();
			while(baseEnum.hasNext()) {
				Variable v = (Variable) ((Map.Entry) baseEnum.next()).getValue();
				if (v.isDefined()) {
					add(v);
				}
			}
		}
	}
	
	/**
	 * Performance test for LocalScope
	 * 
	 * @param args	Command-line arguments
	 */
	public static void main(String[] args) {
		String a = "sdjfa;klsadfjkasdf  sdf ajkl;sdafj ljkasdflk s";
		String b = "foo";
		String c = "THIS IS A TEST";
		
		long time0 = System.currentTimeMillis();
		LocalScope scope = new LocalScope();
		
		int j, i;
		for(j = 0; j < 5000; j++) {
			for(i = 75; i < 90; i++) {
				
				// put stores keys upper-cased, so the lower-case letters here and in a make get
				// miss the exact key and take the upper-cased lookup.
				char[] ca = { (char) i, 'A', 'B', 'C' };
				String str = new String(ca);
				
				scope.put(str, str);
				scope.get(str);
				
				char[] cb = { (char) i, 'A', 'B', 'd' };
				str = new String(cb);
				
				scope.put(str, str);
				scope.get(str);
				
				char[] cc = { (char) i, 'A', 'B', 'E' };
				str = new String(cc);
				
				scope.put(str, str);
				scope.get(str);
				
				char[] cd = { (char) i, 'A', 'B', 'f' };
				str = new String(cd);
				
				scope.put(str, str);
				scope.get(str);
				
				scope.put(a, b);
				scope.put(b, a);
				scope.put(c, c);
				scope.get(a);
				scope.get(b);
				scope.get(c);
				scope.get(a);
				scope.get(b);
				scope.get(c);
			}
			
			// Each round copies the scope filled above and then resets the copy.
			for(i = 0; i < 100; i++) {
				LocalScope local2 = new LocalScope();
				local2.cloneScope(scope);
				local2.clear();
			}
		}
		
		long time1 = System.currentTimeMillis() - time0;
		System.out.println("time: " + (((double)time1) / 1000));
	}
}

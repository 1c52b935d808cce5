/*
 * Implements the runtime struct as a FastHashtable subclass that also holds the static struct
 * functions (append, find, insert, sort and others), most of which accept any Map. For
 * serialization, writeReplace swaps the struct for a StructWrapper holding only its serializable
 * non-null entries. The StructWrapper constructor rebuilds the table but leaves wrapper values in
 * place until the first get, which swaps each one for the Struct registered for it in the shared
 * static structWrapperMap. duplicate makes a deep copy through ObjectDuplicator with an identity
 * cache, while clone is shallow and only converts list values to Array.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.util.FastHashtable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

/************************************************************
 *
 * Struct is a sub-type of FastHashtable.
 *
 *************************************************************
 */
public final class Struct extends FastHashtable implements CloneableMap, MemoryTrackable {
	
	/**
	 * True for normally built structs; false only for one rebuilt from a StructWrapper until its
	 * first get resolves the wrapper values.
	 */
	private boolean initialized=true;
	/**
	 * Shared by every instance and keyed by StructWrapper; resolveCircularReference looks up the
	 * Struct to substitute for each wrapper here. Weak keys let an entry disappear once its
	 * wrapper is no longer strongly reachable.
	 */
	private static WeakHashMap structWrapperMap = new WeakHashMap();

    public Struct() {
    }

    public Struct(int capacity) {
        super(capacity);
    }
    
   /*case where the receiver on the other end wont be able to resolve circular reference
    * so , we want to keep a wrapper at that time which would be deserialized properly on client side.
    */
   private void initFromWrapper (StructWrapper wrap){
       // Keys and values are paired by position, and the loop stops at the shorter list.
       List values = wrap.getValueList();
       List keys = wrap.getKeyList();
       // The counters are zeroed so the following puts refill the table from an empty state,
       // rather than reusing the size and removed values stored in the wrapper.
       size = 0;
       removed = 0;
        
       Iterator keyIt = keys.iterator();
       Iterator valIt = values.iterator();
       while(keyIt.hasNext() && valIt.hasNext()){
           put(keyIt.next(), valIt.next());
       }   
   }    
    public Struct(StructWrapper wrap){
       super();
       // Must be cleared before the puts run, so that the first get replaces any StructWrapper
       // values that were stored as placeholders.
       initialized = false;
       initFromWrapper(wrap);
    }
    
    /**
     * Synchronized so that only one thread runs the one-time resolution before any lookup is
     * answered.
     */
    public synchronized Object get(Object key){
        if(!initialized){
            resolveCircularReference();
            initialized = true;
        }
        return super.get(key);            
    }
    
    public WeakHashMap getStructWrapperMap(){
       return structWrapperMap;
    }
    
    /**
     * Replaces each StructWrapper value with the Struct mapped to it in structWrapperMap,
     * recursing into that struct first. The flag is set before the loop, so a cycle that leads
     * back to this struct returns at the guard instead of recursing forever. The method relies on
     * the map holding an entry for every wrapper it meets.
     */
    private void resolveCircularReference(){
        if(initialized)
            return;
        initialized = true;
      /*
         * having the list of wrappers that this object needs to resolve.
         */
        if(values !=null){
            for(int i = 0; i<values.length; i++){
                if (values[i] instanceof StructWrapper) {
                   Struct ref = (Struct) structWrapperMap.get(values[i]);
                   ref.resolveCircularReference();
                   ref.initialized = true;
                   values[i] = ref ; 
                   
               }
           }
        }
    }
    

    /**
     * As the writeReplace serialization hook, it returns a StructWrapper that is written in place
     * of this struct. Pairs whose key or value is null or not Serializable are left out, so the
     * wrapper can hold fewer entries than size reports.
     */
    public Object writeReplace() {
        StructWrapper wrapper = new StructWrapper();
       /*
        *  we r filtering the key and value which are Serializable. 
        */
        Object [] keyvalueList = filterKeyValue();
        wrapper.setKeyList((List)keyvalueList[0]);
        wrapper.setValueList((List)keyvalueList[1]);
        wrapper.setRemoved(this.removed);
        wrapper.setSize(this.size);
        return wrapper;
    }
    
    
    /**
     * Returns a two-element array: index 0 is the key list and index 1 is the value list, kept in
     * matching order. The scan walks the slot arrays up to the shorter length and skips empty
     * slots.
     */
    private Object [] filterKeyValue(){
        List keys = new ArrayList();
        List values = new ArrayList();
        Object[] temp = {keys, values};
        if(this.keys != null && this.values != null)
        {
	        for(int i = 0 ; i<this.keys.length && i< this.values.length; i++ ){
	            if(this.keys[i] !=null && this.values[i] !=null && (this.keys[i] instanceof Serializable) && (this.values[i] instanceof Serializable))
	            {
	                 keys.add(this.keys[i]);
	                 values.add(this.values[i]);
	            }
	        }
        }
        return temp;
    }
    
    /*
    * Duplicate this coldfusion.runtime.Struct
    */
    public synchronized Map duplicate(IdentityHashMap refCache) throws IllegalAccessException
    {
     // here we have to do a deep copy of this structure
     Struct newstructure = new coldfusion.runtime.Struct(this.keys.length);
     // The new copy is registered under this struct before any value is copied, so a nested value
     // that refers back to this struct can be mapped to the new copy by ObjectDuplicator through
     // the same cache.
     if(refCache == null)
      refCache = new IdentityHashMap( );
     refCache.put(this, newstructure);
     // now lets copy alll elements from this;
     newstructure.size = this.size;
     newstructure.removed = this.removed;
     // Keys are copied by reference, slot for slot, and size and removed are copied as well, so
     // the copy keeps the same slot layout as the original.
     System.arraycopy(this.keys, 0, newstructure.keys, 0, this.keys.length);
     for(int i=0; i < this.values.length; i++)
     {
      // The REMOVED marker is matched by identity and carried over unchanged; only real values are
      // deep-copied.
      if(this.values[i] == REMOVED)
          newstructure.values[i] = REMOVED;
      else if (this.values[i] == null)
        newstructure.values[i] = null;
      else
      {
        newstructure.values[i] = ObjectDuplicator.duplicate(this.values[i], refCache);
      }
     }
     return newstructure;
    }
    
    public static boolean IsStruct( Object variable )
    {
        // Any Map counts as a struct, not only Struct instances.
        return variable instanceof Map; // we internally create Structures as Maps
    }
    
    /**
     * Copies every entry of n into m. When overWriteFlag is false, existing keys in m keep their
     * values; for example, m={a:1} and n={a:2,b:3} give {a:1,b:3}, while true gives {a:2,b:3}. It
     * always returns true.
     */
    public static boolean StructAppend( Map m, Map n, boolean overWriteFlag )
    {
        for(Iterator i = n.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if(!overWriteFlag)
            {
                if(!m.containsKey(key))
                    m.put(key,value);
            }
            else
            {
                m.put(key, value);
            }
        }
        return true;
    }
    
    public static boolean StructClear( Map m )
    {
        m.clear();
        return true;
    }
    
    public static Map StructCopy(Map struct) throws Throwable {
        // A map that is not Cloneable gets NoSuchMethodException; a Cloneable map that still
        // refuses cloning is reported as UnsupportedFunctionException with its class name.
        if (struct instanceof Cloneable)
            try {
                return (Map) Cloner.clone((Cloneable) struct);
            } catch (CloneNotSupportedException e) {
                String className = struct.getClass().getName();
                throw new UnsupportedFunctionException("StructCopy", className);
            }

        throw new NoSuchMethodException("clone");
    }
    
    /**
     * A shallow copy into a new Struct: nested maps and Java arrays are shared with the original.
     * Values that CFPage.IsArray accepts but that are not Java arrays are treated as a List and
     * copied into a new Array.
     */
    public Object clone() {
        Map copy = StructNew();
        for(Iterator i = this.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            Object val= e.getValue(); 
			if(CFPage.IsArray(val) && (!(val.getClass().isArray())))
			{
				 //Special case to handle ArrayList.
				 copy.put(e.getKey(), Array.copy((List)val) );  //Convert to CF-Array.
			}
			else
			{
				 copy.put(e.getKey(), val);
			}
        }
        return copy;
    }
    
    public static int StructCount(Map m)
    {
        return m.size();
    }
    
    public static boolean StructDelete( Map s, String key, boolean indicateNotExisting )
    {
        // Because a missing key and a key mapped to null both return null from remove, both count
        // as not found. The result is false only in that case when indicateNotExisting is true.
        return ( s.remove(key) != null || !indicateNotExisting );
    }
    
    public static Object StructFind( Map s, String key ) {    
        // A key mapped to null is treated like a missing key and also throws.
        Object val = s.get(key);    
        if(val == null)   
            throw new IllegalStructAccessException(key);   
        
        return val;
    }
  
    public static Array StructFindKey( Map s, String key, String scope ) 
    {
        return StructFindKeyRecursive( s, key, scope, "" );
    }
    
    /**
     * The scope is checked on every call, and must be "ONE" or "ALL" regardless of case. Each
     * match is a struct with value, path and owner keys. Paths begin with a dot and use 1-based
     * indexes: for {a:[{x:1},{b:{x:2}}]}, searching x with ALL gives ".a[1].x" and ".a[2].b.x".
     */
    private static Array StructFindKeyRecursive( Map s, String key, String scope, String path )
    {
        Array array = new Array();
        boolean stopAtFirstFind = false;
        if(scope.equalsIgnoreCase("ONE"))
        {
            stopAtFirstFind = true;
        }
        else if(!scope.equalsIgnoreCase("ALL"))
        {
            throw new InvalidSearchScopeException(scope);
        }
        Object tvalue = s.get(key);
        if(tvalue != null)
        {
            Map m = StructNew();
            m.put("value", tvalue);
            m.put("path", new StringBuffer().append(path).append(".").append(key).toString());
            m.put("owner", s);
            array.addElement(m);
            // With ONE, the direct match on this level wins before any nested one is searched.
            if(stopAtFirstFind)
            {
                return array;
            }
        }
        for(Iterator i = s.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            // Keys must be Strings, since each one is cast for building the path.
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            if(CFPage.IsArray(value))
            {
                for(int aLen = CFPage.ArrayLen(value), x = 0; x < aLen; x++)
                {
                    Object aVal;
                    // Array-like values can be a List or a Java array; the second case is read
                    // through reflection.
                    if(value instanceof List)
                        aVal = ((List)value).get(x);
                    else
                        aVal = java.lang.reflect.Array.get(value, x);
                    if(IsStruct(aVal))
                    {
                        Array deeper = StructFindKeyRecursive((Map)aVal, key, scope, new StringBuffer().append(path).append(".").append(keyname).append("[").append(x+1).append("]").toString());
                        for(int size = deeper.size(), xx = 0; xx < size; xx++)
                        {
                            array.addElement(deeper.get(xx));
                            // A deeper call in ONE mode has already stopped at its first match, so
                            // at most one element is appended before returning.
                            if(stopAtFirstFind)
                            {
                                return array;
                            }
                        }

                    }
                }
            }
            if(IsStruct(value))
            {
                Array deeper = StructFindKeyRecursive((Map) value, key, scope, new StringBuffer().append(path).append(".").append(keyname).toString());
                for(int size = deeper.size(), x = 0; x < size; x++)
                {
                    array.addElement(deeper.get(x));
                    if(stopAtFirstFind)
                    {
                        return array;
                    }
                }
            }
        }
        return array;
    }
    
    public static Array StructFindValue( Map s, String val, String scope) 
    {
        return StructFindValueRecursive(s, val, scope, "");
    }
    
    /**
     * Works like StructFindKeyRecursive, but matches simple values whose string form equals val
     * regardless of case, and records the key rather than the value. A struct holding {k:"Yes"}
     * matches a search for "yes" with path ".k".
     */
    private static Array StructFindValueRecursive( Map s, String val, String scope, String path )
    {
        Array array = new Array();
        boolean stopAtFirstFind = false;
        if(scope.equalsIgnoreCase("ONE"))
        {
            stopAtFirstFind = true;
        }
        else if(!scope.equalsIgnoreCase("ALL"))
        {
            throw new InvalidSearchScopeException(scope);
        }

        for(Iterator i = s.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            if(CFPage.IsSimpleValue(value) && value.toString().equalsIgnoreCase(val))
            {
                Map m = StructNew();
                m.put("key", keyname);
                m.put("path", new StringBuffer().append(path).append(".").append(keyname).toString());
                m.put("owner", s);
                array.addElement(m);
                if(stopAtFirstFind)
                {
                    return array;
                }
            }
            if(CFPage.IsArray(value))  
            {
                int aLen = 0;
                // The length comes from reflection for Java arrays and from CFPage.ArrayLen for
                // other array-like values; elements are read in the same two ways.
                if(value.getClass().isArray())
                    aLen = java.lang.reflect.Array.getLength(value);
                else
                    aLen = CFPage.ArrayLen(value);
                for(int x = 0; x < aLen; x++)
                {
                    Object aVal = null;
                    if(value.getClass().isArray())
                        aVal = java.lang.reflect.Array.get(value, x);
                    else
                        aVal = ((List)value).get(x);
                    if(IsStruct(aVal)) 
                    {
                        Array deeper = StructFindValueRecursive((Map)aVal, val, scope, new StringBuffer().append(path).append(".").append(keyname).append("[").append(x+1).append("]").toString());
                        for(int size = deeper.size(), xx = 0; xx < size; xx++)
                        {
                            array.addElement(deeper.get(xx));
                            if(stopAtFirstFind)
                            {
                                return array;
                            }
                        }
                    }
                }
            }
            if(IsStruct(value))
            {
                Array deeper = StructFindValueRecursive((Map)value, val, scope, new StringBuffer().append(path).append(".").append(keyname).toString());                
                for(int size = deeper.size(), x = 0; x < size; x++)
                {
                    array.addElement(deeper.get(x));      
                    if(stopAtFirstFind)
                    {
                        return array;
                    }
                }
            }
        }
        return array;
    }
    
    public static boolean StructInsert( Map s, String key, Object value, boolean allowOverwrite )
    {
        // Without overwrite permission, an existing key causes an exception even when its value is
        // null.
        if(!allowOverwrite && s.containsKey(key))
        {
            throw new StructInsertException(key);
        }
        s.put(key, value);
        return true;
    }
    
    public static boolean StructIsEmpty( Map s )
    {
        return s.isEmpty();
    }
    
    public static Array StructKeyArray( Map struct )
    {
        Iterator i = struct.keySet().iterator();
        // The Array is created with struct.size() as one of its arguments, and the loop then adds
        // each key in the map's iteration order.
        Array array = new Array(1, struct.size());

        while (i.hasNext())
        {            
            array.addElement(i.next());
        }
        return array;
    }
    
    static boolean StructKeyExists( Map struct, String key )
    {
        return struct.containsKey(key);
    }
    
    public static String StructKeyList( Map struct )
    {
        // Uses a comma as the default delimiter.
        return coldfusion.runtime.Array.ArrayToList(struct.keySet(), ",");
    }
    
    public static String StructKeyList( Map struct, String delimiter )
    {
        return coldfusion.runtime.Array.ArrayToList(struct.keySet(), delimiter);
    }
    
    public static FastHashtable StructNew()
    {
        return new Struct();
    }
    
    /**
     * Returns the keys ordered by their values. Keys whose values are equal are grouped in
     * value_map, so each distinct value is sorted once and its keys are emitted together in
     * iteration order. For example, {a:3,b:1,c:3} sorted ascending gives b first, then a and c.
     */
    public static Array StructSort( Map struct, String sortType, String sortOrder, String path )
    {
        if(struct.isEmpty())  
        {
            return new Array();
        }
        Array value_arr = new Array();
        Map value_map = new HashMap();
        boolean blankPath = path.length() == 0;
        StringTokenizer tPath = null;

        for(Iterator i = struct.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            // An empty path sorts the top-level values directly, so each value must be simple.
            if(blankPath)
            {
                if(!CFPage.IsSimpleValue(value))
                {
                    throw new StructSortValueNotSimpleException(keyname);
                }
            } 
            else 
            {
                // With a dotted path such as "info.age", each top-level value must be a Map. Every
                // token is looked up in turn, and a missing token throws. The final value must be
                // simple and is sorted by its string form.
                Map pointer = (Map) value;
                tPath = new StringTokenizer(path, ".");
                while(tPath.hasMoreTokens()) 
                {
                    String token = tPath.nextToken();
                    Object newValue = pointer.get(token);
                    if(newValue == null)
                    {
                        throw new IllegalStructAccessException(token);
                    }
                    if(tPath.hasMoreTokens()) {
                        pointer = (Map) newValue;
                        continue;
                    }
                    if(!CFPage.IsSimpleValue(newValue))  
                    {
                        throw new StructSortValueNotSimpleException(keyname);
                    }
                    value = newValue.toString();
                }

            }
            if(sortType.equalsIgnoreCase("numeric")) 
            {
                // The converted result is discarded; the call only rejects values that cannot be
                // read as numbers before any sorting happens.
                Cast._double(value);
            }
            // Values serve as HashMap keys, so grouping depends on equals: a value and its string
            // form are kept in separate groups.
            Array arr = (Array) value_map.get(value);
            if(arr == null) 
            {
                arr = new Array(1, 1);
                value_arr.addElement(value);
                value_map.put(value, arr);
            }
            arr.addElement(keyname);
        }

        coldfusion.runtime.Array.ArraySort(value_arr, sortType, sortOrder);    
        Array result_arr = new Array();
        for(int x = 0, size = value_arr.size(); x < size; x++)
        {
            Array m = (Array) value_map.get(value_arr.get(x));
            for(int j = 0, msize = m.size(); j < msize; j++)
            {
                result_arr.addElement(m.get(j));
            }
        }

        return result_arr;
    }
    
    static boolean StructUpdate( Map struct, String key, Object value )
    {
        // Unlike StructInsert, the key must already exist; update never adds a new entry.
        if(!struct.containsKey(key))
        {   
            throw new IllegalStructAccessException(key);
        }
        struct.put(key, value);
        return true;
    }

    public int getScopeType() {
        // Returns -1, so a plain struct is not reported as any scope type.
        return -1;
    }
    
    public MemoryTrackerProxy getMemoryTrackerProxy() {
        // The proxy field is inherited from FastHashtable; these accessors only read and replace
        // it.
        return mtProxy;
    }
    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
        mtProxy = mtp;
    }

    public Iterator valuesIterator() {
        // Iterates the values through the values() view rather than the raw slot array.
        return values().iterator();
    }
}

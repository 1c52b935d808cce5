/*
 * Maps attribute names, case-insensitively, to values. It is built from a flat name/value array,
 * optionally merged with another map, and carries a flag set once metadata is initialized.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.Iterator;
import java.util.Map;

public class AttributeCollection extends CaseInsensitiveMap {

    private boolean initialized;

    public AttributeCollection() {
        super(4);
    }
    
    public AttributeCollection(Object[] args) {
    	super(args.length);
    	for(int i=0; i<args.length; i++) {
    		// The loop consumes a name and a value per pass, so {"a",1,"b",2} stores A→1 and B→2.
    		String name = (String)args[i++];
    		Object value = args[i];
    		put(name.toUpperCase(), value);
    	}
    }

    public AttributeCollection(Object[] args, Map coll) {
    	this(args);
    	Iterator i = coll.keySet().iterator();
    	while(i.hasNext()) {
    		String key = ((String)i.next()).toUpperCase();
    		Object value = coll.get(key);
    		// Entries already taken from args win over the map's entries.
    		if(!containsKey(key)) {
    			put(key, value);
    		}
    	}
    }

    public void metadataInitialized() {
        initialized = true;
    }

    public boolean isMetaDataInitialized() {
        return initialized;
    }
}

package coldfusion.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

class ASTStructInitializer extends Node {

	/**
	 * LinkedHashMap keeps the entries in the order they were stored.
	 */
	Map initializers = new LinkedHashMap();
	
    ASTStructInitializer(int id) {
        super(id);
    }
    
    void storeInitializer(Token key, Node value) {
	    initializers.put(key, value);
	}
	
	Map getInitializers() {
	    return initializers;
	}
}

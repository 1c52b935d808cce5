package coldfusion.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

class ASTStructInitializer extends ExprNode {

	/**
	 * LinkedHashMap keeps the entries in the order they were stored.
	 */
	Map initializers = new LinkedHashMap();
	
    ASTStructInitializer(int id) {
        super(id);
        setType(Map.class);
    }
    
    /** Each value is a child too, in the order of the keys, as in ASTArrayInitializer. */
    void storeInitializer(Token key, Node value) {
	    initializers.put(key, value);
	    jjtAddChild(value, jjtGetNumChildren());
	}
	
	Map getInitializers() {
	    return initializers;
	}
}

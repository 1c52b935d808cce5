package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

class ASTArrayInitializer extends Node {

	/**
	 * Element expressions, kept in the order storeInitializer received them.
	 */
	List initializers = new ArrayList();
	
    ASTArrayInitializer(int id) {
        super(id);
    }
    
    void storeInitializer(Node value) {
	    initializers.add(value);
	}
	
	List getInitializers() {
	    return initializers;
	}
}

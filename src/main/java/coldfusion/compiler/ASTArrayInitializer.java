package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

class ASTArrayInitializer extends ExprNode {

	/**
	 * Element expressions, kept in the order storeInitializer received them.
	 */
	List initializers = new ArrayList();
	
    ASTArrayInitializer(int id) {
        super(id);
        setType(List.class);
    }
    
    /** Each element is a child too, so that the passes prepare it where the array is an expression. */
    void storeInitializer(Node value) {
	    initializers.add(value);
	    jjtAddChild(value, jjtGetNumChildren());
	}
	
	List getInitializers() {
	    return initializers;
	}
}

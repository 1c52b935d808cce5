package coldfusion.compiler;

import java.lang.reflect.Method;

/**
 * The arguments of a function call, one child each (ASTtagAttribute children for named
 * arguments). Once the call is resolved to a page method, method and the parameter types are
 * known; a varadic method (evaluateVaradic and the like) takes all the arguments as one String
 * array.
 */
public class ASTfuncparams extends ExprNode {

    boolean isVaradic;
    private Method method;
    private String functionName;

    public ASTfuncparams(int id) {
        super(id);
    }

    Method getMethod() {
        return method;
    }

    void setMethod(Method m) {
        method = m;
        if (m != null) {
            setType(m.getReturnType());
        }
    }

    String getFunctionName() {
        return functionName;
    }

    void setFunctionName(String name) {
        functionName = name;
    }

    int getParamCount() {
        return jjtGetNumChildren();
    }

    /** The type argument i is passed as: String for a varadic method. */
    Class getParamType(int i) {
        if (isVaradic) {
            return String.class;
        }
        return method.getParameterTypes()[i];
    }

    /** Are the arguments given by name? */
    boolean isNamed() {
        return children != null && children.length > 0 && children[0] instanceof ASTtagAttribute;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}

package coldfusion.compiler;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A function call. With a plain name (f(x)) it is a built-in function when the page class has a
 * method of that name, otherwise a call of the user-defined function the name holds; with a stem
 * (a.b.f(x)) it calls method f on the stem's value. The call's children are its arguments: the
 * very array of its ASTfuncparams.
 */
public final class ASTruntimeCall extends VariableReference {

    ASTfuncparams arguments;
    private final String functionName;
    private boolean simpleReference;

    ASTruntimeCall(String functionName, Token t) {
        super(RUNTIME_CALL);
        this.functionName = functionName;
        setStartToken(t);
        setType(Object.class);
    }

    /** A call of the built-in function name with the given arguments, made under parent. */
    ASTruntimeCall(Node parent, String name, Node[] args) {
        this(name, parent == null ? null : parent.getStartToken());
        simpleReference = true;
        if (parent != null) {
            jjtSetParent(parent);
            setParser(parent.parser);
        }
        setArguments(makeParams(args));
    }

    /** A call of the given static page method with the given arguments, made under parent. */
    ASTruntimeCall(Node parent, Method m, Node[] args) {
        this(parent, m.getName(), args);
        arguments.setMethod(m);
        setType(m.getReturnType());
    }

    private ASTfuncparams makeParams(Node[] args) {
        ASTfuncparams p = new ASTfuncparams(cfml40TreeConstants.JJTFUNCPARAMS);
        p.setParser(parser);
        p.setStartToken(getStartToken());
        for (int i = 0; args != null && i < args.length; i++) {
            // an absent optional attribute (cfparam DEFAULT) is passed as null
            p.jjtAddChild(args[i] != null ? args[i] : new ASTliteral(null, this), i);
        }
        return p;
    }

    public String getFunctionName() {
        return functionName;
    }

    void setSimpleReference(boolean b) {
        simpleReference = b;
    }

    /** Is the function named without a stem (f(x) rather than a.f(x))? */
    boolean hasSimpleReference() {
        return simpleReference;
    }

    void setArguments(ASTfuncparams p) {
        arguments = p;
        p.jjtSetParent(this);
        p.setFunctionName(functionName);
        children = p.children;
    }

    ASTfuncparams getParameters() {
        if (arguments != null) {
            // the call's children may have been replaced by a tree pass
            arguments.children = children;
        }
        return arguments;
    }

    Class pageClass() {
        NeoTranslationContext tc = getTranslationContext();
        if (tc != null && tc.getBaseClass() != null) {
            return tc.getBaseClass();
        }
        return EvaluateEngine.cfPageClass != null ? EvaluateEngine.cfPageClass
            : (EvaluateEngine.cfPageClass = EvaluateEngine.classForName("coldfusion.runtime.CFPage"));
    }

    /** Is this a call of a built-in function, a method of the page class? */
    boolean isBuiltin() {
        if (!simpleReference) {
            return false;
        }
        if (arguments != null && arguments.getMethod() != null) {
            return true;
        }
        Map methods = ExprNode.getMethodMap(pageClass());
        return methods.containsKey(functionName) || methods.containsKey("1" + functionName + "Varadic");
    }

    /**
     * The method of pageClass this call runs: the one of its name taking as many arguments, or
     * else its varadic form, which takes them all as one String array.
     */
    Method getMethod(Class pageClass) throws MethodNotFoundException {
        ASTfuncparams params = getParameters();
        if (params != null && params.getMethod() != null) {
            return params.getMethod();
        }
        if (!simpleReference) {
            // a method of the stem's value, not of the page
            throw new MethodNotFoundException(functionName, getStartToken());
        }
        int count = params == null ? 0 : params.getParamCount();
        Map methods = ExprNode.getMethodMap(pageClass);
        Method m = (Method) methods.get(count + functionName);
        boolean varadic = false;
        if (m == null) {
            m = (Method) methods.get("1" + functionName + "Varadic");
            varadic = m != null;
        }
        if (m == null) {
            throw new MethodNotFoundException(functionName, getStartToken());
        }
        if (params != null) {
            params.isVaradic = varadic;
            params.setMethod(m);
        }
        setType(m.getReturnType());
        return m;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        if (getStem() != null && !isBuiltin()) {
            getStem().accept(visitor);
        }
        walkChildren(visitor);
    }

    public String toString() {
        return super.toString() + " " + functionName + "()";
    }
}

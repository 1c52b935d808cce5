/*
 * Base for reference nodes that the parser chains into dotted, bracketed and method-call forms.
 * The static factories split a token image on dots into a root simple reference plus a structure
 * reference holding the remaining keys, or, for a method call, a runtime call named by the last
 * segment. Each link records the one it is applied to as its stem, kept both in a field and as the
 * STEM named attribute.
 */
package coldfusion.compiler;

import java.util.StringTokenizer;

public abstract class VariableReference extends ExprNode {

    static final int ARRAY_REFERENCE = 10000;
    static final int RUNTIME_CALL = 10001;
    static final int VARIABLE_REFERENCE = 10002;
    static final int STRUCT_REFERENCE = 10003;
    static final int LOCAL_REFERENCE = 10004;
    static final int STATIC_REFERENCE = 10005;
    static final int FIELD_REFERENCE = 10006;

    // True if this reference is the leaf of a chain.
    // True: a.b.c[i]; 'c' is the leaf.
    // False: a.b.c[i]; 'a' and 'b' are false.
    boolean isLeafReference = true;
    /**
     * The reference this one is applied to, such as a in a.b; setStem and setNamedAttribute keep
     * it equal to the STEM attribute.
     */
    private VariableReference stem;

    protected VariableReference(int id) {
        super(id);
    }

    public VariableReference getStem() {
        return stem;
    }

    void setStem(VariableReference stem) {
        this.stem = stem;
        setNamedAttribute("STEM", stem);
    }

    static VariableReference createSimpleReference(Token t, VariableReference root, CFMLParserBase parser) {
        return resolveStructOperators(root, t, parser, /* isMethodCall */false);
    }

    static ASTarrayReference createArrayReference(Token t, ExprNode index, VariableReference root, cfml40 parser) {
        return new ASTarrayReference(resolveStructOperators(root, t, parser, /* isMethodCall */false), index);
    }

    static VariableReference createMethodCall(Token t, ASTfuncparams param, VariableReference root, cfml40 parser) {
        ASTruntimeCall result = (ASTruntimeCall)resolveStructOperators(root, t, parser, /* isMethodCall */true);
        result.setArguments(param);
        return result;
    }

    /**
     * With no root, a.b.c gives simple reference a and structure [B, C]; the call a.b.foo gives a,
     * structure [B] and call foo; the call foo gives call foo whose stem is a simple reference
     * foo. Keys are upper-cased, but root and function names are not.
     */
    private static VariableReference resolveStructOperators(VariableReference root, Token t, CFMLParserBase parser,
                                                            boolean isMethodCall) {
        VariableReference result = null;
        String functionName = null;
        boolean hasNoDots = t.image.indexOf('.') == -1;
        boolean isSimpleReference = hasNoDots && root == null;
        // A trailing dot, as in a.b., is rejected before any node is built.
        if (t.image.endsWith(".")) {
            throw new InvalidEndDotException(t);
        }
        if (hasNoDots && root == null) {
            result = new ASTsimpleVariableReference(t);
            if (isMethodCall)
                functionName = t.image;
        }
        else {
            StringTokenizer tokenizer = new StringTokenizer(t.image, ".");
            if (root == null) {
                Token tPrime = Token.copyToken(t);
                tPrime.image = nextToken(tokenizer);
                root = new ASTsimpleVariableReference(tPrime);
            }
            // A method call saves the last segment for the function name, so a.foo has zero keys
            // and its call hangs directly on a.
            int nStructKeys = isMethodCall ? tokenizer.countTokens() - 1 : tokenizer.countTokens();
            if (nStructKeys > 0) {
                String[] keys = new String[nStructKeys];
                for (int i = 0; i < nStructKeys; i++) {
                    keys[i] = nextToken(tokenizer).toUpperCase();
                }
                result = new ASTstructureReference(keys);
            }
            if (isMethodCall)
                functionName = nextToken(tokenizer);
        }
        if (root != null && result != null) {
            // associate root and result
            associateParent(root, result);
        }
        // A plain reference must have produced a node: .a with no root yields root a, leaves no
        // keys, and throws here.
        if (!isMethodCall && result == null)
            throw new IllegalStateException("result == null");
        if (isMethodCall) {
            ASTruntimeCall resultPrime = new ASTruntimeCall(functionName, t);
            resultPrime.setSimpleReference(isSimpleReference);
            if (result != null) {
                associateParent(result, resultPrime);
            }
            else {
                if (root == null) {
                    Token tPrime = Token.copyToken(t);
                    tPrime.image = functionName;
                    root = new ASTsimpleVariableReference(tPrime);
                }
                associateParent(root, resultPrime);
            }
            result = resultPrime;
        }
        result.setParser(parser);
        result.setStartToken(t);
        return result;
    }

    void setParser(CFMLParserBase p) {
        // The parser is pushed down the whole stem chain, so setting it on the outermost node
        // reaches every link.
        if (stem != null) {
            stem.setParser(p);
        }
        super.setParser(p);
    }

    public void setNamedAttribute(String key, Node value) {
        super.setNamedAttribute(key, value);
        // Keeps the stem field in step when STEM is replaced from outside, as Treewalker.postorder
        // does when a walked attribute comes back as a different node.
        if ("STEM".equals(key) && value instanceof VariableReference) {
            stem = (VariableReference)value;
        }
    }

    private static void associateParent(VariableReference root, VariableReference leaf) {
        // The leaf takes root's old parent and records root as its stem; root's parent becomes the
        // leaf, and root is no longer a leaf.
        leaf.jjtSetParent(root.jjtGetParent());
        leaf.setStem(root);
        root.jjtSetParent(leaf);
        root.isLeafReference = false;
    }

    private static String nextToken(StringTokenizer tokenizer) {
        // Running out of segments surfaces as a ParseException instead of NoSuchElementException.
        try {
            return tokenizer.nextToken();
        }
        catch (Exception e) {
            throw ParseException.wrap(e, null);
        }
    }
    
    public static class InvalidEndDotException extends ParseException {
        InvalidEndDotException(Token t) {
            super(t);
        }
    }

}

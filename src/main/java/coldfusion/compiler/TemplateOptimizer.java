/*
 * Rewrites parsed template trees node by node as a TreeTransformer. Operator subtrees whose
 * operands are all literals are folded into one literal, and nested concatenations are merged into
 * one node. Comparisons against a literal become a _compare runtime call whose result is tested
 * against zero, simple variable references are marked for declaration, and suppressed text, empty
 * try blocks and empty script blocks are dropped by returning null. All work happens in transform,
 * which dispatches on the node id. The _compare overloads are resolved once, at class
 * initialization, through lazily cached Class objects.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.Cast;

import java.lang.reflect.Method;

final class TemplateOptimizer implements TreeTransformer {
    public Node preTransform(Node n) {
        return n;
    }

    public Node transform(Node n) {

        // Every case rebinds n to whatever its helper returns, which can be a new literal or null;
        // ids with no case come back untouched. 10001 here and 10002 below have the same values as
        // VariableReference.RUNTIME_CALL and VARIABLE_REFERENCE.
        switch (n.id) {
        case ASToperator.CONCAT:
            n = flatten((ExprNode)n);
            // flattened nodes are folded as well
        case ASToperator.ADD:
        case ASToperator.SUBTRACT:
        case ASToperator.MOD:
        case ASToperator.MULTIPLY:
        case ASToperator.DIVIDE:
        case ASToperator.INT_DIVIDE:
        case ASToperator.POWER:
        case ASToperator.EQV:
        case ASToperator.IMP:
        case ASToperator.XOR:
        case ASToperator.NOT:
        case ASToperator.NEGATE:
        case ASToperator.AND:
        case ASToperator.OR:
        case ASToperator.CONTAINS:
        case ASToperator.DOES_NOT_CONTAIN:
        case ASToperator.CAST:
        case 10001:
            n = fold((ExprNode)n);
            break;
        case ASToperator.LT:
        case ASToperator.LTE:
        case ASToperator.GT:
        case ASToperator.GTE:
        case ASToperator.EQ:
        case ASToperator.NEQ:
        case ASToperator.LT_OP:
        case ASToperator.LTE_OP:
        case ASToperator.GT_OP:
        case ASToperator.GTE_OP:
        case ASToperator.EQ_OP:
        case ASToperator.NEQ_OP: {
            n = fold((ExprNode)n);
            // 27 is the literal node id
            if (n.id != 27) {
                // Only a comparison that is still an operator after folding has two operands for
                // transformCompare to rewrite.
                transformCompare((ASToperator)n);
            }
            break;
        }
        case 10002:
            n = variable((ASTsimpleVariableReference)n);
            break;
        case 0:
            n = pcdata((ASTpcdata)n);
            break;
        case 11:
            n = cftry((ASTcftry)n);
            break;
        case 4:
            n = cfscript(n);
            break;
        }

        return n;
    }

    private void transformCompare(ASToperator op) {
        // if a comparison operation has a string literal as a child, that
        // string literal will either be an int or double, in which case it
        // can be optimized, or it will be a string, in which case we need
        // to use the _compare() methods

        int i;
        // The left operand is tried before the right; an operand qualifies only if it is a literal
        // whose first token is not an expression node, and with neither qualifying the operator is
        // left as it is.
        if (op.subexpr(0).id == 27
            && !(((ASTliteral)op.subexpr(0)).tokens.elementAt(0) instanceof ExprNode)) {
            i = 0;
        }
        else if (op.subexpr(1).id == 27
            && !(((ASTliteral)op.subexpr(1)).tokens.elementAt(0) instanceof ExprNode)) {
            i = 1;
        }
        else {
            return;
        }

        ExprNode lhs;
        ASTliteral child = (ASTliteral)op.subexpr(i);
        // String literals are tried as numbers: "5" parses to 5.0, so the literal becomes a double
        // and a double overload is chosen; "abc" makes Cast._double throw, and the String overload
        // is used instead.
        if (child.getType() == (stringClass == null ? (stringClass = classForName("java.lang.String"))
                                : stringClass)) {
            String s = (String)child.tokens.get(0);
            try {
                double d = Cast._double(s);
                child.tokens.set(0, new Double(d));
                child.setType(double.class);
                // With the literal on the left (i == 0) the overload takes the double first,
                // otherwise second, so argument order follows operand order.
                lhs = new ASTruntimeCall(op,
                                        i == 0 ? compareD2O : compareO2D,
                                        op.children);
            }
            catch (Exception e) {
                lhs = new ASTruntimeCall(op,
                                        i == 0 ? compareS2O : compareO2S,
                                        op.children);
            }
        }
        else {
            // A literal of any other type goes to the double overloads without conversion.
            lhs = new ASTruntimeCall(op,
                                    i == 0 ? compareD2O : compareO2D,
                                    op.children);
        }
        // The first child becomes the _compare call and the second a literal 0.0, so a LT "5" ends
        // up comparing _compare(a, 5.0) with zero under the same operator.
        op.jjtAddChild(lhs, 0);
        op.jjtAddChild(new ASTliteral(new Double(0.0), op), 1);
    }

    private Node fold(ExprNode n) {
        // A node with no children passes this check and is evaluated too.
        int count = n.jjtGetNumChildren();
        for (int i = 0; i < count; i++) {
            if (n.jjtGetChild(i).id != 27)
                return n;
        }
        // if all the children are literals, fold the literal evaluation
        // of the tree at optimize time
        if (n.getType().isPrimitive() || n.getType() == (stringClass == null ? (stringClass = classForName("java.lang.String"))
                : stringClass)) {
            try {
                Object value = EvaluateEngine.evaluateNode(n);
                if (value instanceof String) {
                    String s = (String)value;
                    // strings longer than the literal limit are not folded
                    if (s.length() > literalLimit) {
                        return n;
                    }
                }
                // The literal takes n's parent and its start and end tokens, so it covers the same
                // source span as the subtree it replaces.
                ASTliteral literal = new ASTliteral(value, n.jjtGetParent());
                literal.setStartToken(n.getStartToken());
                literal.setEndToken(n.getEndToken());
                return literal;
            }
            catch (Exception e) {
                // it couldn't be folded, so return the original node
                return n;
            }
        }
        return n;
    }

    /**
     * A folded string of 16383 characters becomes a literal; one of 16384 keeps the original tree.
     */
    static final int literalLimit = 16383;

    private ExprNode variable(ASTsimpleVariableReference var) {
        // every time we see a reference to a variable we make a note
        // that it should be declared
        var.declareVariable(var.getCodegenVariableName());
        return var;
    }

    private ExprNode flatten(ExprNode node) {

        // count children
        int count = 0;
        // First pass sizes the result: a child with the same operator id contributes its own
        // children and any other child counts once, so CONCAT(CONCAT(a, b), c) gives 3.
        for (int i = 0; i < node.children.length; i++) {
            if (node.children[i].id == node.id) {
                count += node.children[i].children.length;
            }
            else {
                count++;
            }
        }

        // flatten the tree
        Node[] children = node.children;
        // Clearing children makes jjtAddChild build a new array, while the old one, kept in the
        // local, is still being read.
        node.children = null;
        // Filling runs from the last slot down, so operand order is kept: c goes to 2, b to 1, a
        // to 0. Only one level is lifted; under Treewalker.postorder, inner CONCAT nodes are
        // already flat before their parent is seen.
        for (int i = children.length - 1; i >= 0; i--) {
            if (children[i].id == node.id) {
                for (int j = children[i].children.length - 1; j >= 0; j--) {
                    Node child = children[i].children[j];
                    count--;
                    node.jjtAddChild(child, count);
                    child.jjtSetParent(node);
                }
            }
            else {
                Node child = children[i];
                count--;
                node.jjtAddChild(child, count);
                child.jjtSetParent(node);
            }
        }
        return node;
    }

    Node pcdata(ASTpcdata pcdata) {

        int wsSetting = pcdata.getWhitespaceManagementSetting();
        // A checkForSilentTag result of 2 drops the text; returning null makes
        // Treewalker.postorder remove it from its parent, as with the empty try and script cases
        // below.
        if (pcdata.checkForSilentTag(wsSetting)
            == 2) {

            // Do not output this whitespace
            return null;
        }
        // return the original one if not tossing it
        return pcdata;
    }

    Node cftry(ASTcftry cftry) {
        // remove empty tries
        if (cftry.isEmptyTry()) {
            return null;
        }
        return cftry;
    }

    Node cfscript(Node cfscript) {
        // remove empty scripts
        if (cfscript.jjtGetNumChildren() == 0)
            return null;
        return cfscript;
    }

    /**
     * The four CfJspPage._compare overloads, (double, Object), (Object, double), (String, Object)
     * and (Object, String), are looked up once; transformCompare picks one by the literal's side
     * and type.
     */
    static final Method compareD2O = JavaAssembler.getStaticMethod(TemplateOptimizer.cfJspPageClass == null ? (TemplateOptimizer.cfJspPageClass = classForName("coldfusion.runtime.CfJspPage")) : TemplateOptimizer.cfJspPageClass,
                                                                   "_compare",
                                                                   new Class[] {double.class, TemplateOptimizer.objectClass == null ? (TemplateOptimizer.objectClass = classForName("java.lang.Object")) : TemplateOptimizer.objectClass});
    static final Method compareO2D = JavaAssembler.getStaticMethod(TemplateOptimizer.cfJspPageClass == null ? (TemplateOptimizer.cfJspPageClass = classForName("coldfusion.runtime.CfJspPage")) : TemplateOptimizer.cfJspPageClass,
                                                                   "_compare",
                                                                   new Class[] {TemplateOptimizer.objectClass == null ? (TemplateOptimizer.objectClass = classForName("java.lang.Object")) : TemplateOptimizer.objectClass, double.class});
    static final Method compareS2O = JavaAssembler.getStaticMethod(TemplateOptimizer.cfJspPageClass == null ? (TemplateOptimizer.cfJspPageClass = classForName("coldfusion.runtime.CfJspPage")) : TemplateOptimizer.cfJspPageClass,
                                                                   "_compare",
                                                                   new Class[] {TemplateOptimizer.stringClass == null ? (TemplateOptimizer.stringClass = classForName("java.lang.String")) : TemplateOptimizer.stringClass, TemplateOptimizer.objectClass == null ? (TemplateOptimizer.objectClass = classForName("java.lang.Object")) : TemplateOptimizer.objectClass});
    static final Method compareO2S = JavaAssembler.getStaticMethod(TemplateOptimizer.cfJspPageClass == null ? (TemplateOptimizer.cfJspPageClass = classForName("coldfusion.runtime.CfJspPage")) : TemplateOptimizer.cfJspPageClass,
                                                                   "_compare",
                                                                   new Class[] {TemplateOptimizer.objectClass == null ? (TemplateOptimizer.objectClass = classForName("java.lang.Object")) : TemplateOptimizer.objectClass, TemplateOptimizer.stringClass == null ? (TemplateOptimizer.stringClass = classForName("java.lang.String")) : TemplateOptimizer.stringClass});

    /**
     * These caches have no initializer, because one would run after the Method fields above and
     * reset to null the classes those fields had already cached.
     */
    static Class cfJspPageClass;
    static Class objectClass;
    static Class stringClass;

    /**
     * ClassNotFoundException becomes NoClassDefFoundError, an unchecked error, so the lookup can
     * sit inside field initializers and expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

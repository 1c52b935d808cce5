package coldfusion.compiler;

import coldfusion.runtime.Cast;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * Prepares expression trees for ExprAssembler. Run by Treewalker.postorder after SemanticAnalyzer
 * (and before TemplateOptimizer), so the children of a node are already prepared when transform
 * sees it.
 *
 * ExprAssembler emits operands without converting them, so here:
 * - every expression node gets a static type (Object unless something better is known);
 * - built-in calls are bound to their page method, whose return type becomes the call's type;
 * - the operands of arithmetic, logical, string and concatenation operators are converted to the
 *   type the operator's instructions or helper take, by inserting cast nodes (id 226);
 * - a literal holds one token whose value agrees with the literal's type: literals made of several
 *   pieces ("a#x#b") become a concatenation, and embedded expressions are prepared too;
 * - an expression written to the output is a String, a returned value and an assigned value are
 *   references;
 * - a script statement that is a list of statements becomes a block (id 4).
 */
final class ExprVisitor implements TreeTransformer {

    static final int LITERAL = 27;
    static final int CAST = 226;
    static final int CONCAT = 202;
    static final int BLOCK = 4;

    private final NeoTranslationContext tc;
    private final Class pageClass;

    ExprVisitor() {
        this(null);
    }

    ExprVisitor(NeoTranslationContext tc) {
        this.tc = tc;
        Class base = tc == null ? null : tc.getBaseClass();
        this.pageClass = base != null ? base
                : (cfPageClass != null ? cfPageClass : (cfPageClass = classForName("coldfusion.runtime.CFPage")));
    }

    public Node preTransform(Node n) {
        return n;
    }

    public Node transform(Node n) {
        if (n == null) {
            return null;
        }
        if (n instanceof ASTliteral) {
            literal((ASTliteral) n);
        } else if (n instanceof ASTcfscriptStatement) {
            statement((ASTcfscriptStatement) n);
        } else if (n instanceof ASTcfreturn) {
            // the value is returned with areturn
            referenceAttribute(n, "RVAL");
        } else if (n instanceof ASToutputExpression) {
            // #expr# written to the output
            if (n.children != null && n.children.length > 0 && n.children[0] instanceof ExprNode) {
                coerceChild(n, 0, StringClass);
            }
        } else if (n instanceof ASTruntimeCall) {
            runtimeCall((ASTruntimeCall) n);
        } else if (n instanceof ASToperator) {
            operator((ExprNode) n);
        }
        if (n instanceof ExprNode && ((ExprNode) n).getType() == null) {
            ((ExprNode) n).setType(ObjectClass);
        }
        return n;
    }

    // ------------------------------------------------------------------ statements

    private void statement(ASTcfscriptStatement s) {
        switch (s.getStatementType()) {
            case ASTcfscriptStatement.ASSIGNMENT:
                // the value goes straight to the runtime setters, which take an Object
                referenceAttribute(s, "RVAL");
                break;
            case ASTcfscriptStatement.STATEMENT_LIST:
                // a list of statements (an initializer spelled out by SemanticAnalyzer) runs as a
                // plain block
                s.id = BLOCK;
                break;
            default:
                break;
        }
    }

    /**
     * Makes the named expression attribute a reference type, boxing a primitive value.
     */
    private void referenceAttribute(Node n, String key) {
        Node value = n.getNamedAttribute(key);
        if (!(value instanceof ExprNode)) {
            return;
        }
        ExprNode expr = (ExprNode) value;
        Class t = typeOf(expr);
        if (t.isPrimitive() && t != void.class) {
            n.setNamedAttribute(key, castNode(n, expr, ObjectClass));
        }
    }

    // ------------------------------------------------------------------ calls

    private void runtimeCall(ASTruntimeCall call) {
        if (call.isBuiltin()) {
            Method m = call.getMethod(pageClass);
            if (m != null) {
                call.setType(m.getReturnType());
                return;
            }
        }
        if (call.getType() == null) {
            call.setType(ObjectClass);
        }
    }

    // ------------------------------------------------------------------ operators

    private void operator(ExprNode op) {
        int id = op.id;
        Class t = op.getType();
        int count = op.jjtGetNumChildren();
        switch (id) {
            case ASToperator.ADD: // + - * and unary minus work on the operator's own type
            case ASToperator.SUBTRACT:
            case ASToperator.MULTIPLY:
            case ASToperator.NEGATE:
                t = numericType(t);
                op.setType(t);
                coerceChildren(op, count, t);
                break;
            case ASToperator.DIVIDE: // / and ^ go through double (or BigDecimal) helpers
            case ASToperator.POWER:
                t = t == BigDecimalClass ? BigDecimalClass : doubleClass;
                op.setType(t);
                coerceChildren(op, count, t);
                break;
            case ASToperator.MOD: // MOD and \ take and give int
            case ASToperator.INT_DIVIDE:
                op.setType(intClass);
                coerceChildren(op, count, intClass);
                break;
            case ASToperator.EQV: // EQV, IMP, XOR, NOT work on 0/1 ints
            case ASToperator.IMP:
            case ASToperator.XOR:
            case ASToperator.NOT:
                if (t != booleanClass && t != intClass) {
                    t = booleanClass;
                }
                op.setType(t);
                coerceChildren(op, count, t);
                break;
            case ASToperator.AND: // AND, OR leave one of their operands as the result
            case ASToperator.OR:
                if (t == null || t == void.class) {
                    t = booleanClass;
                }
                op.setType(t);
                coerceChildren(op, count, t);
                break;
            case CONCAT:
                op.setType(StringClass);
                coerceChildren(op, count, StringClass);
                break;
            case ASToperator.CONTAINS: // CONTAINS, DOES NOT CONTAIN compare strings
            case ASToperator.DOES_NOT_CONTAIN:
                op.setType(booleanClass);
                coerceChildren(op, count, StringClass);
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
            case ASToperator.NEQ_OP:
                // comparisons convert their operands themselves and give 0/1
                op.setType(booleanClass);
                break;
            case CAST:
                if (t == null) {
                    op.setType(ObjectClass);
                }
                break;
            case ASToperator.PRE_INCREMENT: // ++ and --: the operand itself is emitted, the runtime applies the operator
            case ASToperator.PRE_DECREMENT:
            case ASToperator.POST_INCREMENT:
            case ASToperator.POST_DECREMENT:
                // The operand is read through a numeric cast. The reference under it then finds
                // the operator two levels up (ExprAssembler.isIncrDecrOperand) and uses the
                // increment or decrement form of its runtime read.
                t = numericType(t);
                op.setType(t);
                if (count > 0 && op.jjtGetChild(0) instanceof ExprNode) {
                    ExprNode operand = (ExprNode) op.jjtGetChild(0);
                    if (operand.id != CAST) {
                        op.jjtAddChild(castNode(op, operand, t), 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static Class numericType(Class t) {
        if (t == BigDecimalClass || t == intClass || t == longClass || t == floatClass || t == doubleClass) {
            return t;
        }
        return doubleClass;
    }

    private void coerceChildren(Node op, int count, Class to) {
        for (int i = 0; i < count; i++) {
            if (op.jjtGetChild(i) instanceof ExprNode) {
                coerceChild(op, i, to);
            }
        }
    }

    /**
     * Puts a cast node between the parent and its i-th child when the child's type is not the
     * wanted one.
     */
    private void coerceChild(Node parent, int i, Class to) {
        ExprNode child = (ExprNode) parent.jjtGetChild(i);
        if (typeOf(child) == to) {
            return;
        }
        parent.jjtAddChild(castNode(parent, child, to), i);
    }

    /**
     * A cast node (id 226) of the given type over the expression, placed under parent. The
     * expression is re-parented to it only if it hung under parent; a node shared with another
     * place keeps its parent.
     */
    private ExprNode castNode(Node parent, ExprNode expr, Class to) {
        ASToperator cast = new ASToperator(CAST);
        Node oldParent = expr.jjtGetParent();
        cast.jjtAddChild(expr, 0);
        if (oldParent != parent && oldParent != null) {
            expr.jjtSetParent(oldParent);
        }
        cast.jjtSetParent(parent);
        cast.setType(to);
        cast.setStartToken(expr.getStartToken());
        return cast;
    }

    private static Class typeOf(ExprNode e) {
        Class t = e.getType();
        if (t == null) {
            e.setType(ObjectClass);
            t = ObjectClass;
        }
        return t;
    }

    // ------------------------------------------------------------------ literals

    private void literal(ASTliteral lit) {
        Vector tokens = lit.tokens;
        if (tokens == null) {
            return;
        }
        // embedded expressions are not children, so the walk does not reach them by itself
        for (int i = 0; i < tokens.size(); i++) {
            Object o = tokens.elementAt(i);
            if (o instanceof Node) {
                Node t = Treewalker.postorder((Node) o, this);
                if (t != null) {
                    t.jjtSetParent(lit);
                }
                tokens.setElementAt(t, i);
            }
        }
        if (tokens.size() == 0) {
            tokens.addElement("");
            lit.setType(StringClass);
            return;
        }
        if (tokens.size() > 1) {
            // "a#x#b": one concatenation of String pieces, the literal's only token
            ASToperator concat = new ASToperator(CONCAT);
            concat.jjtSetParent(lit);
            concat.setType(StringClass);
            concat.setStartToken(lit.getStartToken());
            int n = 0;
            for (int i = 0; i < tokens.size(); i++) {
                Object o = tokens.elementAt(i);
                ExprNode piece;
                if (o instanceof ExprNode) {
                    piece = (ExprNode) o;
                    if (typeOf(piece) != StringClass) {
                        piece = castNode(lit, piece, StringClass);
                    }
                    piece.jjtSetParent(concat);
                } else {
                    String s = o == null ? "" : Cast._String(o);
                    ASTliteral text = new ASTliteral(s, concat);
                    text.setType(StringClass);
                    text.setStartToken(lit.getStartToken());
                    piece = text;
                }
                concat.jjtAddChild(piece, n++);
            }
            tokens.removeAllElements();
            tokens.addElement(concat);
            lit.setType(StringClass);
            return;
        }
        Object value = tokens.elementAt(0);
        Class t = lit.getType();
        if (value instanceof ExprNode) {
            // "#x#" alone: the literal passes the expression's value on as it is (an attribute
            // value="#arr#" gets the array itself)
            lit.setType(typeOf((ExprNode) value));
            return;
        }
        if (value == null) {
            if (t == null || t.isPrimitive()) {
                lit.setType(ObjectClass);
            }
            return;
        }
        if (value instanceof String) {
            if (t == null || t == void.class) {
                lit.setType(StringClass);
            } else if (t.isPrimitive()) {
                try {
                    tokens.setElementAt(Cast._cast(value, t), 0);
                } catch (RuntimeException ex) {
                    lit.setType(StringClass);
                }
            } else if (!t.isAssignableFrom(StringClass)) {
                lit.setType(StringClass);
            }
            return;
        }
        Class prim = primitiveOf(value);
        if (prim != null) {
            // the constant is pushed as a primitive, so the literal has that primitive type
            if (t == null || !t.isPrimitive() || t == void.class) {
                lit.setType(prim);
            } else if (t != prim) {
                try {
                    tokens.setElementAt(Cast._cast(value, t), 0);
                } catch (RuntimeException ex) {
                    lit.setType(prim);
                }
            }
            return;
        }
        if (value instanceof BigDecimal || value instanceof java.math.BigInteger) {
            if (t == null || t.isPrimitive() || !t.isAssignableFrom(value.getClass())) {
                lit.setType(value.getClass());
            }
            return;
        }
        // any other constant is carried as its string form
        tokens.setElementAt(Cast._String(value), 0);
        if (t == null || t.isPrimitive() || !t.isAssignableFrom(StringClass)) {
            lit.setType(StringClass);
        }
    }

    private static Class primitiveOf(Object v) {
        if (v instanceof Double) return doubleClass;
        if (v instanceof Integer) return intClass;
        if (v instanceof Boolean) return booleanClass;
        if (v instanceof Long) return longClass;
        if (v instanceof Float) return floatClass;
        if (v instanceof Short) return short.class;
        if (v instanceof Byte) return byte.class;
        if (v instanceof Character) return char.class;
        return null;
    }

    // ------------------------------------------------------------------ classes

    static final Class ObjectClass = Object.class;
    static final Class StringClass = String.class;
    static final Class BigDecimalClass = BigDecimal.class;
    static final Class booleanClass = boolean.class;
    static final Class intClass = int.class;
    static final Class longClass = long.class;
    static final Class floatClass = float.class;
    static final Class doubleClass = double.class;
    static Class cfPageClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

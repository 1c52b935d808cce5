package coldfusion.compiler;

import java.util.Vector;

/**
 * A constant: a string, a number as written, true or false, or a value folded at compile time.
 * tokens holds the value (more entries, strings or expression nodes, are joined as a string).
 */
public class ASTliteral extends ExprNode {

    Vector tokens = new Vector();

    public ASTliteral(int id) {
        super(id);
    }

    /** A literal of the given value, typed after it (a Double is a double, and so on). */
    public ASTliteral(Object value) {
        super(cfml40TreeConstants.JJTLITERAL);
        tokens.addElement(value);
        setType(typeOf(value));
    }

    /** A literal standing in the tree under parent. */
    public ASTliteral(Object value, Node parent) {
        this(value);
        if (parent != null) {
            jjtSetParent(parent);
            setParser(parent.parser);
            setStartToken(parent.getStartToken());
        }
    }

    static Class typeOf(Object value) {
        if (value == null) {
            return Object.class;
        }
        if (value instanceof String) {
            return String.class;
        }
        if (value instanceof Double) {
            return double.class;
        }
        if (value instanceof Boolean) {
            return boolean.class;
        }
        if (value instanceof Integer) {
            return int.class;
        }
        if (value instanceof Long) {
            return long.class;
        }
        if (value instanceof Float) {
            return float.class;
        }
        return value.getClass();
    }

    /** Sets the value of a literal made by the parser. */
    void setValue(Object value) {
        tokens.removeAllElements();
        tokens.addElement(value);
        setType(typeOf(value));
    }

    Object getValue() {
        return tokens.size() == 1 ? tokens.elementAt(0) : null;
    }

    /** Is this a single constant string? */
    boolean isConstantString() {
        return tokens.size() == 1 && tokens.elementAt(0) instanceof String;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        for (int i = 0; i < tokens.size(); i++) {
            Object o = tokens.elementAt(i);
            if (o instanceof Node) {
                ((Node) o).accept(visitor);
            }
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        for (int i = 0; i < tokens.size(); i++) {
            Object o = tokens.elementAt(i);
            sb.append(o instanceof String ? " \"" + o + "\"" : " " + o);
        }
        return sb.toString();
    }
}

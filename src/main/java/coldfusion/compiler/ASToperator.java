package coldfusion.compiler;

/**
 * An operator applied to its children. The id tells the operation:
 * <pre>
 * 200 +   201 -   202 &amp; (concatenation, any number of operands)   203 MOD   204 *   205 /
 * 206 \   207 ^   209 EQV   210 IMP   213 XOR   214 NOT   215 unary -   216 AND   217 OR
 * 218 LT  219 LTE  220 GT  221 GTE  222 EQ  223 NEQ  224 CONTAINS  225 DOES NOT CONTAIN
 * 226 cast of the operand to the node's type
 * 227 &lt;  228 &lt;=  229 &gt;  230 &gt;=  235 ==  236 !=   (the script forms of the comparisons)
 * 231 ++x  232 --x  233 x++  234 x--
 * </pre>
 * The operator token keeps the source position and, for the comparisons and arithmetic, tells
 * the constant folder which operator was written.
 */
public class ASToperator extends ExprNode {

    static final int ADD = 200;
    static final int SUBTRACT = 201;
    static final int CONCAT = 202;
    static final int MOD = 203;
    static final int MULTIPLY = 204;
    static final int DIVIDE = 205;
    static final int INT_DIVIDE = 206;
    static final int POWER = 207;
    static final int EQV = 209;
    static final int IMP = 210;
    static final int XOR = 213;
    static final int NOT = 214;
    static final int NEGATE = 215;
    static final int AND = 216;
    static final int OR = 217;
    static final int LT = 218;
    static final int LTE = 219;
    static final int GT = 220;
    static final int GTE = 221;
    static final int EQ = 222;
    static final int NEQ = 223;
    static final int CONTAINS = 224;
    static final int DOES_NOT_CONTAIN = 225;
    static final int CAST = 226;
    static final int LT_OP = 227;
    static final int LTE_OP = 228;
    static final int GT_OP = 229;
    static final int GTE_OP = 230;
    static final int PRE_INCREMENT = 231;
    static final int PRE_DECREMENT = 232;
    static final int POST_INCREMENT = 233;
    static final int POST_DECREMENT = 234;
    static final int EQ_OP = 235;
    static final int NEQ_OP = 236;

    private Token operator;

    public ASToperator(int id) {
        super(id);
    }

    void setOperator(Token t, int id, Class type) {
        operator = t;
        this.id = id;
        if (type != null) {
            setType(type);
        }
    }

    public Token getOperator() {
        return operator;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }

    public String toString() {
        return "operator " + id + (operator == null ? "" : " '" + operator.image + "'")
            + (getStartToken() == null ? "" : "@" + getStartToken().beginLine + ":" + getStartToken().beginColumn);
    }
}

package coldfusion.compiler;

/**
 * Raised when an expression that must be known at compile time (a tag attribute, a case value)
 * depends on runtime values.
 */
public class NonConstantExpressionException extends ParseException {
    public Node node;

    public NonConstantExpressionException(Node node) {
        super(node == null ? null : node.getStartToken());
        this.node = node;
    }
}

package coldfusion.compiler;

/**
 * A variable reference with index expressions, such as a[i][j].
 */
public interface IndexedVariable extends NamedAttributeNode {

    void addIndex(ExprNode index);

    ExprNode getIndex(int i);
}

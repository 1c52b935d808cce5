package coldfusion.compiler;

/**
 * A pass over the tree run by Treewalker.postorder. preTransform sees a node before its subtrees,
 * transform after them; what each returns takes the node's place, and null removes it.
 */
public interface TreeTransformer {

    Node preTransform(Node n);

    Node transform(Node n);
}

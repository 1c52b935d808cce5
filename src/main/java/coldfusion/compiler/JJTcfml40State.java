package coldfusion.compiler;

import java.util.Stack;
import java.util.Vector;

/**
 * The node stack the parser builds the tree on. Each open node scope has a mark: the nodes pushed
 * above it become the node's children when the scope closes. peekNode(int) and popNode(true)
 * stay within the innermost open scope, which is how the search for the start tag of an end tag
 * is kept inside the construct being parsed.
 */
public class JJTcfml40State {
    private Vector nodes;
    private Stack marks;
    private int sp;        // number of nodes on the stack
    private int mk;        // current mark
    private boolean node_created;

    public JJTcfml40State() {
        nodes = new Vector();
        marks = new Stack();
        sp = 0;
        mk = 0;
    }

    /** Did the last closed scope make a node? */
    public boolean nodeCreated() {
        return node_created;
    }

    public void reset() {
        nodes.removeAllElements();
        marks.removeAllElements();
        sp = 0;
        mk = 0;
    }

    public Node rootNode() {
        return (Node) nodes.elementAt(0);
    }

    public void pushNode(Node n) {
        nodes.addElement(n);
        ++sp;
    }

    public Node popNode() {
        if (--sp < mk) {
            mk = ((Integer) marks.pop()).intValue();
        }
        Node n = (Node) nodes.elementAt(nodes.size() - 1);
        nodes.removeElementAt(nodes.size() - 1);
        return n;
    }

    /**
     * With withinScope set, only a node of the innermost open scope may be popped; an empty
     * scope is an IllegalStateException.
     */
    public Node popNode(boolean withinScope) {
        if (withinScope && sp <= mk) {
            throw new IllegalStateException("no node in the current scope");
        }
        return popNode();
    }

    public Node peekNode() {
        return (Node) nodes.elementAt(nodes.size() - 1);
    }

    /**
     * The node depth places below the top, 0 being the top. Past the nodes of the innermost open
     * scope it throws ArrayIndexOutOfBoundsException.
     */
    public Node peekNode(int depth) {
        if (depth < 0 || depth >= sp - mk) {
            throw new ArrayIndexOutOfBoundsException(depth);
        }
        return (Node) nodes.elementAt(sp - 1 - depth);
    }

    /** Number of nodes pushed in the current scope. */
    public int nodeArity() {
        return sp - mk;
    }

    public void clearNodeScope(Node n) {
        while (sp > mk) {
            popNode();
        }
        mk = ((Integer) marks.pop()).intValue();
    }

    public void openNodeScope(Node n) {
        marks.push(new Integer(mk));
        mk = sp;
        n.jjtOpen();
    }

    /** Makes the top num nodes the children of n and pushes n. */
    public void closeNodeScope(Node n, int num) {
        mk = ((Integer) marks.pop()).intValue();
        while (num-- > 0) {
            Node c = popNode();
            c.jjtSetParent(n);
            n.jjtAddChild(c, num);
        }
        n.jjtClose();
        pushNode(n);
        node_created = true;
    }

    /** When condition holds, makes the nodes of the scope the children of n and pushes n. */
    public void closeNodeScope(Node n, boolean condition) {
        if (condition) {
            int a = nodeArity();
            mk = ((Integer) marks.pop()).intValue();
            while (a-- > 0) {
                Node c = popNode();
                c.jjtSetParent(n);
                n.jjtAddChild(c, a);
            }
            n.jjtClose();
            pushNode(n);
            node_created = true;
        } else {
            mk = ((Integer) marks.pop()).intValue();
            node_created = false;
        }
    }
}

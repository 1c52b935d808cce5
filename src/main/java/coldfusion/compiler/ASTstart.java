package coldfusion.compiler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * The root of a page's tree. Its children are the page's statements; for a component or
 * interface its attributes are those of the cfcomponent (cfinterface) tag.
 */
public class ASTstart extends TagNode {

    /** Most nodes a statement list may weigh before it is split into factored methods. */
    static final int FACTOR_LIMIT = 2500;
    /** About how many nodes go into one factored method. */
    static final int FACTOR_CHUNK = 1000;

    /** The factored statement runs of the page, by method name. */
    Map factoredNodes;

    public ASTstart(int id) {
        super(id);
    }

    public boolean isComponent() {
        return parser != null && parser.isComponent();
    }

    public boolean isInterface() {
        return parser != null && parser.isInterface();
    }

    /**
     * Moves runs of statements of the page (and of large tag bodies outside functions) into
     * FactoredNodeAggregation nodes wherever a statement list outgrows FACTOR_LIMIT nodes, and
     * records them in factored by method name.
     */
    void factorNodes(Map factored) {
        factor(this, factored);
    }

    private int factor(Node n, Map factored) {
        if (n instanceof ASTfunctionDefinition) {
            return 1;
        }
        int w = 1;
        for (int i = 0; n.children != null && i < n.children.length; i++) {
            if (n.children[i] != null) {
                w += factor(n.children[i], factored);
            }
        }
        w += attributeWeight(n);
        if ((n == this || n instanceof TagBodyNode) && w > FACTOR_LIMIT) {
            split((StatementNode) n, factored);
            w = weight(n);
        }
        return w;
    }

    private static int attributeWeight(Node n) {
        int w = 0;
        Enumeration names = n.getAttrNames();
        while (names != null && names.hasMoreElements()) {
            Node a = n.getNamedAttribute(names.nextElement().toString());
            if (a != null && a != n) {
                w += weight(a);
            }
        }
        return w;
    }

    static int weight(Node n) {
        int w = 1;
        for (int i = 0; n.children != null && i < n.children.length; i++) {
            if (n.children[i] != null) {
                w += weight(n.children[i]);
            }
        }
        if (n instanceof ASTliteral) {
            return w;
        }
        return w + attributeWeight(n);
    }

    private void split(StatementNode owner, Map factored) {
        List result = new ArrayList();
        List chunk = new ArrayList();
        int chunkWeight = 0;
        Node[] kids = owner.children;
        for (int i = 0; i < kids.length; i++) {
            Node c = kids[i];
            if (c instanceof ASTfunctionDefinition || c instanceof FactoredNodeAggregation) {
                flush(owner, chunk, result, factored);
                chunkWeight = 0;
                result.add(c);
                continue;
            }
            chunk.add(c);
            chunkWeight += weight(c);
            if (chunkWeight >= FACTOR_CHUNK) {
                flush(owner, chunk, result, factored);
                chunkWeight = 0;
            }
        }
        flush(owner, chunk, result, factored);
        owner.children = (Node[]) result.toArray(new Node[result.size()]);
    }

    private void flush(StatementNode owner, List chunk, List result, Map factored) {
        if (chunk.isEmpty()) {
            return;
        }
        if (chunk.size() > 1 && isSelfContained(chunk)) {
            FactoredNodeAggregation agg = new FactoredNodeAggregation("_factor" + factored.size(), owner);
            for (int i = 0; i < chunk.size(); i++) {
                agg.jjtAddChild((Node) chunk.get(i), i);
            }
            agg.setStartToken(((Node) chunk.get(0)).getStartToken());
            agg.setEndToken(((Node) chunk.get(chunk.size() - 1)).getEndToken());
            factored.put(agg.callSite, agg);
            result.add(agg);
        } else {
            result.addAll(chunk);
        }
        chunk.clear();
    }

    /**
     * Can the nodes run in a method of their own? Not when a break, continue or rethrow in them
     * refers to a statement outside them.
     */
    private static boolean isSelfContained(List chunk) {
        for (int i = 0; i < chunk.size(); i++) {
            if (!isSelfContained((Node) chunk.get(i), chunk)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSelfContained(Node n, List chunk) {
        Node target = null;
        boolean jumps = false;
        if (n instanceof ASTcfbreak
            || (n instanceof ASTcfscriptStatement && ((ASTcfscriptStatement) n).getStatementType() == ASTcfscriptStatement.CONTINUE)) {
            target = ((StatementNode) n).getEnclosingStatement();
            jumps = true;
        } else if (n instanceof ASTcfrethrow) {
            target = ((ASTcfrethrow) n).getTryParent();
            jumps = true;
        }
        if (jumps && (target == null || !within(target, chunk))) {
            return false;
        }
        for (int i = 0; n.children != null && i < n.children.length; i++) {
            if (n.children[i] != null && !isSelfContained(n.children[i], chunk)) {
                return false;
            }
        }
        if (n instanceof ASTcftry) {
            ASTcftry t = (ASTcftry) n;
            for (int i = 0; i < t.catchBlocks.size(); i++) {
                if (!isSelfContained((Node) t.catchBlocks.elementAt(i), chunk)) {
                    return false;
                }
            }
        }
        if (n instanceof ASTcfscriptStatement) {
            Node e = n.getNamedAttribute("ELSE");
            if (e != null && !isSelfContained(e, chunk)) {
                return false;
            }
        }
        return true;
    }

    private static boolean within(Node target, List chunk) {
        for (Node n = target; n != null; n = n.jjtGetParent()) {
            if (chunk.contains(n)) {
                return true;
            }
        }
        return false;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}

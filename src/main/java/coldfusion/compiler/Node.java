package coldfusion.compiler;

import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Base of every node of the CFML syntax tree. A node has a kind (id), ordered children, a
 * parent, the tokens it starts and ends at, the parser that built it, and named subtrees
 * (see NamedAttributeNode).
 * <p>
 * Node ids below 100 are those of cfml40TreeConstants; 100 and 101 are FactoredNodeAggregation
 * and TagBodyNode; 200 and up are operators (ASToperator); 10000 and up are variable references
 * (VariableReference).
 */
public abstract class Node implements NamedAttributeNode {

    public int id;
    public Node[] children;
    protected Node parent;
    CFMLParserBase parser;
    private Token startToken;
    private Token endToken;
    private Map namedAttributes;

    protected Node(int id) {
        this.id = id;
    }

    // ---- tree structure (the JJTree node protocol)

    void jjtOpen() {
    }

    void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /**
     * Puts n at index i, growing the child array as needed, and makes this node its parent.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node[] c = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
        if (n != null) {
            n.parent = this;
        }
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return children == null ? 0 : children.length;
    }

    // ---- position and context

    void setParser(CFMLParserBase p) {
        parser = p;
    }

    public CFMLParserBase getParser() {
        return parser;
    }

    /** The translation context of the parse that built this node; null for Evaluate(). */
    NeoTranslationContext getTranslationContext() {
        return parser == null ? null : parser.translationContext;
    }

    /** A node the compiler made (no token of its own) starts where its parent does. */
    public Token getStartToken() {
        return startToken != null || parent == null ? startToken : parent.getStartToken();
    }

    public void setStartToken(Token t) {
        startToken = t;
    }

    public Token getEndToken() {
        return endToken != null ? endToken : startToken;
    }

    public void setEndToken(Token t) {
        endToken = t;
    }

    /** The line the node starts on, or -1 when it has no position. */
    public int getLine() {
        Token t = getStartToken();
        return t == null ? -1 : t.beginLine;
    }

    public int getColumn() {
        Token t = getStartToken();
        return t == null ? -1 : t.beginColumn;
    }

    /** The innermost function definition enclosing this node (not the node itself), or null. */
    public ASTfunctionDefinition getFunctionDef() {
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof ASTfunctionDefinition) {
                return (ASTfunctionDefinition) n;
            }
        }
        return null;
    }

    /** Is there a tag named tagName (any case) among the ancestors? */
    public boolean hasAncestor(String tagName) {
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof TagNode) {
                String name = ((TagNode) n).getTagName();
                if (name != null && name.equalsIgnoreCase(tagName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Should a variable read here have its single quotes escaped? True in the body of a tag that
     * asks for it (cfquery), unless a PreserveSingleQuotes call comes first on the way up.
     */
    public boolean isEscapeSingleQuotes() {
        Node from = this;
        for (Node n = parent; n != null; from = n, n = n.parent) {
            if (n instanceof ASTruntimeCall
                && "PreserveSingleQuotes".equalsIgnoreCase(((ASTruntimeCall) n).getFunctionName())) {
                return false;
            }
            if (n instanceof TagNode) {
                // only the tag's body, not its own attributes
                boolean inBody = false;
                for (int i = 0; n.children != null && i < n.children.length && !inBody; i++) {
                    inBody = n.children[i] == from;
                }
                return inBody && ((TagNode) n).escapeSingleQuotes;
            }
        }
        return false;
    }

    // ---- named attributes

    public Enumeration getAttrNames() {
        if (namedAttributes == null || namedAttributes.isEmpty()) {
            return null;
        }
        return new Vector(namedAttributes.keySet()).elements();
    }

    public Node getNamedAttribute(String key) {
        return namedAttributes == null ? null : (Node) namedAttributes.get(key);
    }

    public void setNamedAttribute(String key, Node value) {
        if (value == null) {
            if (namedAttributes != null) {
                namedAttributes.remove(key);
            }
            return;
        }
        if (namedAttributes == null) {
            namedAttributes = new LinkedHashMap();
        }
        namedAttributes.put(key, value);
        value.parent = this;
    }

    // ---- constant attribute values

    /**
     * A token standing for the constant value of node, placed where node starts.
     */
    Token extractToken(ExprNode node) {
        String value = EvaluateEngine._String(node);
        Token start = node.getStartToken();
        Token t = start != null ? Token.copyToken(start) : new Token();
        if (start == null) {
            Token mine = getStartToken();
            if (mine != null) {
                t.beginLine = t.endLine = mine.beginLine;
                t.beginColumn = t.endColumn = mine.beginColumn;
            }
        }
        t.kind = cfml40Constants.Variable;
        t.image = value;
        return t;
    }

    /**
     * As extractToken(node); a missing attribute is reported as required by tagName.
     */
    Token extractToken(ExprNode node, String tagName, String attrName) {
        if (node == null) {
            throw new RequiredAttributesException(tagName.toUpperCase(), attrName);
        }
        return extractToken(node);
    }

    Token extractToken(ExprNode node, Token tagToken, String attrName) {
        return extractToken(node, tagToken == null ? "" : tagToken.image, attrName);
    }

    // ---- visitors

    /**
     * Shows this node to the visitor, then its children.
     */
    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }

    protected void walkChildren(JJTreeVisitor visitor) throws ParseException {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].accept(visitor);
                }
            }
        }
    }

    public String toString() {
        String name = id >= 0 && id < cfml40TreeConstants.jjtNodeName.length
                ? cfml40TreeConstants.jjtNodeName[id] : getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
        Token t = getStartToken();
        return t == null ? name : name + "@" + t.beginLine + ":" + t.beginColumn;
    }

    /** The subtree as indented text, for debugging. */
    public String dump(String prefix) {
        StringBuffer sb = new StringBuffer();
        dump(prefix, sb);
        return sb.toString();
    }

    void dump(String prefix, StringBuffer sb) {
        sb.append(prefix).append(toString()).append('\n');
        if (namedAttributes != null) {
            for (Iterator it = namedAttributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                sb.append(prefix).append("  ").append(e.getKey()).append(":\n");
                ((Node) e.getValue()).dump(prefix + "    ", sb);
            }
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].dump(prefix + "  ", sb);
                }
            }
        }
    }
}

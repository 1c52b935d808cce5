package coldfusion.compiler;

import java.util.Enumeration;
import java.util.Vector;

/**
 * cftry, or try in script. The children are the protected statements; the catch blocks are kept
 * apart in catchBlocks, in source order, and shown to tree passes as the named attributes
 * CATCH0, CATCH1, ...
 */
public class ASTcftry extends TagNode {

    Vector catchBlocks = new Vector();
    int tryCatchUniqueSuffix;
    private boolean cfscript;

    public ASTcftry(int id) {
        super(id);
    }

    void setCFScript(boolean b) {
        cfscript = b;
    }

    boolean isCFScript() {
        return cfscript;
    }

    void addCatch(ASTcfcatch c) {
        catchBlocks.addElement(c);
        c.jjtSetParent(this);
    }

    /** Nothing to protect: no statements in the try. */
    boolean isEmptyTry() {
        return children == null || children.length == 0;
    }

    /** The local that holds the exception being handled. */
    String getThrowableName() {
        return "__cfthrowable" + tryCatchUniqueSuffix;
    }

    /** The types the catch blocks handle, in catchBlocks order. */
    String[] getCatchTypes() {
        String[] types = new String[catchBlocks.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = ((ASTcfcatch) catchBlocks.elementAt(i)).getCatchType();
        }
        return types;
    }

    public Enumeration getAttrNames() {
        Vector names = new Vector();
        Enumeration e = super.getAttrNames();
        while (e != null && e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        for (int i = 0; i < catchBlocks.size(); i++) {
            names.addElement("CATCH" + i);
        }
        return names.elements();
    }

    private int catchIndex(String key) {
        if (key != null && key.startsWith("CATCH") && key.length() > 5) {
            try {
                int i = Integer.parseInt(key.substring(5));
                return i < catchBlocks.size() ? i : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public Node getNamedAttribute(String key) {
        int i = catchIndex(key);
        return i >= 0 ? (Node) catchBlocks.elementAt(i) : super.getNamedAttribute(key);
    }

    public void setNamedAttribute(String key, Node value) {
        int i = catchIndex(key);
        if (i >= 0) {
            if (value instanceof ASTcfcatch) {
                catchBlocks.setElementAt(value, i);
                value.jjtSetParent(this);
            }
            return;
        }
        super.setNamedAttribute(key, value);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
        for (int i = 0; i < catchBlocks.size(); i++) {
            ((Node) catchBlocks.elementAt(i)).accept(visitor);
        }
    }

    void dump(String prefix, StringBuffer sb) {
        super.dump(prefix, sb);
        for (int i = 0; i < catchBlocks.size(); i++) {
            ((Node) catchBlocks.elementAt(i)).dump(prefix + "  ", sb);
        }
    }
}

/*
 * Builds an array-index reference node around a stem reference. Its index expressions are kept in
 * a Vector and are also mirrored into named attributes called "INDEX0", "INDEX1" and so on.
 * addIndex appends an index and registers it under the next name. setNamedAttribute and
 * getNamedAttribute route those names to the Vector, so a pass that replaces an attribute also
 * replaces the matching index. Visiting reaches only this node and its stem.
 */
package coldfusion.compiler;

import java.util.Vector;

public final class ASTarrayReference extends VariableReference
implements IndexedVariable 
{

    protected Vector indices;


    ASTarrayReference(VariableReference stem) {
        super(ARRAY_REFERENCE);
        setStem(stem);
        // The stem is marked as no longer the end of the reference chain, because this node now
        // extends it.
        stem.isLeafReference = false;
        stem.jjtSetParent(this);
    }

    ASTarrayReference(VariableReference stem, ExprNode index) {
        this(stem);
        addIndex(index);
    }

    ASTarrayReference(VariableReference stem, ExprNode index, CFMLParserBase parser) {
        this(stem, index);
        setParser(parser);
    }


    public void addIndex(ExprNode nextIndex) {
        if(indices == null)
           indices = new Vector();
        indices.add(nextIndex);
        // The key is built from the position just filled: with two indices added, size() is 2
        // here, so the second index is stored as "INDEX1".
        setNamedAttribute((new StringBuffer()).append("INDEX").append(indices.size() - 1).toString(), nextIndex);
        nextIndex.jjtSetParent(this);
        // The node's type is Object, and the Class lookup is cached in the static objectClass
        // after the first call.
        setType(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")));
    }

    public void setNamedAttribute(String key, Node value) {
        if(key.startsWith("INDEX")) {
            // "INDEX" is five characters long, so the key "INDEX3" gives i = 3. Vector.set needs
            // that slot to exist already, which addIndex ensures by adding the index before
            // calling this.
            int i = Integer.parseInt(key.substring(5));
            indices.set(i, value);
        }
        super.setNamedAttribute(key, value);
    }

    public Node getNamedAttribute(String key) {
        if(key.startsWith("INDEX")) {
            int i = Integer.parseInt(key.substring(5));
            return (Node) indices.get(i);
        } else {
            return super.getNamedAttribute(key);
        }
    }

    public ExprNode getIndex(int i) {
        return (ExprNode) indices.elementAt(i);
    }

    void setParser(CFMLParserBase parser) {
        super.setParser(parser);
        // The three-argument constructor calls this only after addIndex, so indices is not null on
        // that path.
        int count = indices.size();
        for(int i = 0; i < count; i++)
           getIndex(i).setParser(parser);
 
    }

    public void accept(JJTreeVisitor cfml) throws ParseException {
        cfml.visit(this);
        // only the stem is visited; the children are not walked
        getStem().accept(cfml);
    }

    static Class classForName(String className) {
        try {
	    return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
	    throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class objectClass;

}

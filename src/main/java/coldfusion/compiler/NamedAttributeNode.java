package coldfusion.compiler;

import java.util.Enumeration;

/**
 * A node with subtrees kept by name (an assignment's LVAL and RVAL, a reference's STEM, a tag's
 * attribute values) besides its ordered children. Treewalker visits them after the children.
 */
public interface NamedAttributeNode {

    /** The names of the attributes held, or null when there are none. */
    Enumeration getAttrNames();

    Node getNamedAttribute(String key);

    /** Stores value under key; a null value removes the attribute. */
    void setNamedAttribute(String key, Node value);
}

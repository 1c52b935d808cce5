/*
 * Presents the matching children of one DOM node as a java.util.List that never caches them. size,
 * get, set, add and remove each walk the parent's child chain from the first child, filtering with
 * counts, so the list always follows the current DOM, and a loop of get calls costs time quadratic
 * in the number of children. Stored values go through XmlNodeList.toNode, which imports foreign
 * nodes, and each write raises modCount so iterators from AbstractList notice changes made through
 * this list.
 */
package coldfusion.xml;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The children of an element or document as a CFML array: XmlChildren (the child elements) or
 * XmlNodes (every child node). Items are {@link XmlNodeList}s. The view is live: setting, adding
 * and removing items changes the DOM, and an XML node from another document is imported first.
 * Indexes are 0-based here, as in java.util.List.
 */
public class XmlNodeArray extends AbstractList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Node parent;
    private final boolean caseSensitive;
    private final boolean elementsOnly;

    public XmlNodeArray(Node parent, boolean caseSensitive, boolean elementsOnly) {
        this.parent = parent;
        this.caseSensitive = caseSensitive;
        this.elementsOnly = elementsOnly;
    }

    public Node getParentNode() {
        return parent;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * When elementsOnly is false every node type counts, including text and comments.
     */
    private boolean counts(Node n) {
        return !elementsOnly || n.getNodeType() == Node.ELEMENT_NODE;
    }

    private List children() {
        List list = new ArrayList();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (counts(c)) {
                list.add(c);
            }
        }
        return list;
    }

    private Node child(int index) {
        if (index >= 0) {
            int i = 0;
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (counts(c) && i++ == index) {
                    return c;
                }
            }
        }
        // Reached both for a negative index and for one at or past the count of matching children.
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
    }

    public Object get(int index) {
        return new XmlNodeList(child(index), caseSensitive);
    }

    public int size() {
        int n = 0;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (counts(c)) {
                n++;
            }
        }
        return n;
    }

    public Object set(int index, Object value) {
        Node old = child(index);
        // index + 1 is passed so error messages name the 1-based CFML position.
        Node n = newChild(value, index + 1);
        try {
            // Assigning a node to its own slot changes nothing.
            if (n != old) {
                parent.replaceChild(n, old);
            }
        } catch (DOMException e) {
            throw new XmlProcessException("XML assignment", e);
        }
        modCount++;
        return new XmlNodeList(old, caseSensitive);
    }

    public void add(int index, Object value) {
        int size = size();
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        Node n = newChild(value, index + 1);
        try {
            // An index equal to size appends; otherwise the new node goes before the child now at
            // that index, and a node already in the tree is moved there per DOM rather than
            // copied.
            if (index == size) {
                parent.appendChild(n);
            } else {
                Node ref = child(index);
                if (ref != n) {
                    parent.insertBefore(n, ref);
                }
            }
        } catch (DOMException e) {
            throw new XmlProcessException("XML assignment", e);
        }
        modCount++;
    }

    public Object remove(int index) {
        Node old = child(index);
        // The removed node is detached but kept, and returned wrapped.
        parent.removeChild(old);
        modCount++;
        return new XmlNodeList(old, caseSensitive);
    }

    private Node newChild(Object value, int position) {
        Node n = XmlNodeList.toNode(value, XmlNodeList.ownerDocument(parent), String.valueOf(position));
        if (elementsOnly && n.getNodeType() != Node.ELEMENT_NODE) {
            throw new XmlAssignmentException(String.valueOf(position), "XmlChildren only holds XML elements.");
        }
        return n;
    }

    // ---- DOM access ----

    public Node item(int index) {
        // Returns null rather than throwing when the index is out of range, as DOM item methods
        // do.
        List c = children();
        return index < 0 || index >= c.size() ? null : (Node) c.get(index);
    }

    public int getLength() {
        return size();
    }

    public Document getOwnerDocument() {
        return XmlNodeList.ownerDocument(parent);
    }
}

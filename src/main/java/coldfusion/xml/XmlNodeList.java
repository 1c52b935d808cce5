/*
 * Wraps a list of DOM nodes and routes every key through three stages. indexKey turns numbers and
 * digit strings into 1-based positions in the list. special maps Xml* names to canonical constants
 * for getSpecial, putSpecial and removeSpecial, and any other key on an element or document names
 * children found by childElements. Only the first node answers property and child keys, and
 * assigned values pass through toNode, shared with XmlNodeArray, which imports nodes from other
 * documents. The list is fixed at construction except that putAt and index removal keep it in step
 * with the DOM changes they make.
 */
package coldfusion.xml;

import coldfusion.runtime.Cast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML object of CFML: one or more DOM nodes (a document, an element, the elements of one
 * name under a parent, an attribute, a text node...). It is neither a java.util.Map nor a List,
 * so that serializers tell it from structs and arrays; get, put, remove, containsKey and keySet
 * give the struct view of its first node that dot and bracket access use.
 * <p>
 * Keys of an element: XmlName, XmlNsPrefix, XmlNsURI, XmlText, XmlCData, XmlComment,
 * XmlAttributes (an {@link XmlNodeMap}), XmlChildren and XmlNodes (an {@link XmlNodeArray}),
 * XmlParent, XmlType, XmlValue, and the name of each child element, which gives all the children
 * of that name. Keys of a document: XmlRoot, XmlComment, XmlDocType, and the name of the root.
 * Other nodes have XmlName, XmlType, XmlValue and XmlText. A number n (1-based) gives the n-th node
 * of the list. The Xml* keys match without regard to case; element names do too unless the
 * document is case-sensitive. Changes write through to the DOM.
 * <p>
 * As text it is the markup of its first node (a document with its XML declaration).
 */
public class XmlNodeList implements NodeList, Serializable {

    private static final long serialVersionUID = 1L;

    static final String XML_NAME = "XmlName";
    static final String XML_NS_PREFIX = "XmlNsPrefix";
    static final String XML_NS_URI = "XmlNsURI";
    static final String XML_TEXT = "XmlText";
    static final String XML_CDATA = "XmlCData";
    static final String XML_COMMENT = "XmlComment";
    static final String XML_ATTRIBUTES = "XmlAttributes";
    static final String XML_CHILDREN = "XmlChildren";
    static final String XML_NODES = "XmlNodes";
    static final String XML_PARENT = "XmlParent";
    static final String XML_TYPE = "XmlType";
    static final String XML_VALUE = "XmlValue";
    static final String XML_ROOT = "XmlRoot";
    static final String XML_DOCTYPE = "XmlDocType";

    /**
     * special accepts a key only from the array for the node's type, so XmlRoot on an element is
     * no property and is looked up as a child name; getSpecial compares with ==, which is why
     * special returns the array entry and not the caller's string.
     */
    private static final String[] ELEMENT_KEYS = {XML_NAME, XML_NS_PREFIX, XML_NS_URI, XML_TEXT, XML_CDATA,
        XML_COMMENT, XML_ATTRIBUTES, XML_CHILDREN, XML_NODES, XML_PARENT, XML_TYPE, XML_VALUE};
    private static final String[] DOCUMENT_KEYS = {XML_ROOT, XML_COMMENT, XML_DOCTYPE, XML_NAME, XML_TYPE};
    private static final String[] NODE_KEYS = {XML_NAME, XML_TYPE, XML_VALUE, XML_TEXT, XML_PARENT};

    /**
     * Set at construction; after that only putAt and index removal change it, so DOM edits made
     * elsewhere are not reflected.
     */
    private final List nodes;
    private final boolean caseSensitive;

    public XmlNodeList(Node node, boolean caseSensitive) {
        this.nodes = new ArrayList(1);
        // A null node gives an empty list, for which getFirstNode returns null and the struct view
        // reads as empty.
        if (node != null) {
            nodes.add(node);
        }
        this.caseSensitive = caseSensitive;
    }

    public XmlNodeList(NodeList list, boolean caseSensitive) {
        // Items are copied now, so later changes to a live NodeList do not reach this object.
        int n = list == null ? 0 : list.getLength();
        this.nodes = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            nodes.add(list.item(i));
        }
        this.caseSensitive = caseSensitive;
    }

    /** A list of the DOM nodes given. */
    public XmlNodeList(List nodeList, boolean caseSensitive) {
        this.nodes = new ArrayList(nodeList == null ? 0 : nodeList.size());
        if (nodeList != null) {
            for (int i = 0; i < nodeList.size(); i++) {
                Object o = nodeList.get(i);
                // A wrapped item contributes only its first node; any other item must itself be a
                // Node or the cast fails.
                nodes.add(o instanceof XmlNodeList ? ((XmlNodeList) o).getFirstNode() : (Node) o);
            }
        }
        this.caseSensitive = caseSensitive;
    }

    public Node getFirstNode() {
        return nodes.isEmpty() ? null : (Node) nodes.get(0);
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** The n-th node (1-based) as an XML object of its own, or null. */
    public XmlNodeList getNodeAt(int n) {
        // With three nodes, 1 to 3 are valid and 0 or 4 give null.
        if (n < 1 || n > nodes.size()) {
            return null;
        }
        return new XmlNodeList((Node) nodes.get(n - 1), caseSensitive);
    }

    // ---- NodeList ----

    public Node item(int index) {
        return index < 0 || index >= nodes.size() ? null : (Node) nodes.get(index);
    }

    public int getLength() {
        return nodes.size();
    }

    // ---- struct view ----

    public Object get(Object key) {
        if (key == null) {
            return null;
        }
        // A positive index wins over every other reading, so get(2) and get("2") both give the
        // second node of the list, not a property of the first.
        int index = indexKey(key);
        if (index > 0) {
            return getNodeAt(index);
        }
        Node node = getFirstNode();
        if (node == null) {
            return null;
        }
        String k = key.toString();
        // Xml* properties are checked before child names, so a child element whose name equals one
        // of them ignoring case, such as xmlname, cannot be reached by key.
        String special = special(node, k);
        if (special != null) {
            return getSpecial(node, special);
        }
        // Child-name lookup applies only to elements and documents; on an attribute or text node
        // an unknown key gives null.
        if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
            List matches = childElements(node, k);
            if (!matches.isEmpty()) {
                return new XmlNodeList(matches, caseSensitive);
            }
        }
        return null;
    }

    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        int index = indexKey(key);
        if (index > 0) {
            // An index counts as present only if it falls within the list, regardless of the DOM.
            return index <= nodes.size();
        }
        Node node = getFirstNode();
        if (node == null) {
            return false;
        }
        String k = key.toString();
        if (special(node, k) != null) {
            return true;
        }
        return (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE)
                && !childElements(node, k).isEmpty();
    }

    /**
     * The names of the child elements (of a document, its root; of other nodes, their Xml*
     * properties), each once, in document order.
     */
    public Set keySet() {
        Node node = getFirstNode();
        Set keys = new LinkedHashSet();
        if (node == null) {
            return keys;
        }
        short type = node.getNodeType();
        // Elements and documents list child element names, leaving out the Xml* keys; other node
        // types list the fixed NODE_KEYS.
        if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE) {
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                // Duplicates are dropped by containsName: children a, A, a give [a] when
                // case-insensitive and [a, A] when case-sensitive.
                if (c.getNodeType() == Node.ELEMENT_NODE && !containsName(keys, c.getNodeName())) {
                    keys.add(c.getNodeName());
                }
            }
        } else {
            keys.addAll(java.util.Arrays.asList(NODE_KEYS));
        }
        return keys;
    }

    private boolean containsName(Set keys, String name) {
        if (caseSensitive) {
            return keys.contains(name);
        }
        for (Iterator it = keys.iterator(); it.hasNext();) {
            if (((String) it.next()).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // Rebuilds the key set on every call, walking all children.
        return keySet().size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Object put(Object key, Object value) {
        if (key == null) {
            throw new XmlAssignmentException("null", "A key is required.");
        }
        int index = indexKey(key);
        if (index > 0) {
            return putAt(index, value);
        }
        Node node = getFirstNode();
        if (node == null) {
            throw new XmlAssignmentException(key.toString(), "The XML object holds no node.");
        }
        String k = key.toString();
        // The previous value is read before writing; live views such as XmlChildren or
        // XmlAttributes returned this way show the DOM after the change.
        Object old = get(key);
        String special = special(node, k);
        try {
            if (special != null) {
                putSpecial(node, special, value);
            } else if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
                putChild(node, k, value);
            } else {
                throw new XmlAssignmentException(k, "This XML node has no such property.");
            }
        } catch (DOMException e) {
            throw new XmlProcessException("XML assignment", e);
        }
        return old;
    }

    public Object remove(Object key) {
        if (key == null) {
            return null;
        }
        Node node = getFirstNode();
        if (node == null) {
            return null;
        }
        // The empty-list check above runs first, so on an empty list an index key also gives null.
        int index = indexKey(key);
        if (index > 0) {
            if (index > nodes.size()) {
                return null;
            }
            // The node leaves both the list and its parent; one with no parent only leaves the
            // list.
            Node n = (Node) nodes.remove(index - 1);
            if (n.getParentNode() != null) {
                n.getParentNode().removeChild(n);
            }
            return new XmlNodeList(n, caseSensitive);
        }
        String k = key.toString();
        Object old = get(key);
        String special = special(node, k);
        if (special != null) {
            removeSpecial(node, special);
        } else if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
            // Every child of that name is removed, whereas put replaces only the first; the match
            // list is a separate ArrayList, so removing nodes does not disturb the loop.
            List matches = childElements(node, k);
            for (int i = 0; i < matches.size(); i++) {
                node.removeChild((Node) matches.get(i));
            }
        }
        return old;
    }

    /** Removes the children and attributes of an element, or the content of a document. */
    public void clear() {
        Node node = getFirstNode();
        if (node == null) {
            return;
        }
        // Every child node goes, text and comments included; on a document this takes the root as
        // well.
        while (node.getFirstChild() != null) {
            node.removeChild(node.getFirstChild());
        }
        if (node instanceof Element) {
            // Attributes are cleared through an XmlNodeMap over the element.
            new XmlNodeMap((Element) node, caseSensitive).clear();
        }
    }

    // ---- the Xml* properties ----

    /** The canonical name of an Xml* key the node has, or null. */
    private static String special(Node node, String key) {
        // A key shorter than four characters or not starting with xml in any case is never a
        // property, so such keys skip the scan.
        if (key.length() < 4 || !key.regionMatches(true, 0, "xml", 0, 3)) {
            return null;
        }
        short type = node.getNodeType();
        String[] keys = type == Node.ELEMENT_NODE ? ELEMENT_KEYS : type == Node.DOCUMENT_NODE ? DOCUMENT_KEYS : NODE_KEYS;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equalsIgnoreCase(key)) {
                return keys[i];
            }
        }
        return null;
    }

    private Object getSpecial(Node node, String key) {
        short type = node.getNodeType();
        // == is valid here because key is always a constant returned by special.
        if (key == XML_NAME) {
            return node.getNodeName();
        }
        if (key == XML_TYPE) {
            return typeName(type);
        }
        if (key == XML_NS_PREFIX) {
            String p = node.getPrefix();
            return p == null ? "" : p;
        }
        if (key == XML_NS_URI) {
            String u = node.getNamespaceURI();
            return u == null ? "" : u;
        }
        if (key == XML_VALUE) {
            // Elements have no DOM value, so XmlValue of an element is always empty; for other
            // nodes a null value becomes empty too.
            String v = type == Node.ELEMENT_NODE ? null : node.getNodeValue();
            return v == null ? "" : v;
        }
        if (key == XML_TEXT || key == XML_CDATA) {
            if (type != Node.ELEMENT_NODE) {
                String v = node.getNodeValue();
                return v == null ? "" : v;
            }
            // Only direct text counts: for <a>x<b>y</b>z</a> this gives xz, and XmlCData reads the
            // same text as XmlText.
            return directText(node);
        }
        if (key == XML_COMMENT) {
            // All direct comment children are joined in order with no separator.
            StringBuffer sb = new StringBuffer();
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.COMMENT_NODE) {
                    sb.append(c.getNodeValue());
                }
            }
            return sb.toString();
        }
        if (key == XML_ATTRIBUTES) {
            // The cast holds because XmlAttributes is only in ELEMENT_KEYS.
            return new XmlNodeMap((Element) node, caseSensitive);
        }
        if (key == XML_CHILDREN) {
            return new XmlNodeArray(node, caseSensitive, true);
        }
        if (key == XML_NODES) {
            return new XmlNodeArray(node, caseSensitive, false);
        }
        if (key == XML_PARENT) {
            // DOM attributes have no parent node, so an attribute's parent is its owner element;
            // with no parent the result is an empty string, not null.
            Node p = type == Node.ATTRIBUTE_NODE ? ((org.w3c.dom.Attr) node).getOwnerElement() : node.getParentNode();
            return p == null ? "" : (Object) new XmlNodeList(p, caseSensitive);
        }
        if (key == XML_ROOT) {
            Element root = ((Document) node).getDocumentElement();
            // A document without a root gives null here, unlike the empty strings returned for
            // other missing values.
            return root == null ? null : new XmlNodeList(root, caseSensitive);
        }
        if (key == XML_DOCTYPE) {
            Node dt = ((Document) node).getDoctype();
            return dt == null ? "" : (Object) new XmlNodeList(dt, caseSensitive);
        }
        return null;
    }

    static String typeName(short type) {
        String t = XmlProcessor.nodeTypeName(type);
        // A name ending in _NODE loses the suffix, e.g. ELEMENT_NODE gives ELEMENT; any other name
        // is kept.
        return t.endsWith("_NODE") ? t.substring(0, t.length() - 5) : t;
    }

    private static String directText(Node node) {
        StringBuffer sb = new StringBuffer();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            short t = c.getNodeType();
            if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) {
                sb.append(c.getNodeValue());
            } else if (t == Node.ENTITY_REFERENCE_NODE) {
                // Entity references are expanded through their text content.
                sb.append(c.getTextContent());
            }
        }
        return sb.toString();
    }

    private void putSpecial(Node node, String key, Object value) {
        short type = node.getNodeType();
        Document doc = ownerDocument(node);
        if (key == XML_TEXT || key == XML_CDATA) {
            String text = Cast._String(value);
            if (type != Node.ELEMENT_NODE) {
                if (type == Node.DOCUMENT_NODE) {
                    throw new XmlAssignmentException(key, "A document holds no text.");
                }
                node.setNodeValue(text);
                return;
            }
            // Existing text, CDATA and entity references are removed and one new node goes in
            // front, so other children keep their order: <a>x<b/>z</a> given XmlText t becomes
            // <a>t<b/></a>.
            removeText(node);
            Node t = key == XML_CDATA ? (Node) doc.createCDATASection(text) : doc.createTextNode(text);
            node.insertBefore(t, node.getFirstChild());
        } else if (key == XML_VALUE) {
            if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE) {
                throw new XmlAssignmentException(key, "Elements and documents have no value; use XmlText.");
            }
            node.setNodeValue(Cast._String(value));
        } else if (key == XML_COMMENT) {
            String text = Cast._String(value);
            // The node holds one comment after assignment: on a document it is placed first,
            // before the root; on an element it is appended after the last child.
            removeComments(node);
            Node c = doc.createComment(text);
            if (type == Node.DOCUMENT_NODE) {
                node.insertBefore(c, node.getFirstChild());
            } else {
                node.appendChild(c);
            }
        } else if (key == XML_ATTRIBUTES) {
            if (!(value instanceof Map)) {
                throw new XmlAssignmentException(key, "XmlAttributes takes a struct.");
            }
            XmlNodeMap attrs = new XmlNodeMap((Element) node, caseSensitive);
            // Assigning the element's own attribute map changes nothing; any other map is copied
            // before the existing attributes are cleared, and the copy is then written in.
            if (value != attrs && !(value instanceof XmlNodeMap && ((XmlNodeMap) value).getElement() == node)) {
                Map copy = new LinkedHashMap((Map) value);
                attrs.clear();
                attrs.putAll(copy);
            }
        } else if (key == XML_CHILDREN) {
            if (!(value instanceof List)) {
                throw new XmlAssignmentException(key, "XmlChildren takes an array of XML elements.");
            }
            // The list is copied and every item converted before the DOM is touched, since a live
            // XmlNodeArray of this same node would change as children are removed, and a bad item
            // throws before anything is removed.
            List items = new ArrayList((List) value);
            List newNodes = new ArrayList();
            for (int i = 0; i < items.size(); i++) {
                newNodes.add(toNode(items.get(i), doc, key));
            }
            for (Node c = node.getFirstChild(); c != null;) {
                Node next = c.getNextSibling();
                // Only element children missing from the new list are removed, while text and
                // comments stay; the rest are then appended in list order, so children a and b
                // assigned [b, c] end as b then c after the remaining text.
                if (c.getNodeType() == Node.ELEMENT_NODE && !newNodes.contains(c)) {
                    node.removeChild(c);
                }
                c = next;
            }
            for (int i = 0; i < newNodes.size(); i++) {
                node.appendChild((Node) newNodes.get(i));
            }
        } else if (key == XML_NAME && type == Node.ELEMENT_NODE) {
            String name = Cast._String(value);
            // Renaming keeps the element's namespace URI; other node types fall through to the
            // error branch.
            doc.renameNode(node, node.getNamespaceURI(), name);
        } else if (key == XML_ROOT) {
            putRoot((Document) node, toNode(value, (Document) node, key));
        } else {
            throw new XmlAssignmentException(key, "This property cannot be changed.");
        }
    }

    private void removeSpecial(Node node, String key) {
        if (key == XML_TEXT || key == XML_CDATA) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                removeText(node);
            } else if (node.getNodeType() != Node.DOCUMENT_NODE) {
                node.setNodeValue("");
            }
        } else if (key == XML_COMMENT) {
            removeComments(node);
        } else if (key == XML_ATTRIBUTES) {
            new XmlNodeMap((Element) node, caseSensitive).clear();
        } else if (key == XML_CHILDREN) {
            for (Node c = node.getFirstChild(); c != null;) {
                Node next = c.getNextSibling();
                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    node.removeChild(c);
                }
                c = next;
            }
        } else if (key == XML_NODES) {
            // XmlNodes removes every child, while XmlChildren above keeps text and comments.
            while (node.getFirstChild() != null) {
                node.removeChild(node.getFirstChild());
            }
        } else if (key == XML_ROOT) {
            Element root = ((Document) node).getDocumentElement();
            if (root != null) {
                node.removeChild(root);
            }
        } else {
            // Properties such as XmlName, XmlType and XmlParent cannot be removed.
            throw new XmlAssignmentException(key, "This property cannot be removed.");
        }
    }

    private static void removeText(Node node) {
        // The next sibling is saved first, since a removed node is no longer linked into the
        // chain.
        for (Node c = node.getFirstChild(); c != null;) {
            Node next = c.getNextSibling();
            short t = c.getNodeType();
            // Entity references go along with text, so directText reads empty afterwards.
            if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE || t == Node.ENTITY_REFERENCE_NODE) {
                node.removeChild(c);
            }
            c = next;
        }
    }

    private static void removeComments(Node node) {
        for (Node c = node.getFirstChild(); c != null;) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.COMMENT_NODE) {
                node.removeChild(c);
            }
            c = next;
        }
    }

    // ---- child elements ----

    /** The element children of node whose name is key (a document: its root). */
    private List childElements(Node node, String key) {
        List byName = new ArrayList();
        List byLocal = new ArrayList();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // A full-name match wins, and local names are used only when no child matches by full
            // name: key item finds <ns:item> children, but if a plain <item> exists only it is
            // returned.
            if (nameMatches(c.getNodeName(), key)) {
                byName.add(c);
            } else if (c.getLocalName() != null && nameMatches(c.getLocalName(), key)) {
                byLocal.add(c);
            }
        }
        // On a document the only element child is the root, so the key must match the root's name.
        return byName.isEmpty() ? byLocal : byName;
    }

    private boolean nameMatches(String name, String key) {
        return caseSensitive ? name.equals(key) : name.equalsIgnoreCase(key);
    }

    /**
     * Assigning an element to a child name replaces the first child of that name, or appends
     * it when there is none; on a document it replaces the root.
     */
    private void putChild(Node node, String key, Object value) {
        Document doc = ownerDocument(node);
        // The value is converted first, so a non-node value throws before the DOM changes.
        Node child = toNode(value, doc, key);
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            // On a document any child-name key replaces the root, whatever the name.
            putRoot((Document) node, child);
            return;
        }
        List matches = childElements(node, key);
        if (matches.isEmpty()) {
            node.appendChild(child);
        } else if (matches.get(0) != child) {
            node.replaceChild(child, (Node) matches.get(0));
        }
    }

    private static void putRoot(Document doc, Node root) {
        Element old = doc.getDocumentElement();
        if (old == null) {
            doc.appendChild(root);
        } else if (old != root) {
            doc.replaceChild(root, old);
        }
    }

    /**
     * Replaces the n-th node of the list in its parent, or with n one past the end, adds the new
     * node after the last one.
     */
    private Object putAt(int n, Object value) {
        // n may name a node in the list or the slot just past it, and an empty list has no parent
        // to add to; with three nodes, n from 1 to 4 is accepted.
        if (nodes.isEmpty() || n > nodes.size() + 1) {
            throw new XmlAssignmentException(String.valueOf(n), "The index is beyond the end of the XML element list.");
        }
        // For n one past the end, ref is the last node, the one the new node goes after.
        Node ref = (Node) nodes.get(Math.min(n, nodes.size()) - 1);
        Node parent = ref.getParentNode();
        if (parent == null) {
            throw new XmlAssignmentException(String.valueOf(n), "The XML node has no parent.");
        }
        Node child = toNode(value, ownerDocument(ref), String.valueOf(n));
        if (n <= nodes.size()) {
            if (child != ref) {
                parent.replaceChild(child, ref);
                // The list is updated along with the DOM so later index keys see the new node.
                nodes.set(n - 1, child);
            }
            return new XmlNodeList(ref, caseSensitive);
        }
        // insertBefore with a null reference node appends, so adding after a last child works too.
        parent.insertBefore(child, ref.getNextSibling());
        nodes.add(child);
        return null;
    }

    /** The DOM node of an XML value, taken into doc when it belongs to another document. */
    static Node toNode(Object value, Document doc, String key) {
        Node n = null;
        if (value instanceof XmlNodeList) {
            n = ((XmlNodeList) value).getFirstNode();
        } else if (value instanceof Node) {
            n = (Node) value;
        }
        // Documents and attributes cannot be placed as children, and a value that is not a node
        // leaves n null and is refused as well.
        if (n == null || n.getNodeType() == Node.DOCUMENT_NODE || n.getNodeType() == Node.ATTRIBUTE_NODE) {
            throw new XmlAssignmentException(key, "Only an XML element or node can be assigned here.");
        }
        if (doc != null && n.getOwnerDocument() != doc) {
            // A deep import copies the node and its subtree into doc, leaving the original in its
            // own document; with doc null no import is done.
            n = doc.importNode(n, true);
        }
        return n;
    }

    static Document ownerDocument(Node node) {
        return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    }

    /** 1-based index given as a number or digits, else 0. */
    private static int indexKey(Object key) {
        if (key instanceof Number) {
            double d = ((Number) key).doubleValue();
            // Only whole numbers from 1 to Integer.MAX_VALUE are indexes: 3.0 gives 3, while 2.5
            // and 0 give 0, meaning no index.
            return d >= 1 && d == Math.rint(d) && d <= Integer.MAX_VALUE ? (int) d : 0;
        }
        String s = key.toString().trim();
        // Nine digits always fit in an int, so parseInt cannot overflow; " 12 " gives 12 after
        // trimming, while 1e2, -1 and ten-digit strings give 0, and "0" parses to 0 and so is no
        // index either.
        if (s.length() == 0 || s.length() > 9) {
            return 0;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return 0;
            }
        }
        return Integer.parseInt(s);
    }

    // ---- identity and text ----

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof XmlNodeList)) {
            return false;
        }
        XmlNodeList other = (XmlNodeList) o;
        if (other.nodes.size() != nodes.size()) {
            return false;
        }
        for (int i = 0; i < nodes.size(); i++) {
            // Equality is node identity in the same order, not structural equality of the XML.
            if (nodes.get(i) != other.nodes.get(i)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        Node n = getFirstNode();
        // Hashes the first node's identity, which agrees with equals since equal lists share their
        // first node; an empty list gives 0.
        return n == null ? 0 : System.identityHashCode(n);
    }

    public String toString() {
        return XmlProcessor.serialize(getFirstNode());
    }

    /** The nodes of the list, read-only. */
    public List getNodes() {
        // A read-only view, so later changes made by putAt or index removal show through it.
        return Collections.unmodifiableList(nodes);
    }
}

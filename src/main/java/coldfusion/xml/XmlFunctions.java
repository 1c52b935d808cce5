package coldfusion.xml;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XmlNew, XmlElemNew and XmlChildPos.
 */
public final class XmlFunctions {

    private XmlFunctions() {
    }

    /** An empty document. */
    public static XmlNodeList XmlDocumentNew(boolean caseSensitive) {
        return new XmlNodeList(XmlProcessor.newDocument(), caseSensitive);
    }

    /**
     * A new element of the document, not yet placed in it. A prefixed name takes the namespace
     * the prefix has at the root element; an unprefixed name has no namespace.
     */
    public static XmlNodeList XmlElementNew(XmlNodeList docObj, String name) {
        Document doc = document(docObj, "XmlElemNew");
        try {
            Element e;
            int colon = name.indexOf(':');
            String uri = null;
            if (colon > 0 && doc.getDocumentElement() != null) {
                uri = doc.getDocumentElement().lookupNamespaceURI(name.substring(0, colon));
            }
            if (uri != null) {
                e = doc.createElementNS(uri, name);
            } else {
                e = doc.createElement(name);
            }
            return new XmlNodeList(e, docObj.isCaseSensitive());
        } catch (DOMException ex) {
            throw new XmlProcessException("XmlElemNew", ex);
        }
    }

    /** A new element of the document in the namespace given (none when it is empty). */
    public static XmlNodeList XmlElementNew(XmlNodeList docObj, String namespaceURI, String qualifiedName) {
        Document doc = document(docObj, "XmlElemNew");
        try {
            String uri = namespaceURI == null || namespaceURI.length() == 0 ? null : namespaceURI;
            Element e = doc.createElementNS(uri, qualifiedName);
            return new XmlNodeList(e, docObj.isCaseSensitive());
        } catch (DOMException ex) {
            throw new XmlProcessException("XmlElemNew", ex);
        }
    }

    /**
     * The 1-based position among the parent's child elements of the n-th child whose name is
     * childName exactly, or -1 when there is none.
     */
    public static int getNthChildIndex(XmlNodeList parentElem, String childName, int n) {
        Node parent = parentElem == null ? null : parentElem.getFirstNode();
        if (parent == null) {
            throw new XmlUnsupportedArgumentException("XmlChildPos", "XmlElement");
        }
        int position = 0;
        int found = 0;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            position++;
            if (c.getNodeName().equals(childName) && ++found == n) {
                return position;
            }
        }
        return -1;
    }

    private static Document document(XmlNodeList docObj, String function) {
        Node node = docObj == null ? null : docObj.getFirstNode();
        if (node == null) {
            throw new XmlUnsupportedArgumentException(function, "XmlDocument");
        }
        return XmlNodeList.ownerDocument(node);
    }
}

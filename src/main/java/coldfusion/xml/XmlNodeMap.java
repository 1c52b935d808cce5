/*
 * Presents an element's attributes as a map that reads and writes the DOM element directly, so it
 * never holds a stale copy. Every lookup goes through find, which tries the exact name first and,
 * when the map is not case-sensitive, then scans for a match that ignores case; get, containsKey,
 * put and remove all build on it. A new attribute gets a namespace chosen from its name's prefix.
 * Entry iteration walks a snapshot of the attribute nodes, so removing during iteration does not
 * shift positions.
 */
package coldfusion.xml;

import coldfusion.runtime.Cast;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The attributes of an element as a CFML struct (XmlAttributes): attribute name to value. It is
 * live: putting a key sets the attribute, removing it removes the attribute. Names match without
 * regard to case unless the document is case-sensitive. A prefixed name whose prefix is declared
 * in scope, and xmlns declarations, are set in their namespace.
 */
public class XmlNodeMap extends AbstractMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Element element;
    /**
     * Fixed at construction; when false, find falls back to matching names that ignore case.
     */
    private final boolean caseSensitive;

    public XmlNodeMap(Element element, boolean caseSensitive) {
        this.element = element;
        this.caseSensitive = caseSensitive;
    }

    public Element getElement() {
        return element;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * getAttributeNode gives the exact match, and it is the only path taken when case-sensitive.
     * Otherwise the first attribute in NamedNodeMap order whose qualified name matches ignoring
     * case wins: with both "ID" and "id" present, key "Id" returns whichever comes first.
     * Non-string keys match by toString; a null key gives null.
     */
    private Attr find(Object key) {
        if (key == null) {
            return null;
        }
        String name = key.toString();
        Attr a = element.getAttributeNode(name);
        if (a != null || caseSensitive) {
            return a;
        }
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr x = (Attr) attrs.item(i);
            if (x.getName().equalsIgnoreCase(name)) {
                return x;
            }
        }
        return null;
    }

    public Object get(Object key) {
        Attr a = find(key);
        return a == null ? null : a.getValue();
    }

    public boolean containsKey(Object key) {
        return find(key) != null;
    }

    /**
     * A null key is refused and a null value is stored as "". A match found by find, even one that
     * ignores case, is updated in place and keeps its name and namespace. For example, put("href",
     * "x") on an attribute "Href" rewrites "Href" and returns its old value.
     */
    public Object put(Object key, Object value) {
        if (key == null) {
            throw new XmlAssignmentException("null", "An attribute needs a name.");
        }
        String v = value == null ? "" : Cast._String(value);
        Attr a = find(key);
        try {
            if (a != null) {
                String old = a.getValue();
                a.setValue(v);
                return old;
            }
            String name = key.toString();
            // "xmlns" and "xmlns:p" are namespace declarations, so they go in the xmlns namespace
            // rather than in no namespace.
            if (name.equals(XMLConstants.XMLNS_ATTRIBUTE) || name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
                element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, v);
            } else {
                int colon = name.indexOf(':');
                String uri = null;
                // A name that starts with ":" gets no prefix handling. The "xml" prefix maps to
                // its fixed URI; any other prefix is looked up among the declarations in scope
                // here, and an undeclared prefix leaves uri null, so the name is set as a plain
                // attribute.
                if (colon > 0) {
                    String prefix = name.substring(0, colon);
                    uri = "xml".equals(prefix) ? XMLConstants.XML_NS_URI : element.lookupNamespaceURI(prefix);
                }
                if (uri != null) {
                    element.setAttributeNS(uri, name, v);
                } else {
                    element.setAttribute(name, v);
                }
            }
        } catch (DOMException e) {
            throw new XmlProcessException("XmlAttributes", e);
        }
        return null;
    }

    /**
     * Removes the node under its real name, even when find matched it ignoring case. The value
     * stays readable on the detached node and is returned.
     */
    public Object remove(Object key) {
        Attr a = find(key);
        if (a == null) {
            return null;
        }
        element.removeAttributeNode(a);
        return a.getValue();
    }

    /**
     * The nodes are copied to an array first because the NamedNodeMap is live: removing while
     * indexing it would shrink it and skip every other attribute.
     */
    public void clear() {
        NamedNodeMap attrs = element.getAttributes();
        Attr[] all = new Attr[attrs.getLength()];
        for (int i = 0; i < all.length; i++) {
            all[i] = (Attr) attrs.item(i);
        }
        for (int i = 0; i < all.length; i++) {
            element.removeAttributeNode(all[i]);
        }
    }

    public int size() {
        return element.getAttributes().getLength();
    }

    public Set entrySet() {
        return new AbstractSet() {
            public Iterator iterator() {
                NamedNodeMap attrs = element.getAttributes();
                // A snapshot taken when iteration starts: attributes added later are not visited,
                // and removals do not disturb the index.
                final Attr[] snapshot = new Attr[attrs.getLength()];
                for (int i = 0; i < snapshot.length; i++) {
                    snapshot[i] = (Attr) attrs.item(i);
                }
                return new Iterator() {
                    private int next;

                    public boolean hasNext() {
                        return next < snapshot.length;
                    }

                    public Object next() {
                        if (next >= snapshot.length) {
                            throw new NoSuchElementException();
                        }
                        final Attr a = snapshot[next++];
                        // The key is the qualified name as stored, prefix included. getValue reads
                        // the node each time and setValue writes it, so changes show in the
                        // document.
                        return new Map.Entry() {
                            public Object getKey() {
                                return a.getName();
                            }

                            public Object getValue() {
                                return a.getValue();
                            }

                            public Object setValue(Object value) {
                                String old = a.getValue();
                                a.setValue(value == null ? "" : Cast._String(value));
                                return old;
                            }

                            public boolean equals(Object o) {
                                if (!(o instanceof Map.Entry)) {
                                    return false;
                                }
                                Map.Entry e = (Map.Entry) o;
                                return a.getName().equals(e.getKey()) && a.getValue().equals(e.getValue());
                            }

                            public int hashCode() {
                                return a.getName().hashCode() ^ a.getValue().hashCode();
                            }
                        };
                    }

                    // Removes the node returned by the last next call. The owner check skips a
                    // node already detached, so removing the same entry twice does nothing the
                    // second time.
                    public void remove() {
                        if (next == 0) {
                            throw new IllegalStateException();
                        }
                        Attr a = snapshot[next - 1];
                        if (a.getOwnerElement() == element) {
                            element.removeAttributeNode(a);
                        }
                    }
                };
            }

            // Read live, so it can differ from the snapshot length if attributes change during
            // iteration.
            public int size() {
                return element.getAttributes().getLength();
            }
        };
    }
}

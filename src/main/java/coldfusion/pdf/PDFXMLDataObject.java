package coldfusion.pdf;

import coldfusion.runtime.Cast;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The data a cfpdfform populate puts into a form: field values collected from cfpdfformparam
 * tags (inside nested cfpdfsubform tags) or from a data struct, written as the form's data XML
 * (XFA datasets or XFDF) by a subclass.
 */
public abstract class PDFXMLDataObject {

    /** One level of a field's path: a subform (or field) name and its 1-based occurrence. */
    static final class Seg {
        final String name;
        final int index;

        Seg(String name, int index) {
            this.name = name;
            this.index = index < 1 ? 1 : index;
        }

        public String toString() {
            return index == 1 ? name : name + "[" + index + "]";
        }
    }

    /** A field value with the subforms it lies in. */
    static final class Param {
        final Seg[] path;
        final FormParamDetail detail;

        Param(Seg[] path, FormParamDetail detail) {
            this.path = path;
            this.detail = detail;
        }

        /** The segments of the subforms and of the field name (split at dots); the last carries the field's index. */
        List<Seg> segments() {
            List<Seg> segs = new ArrayList<Seg>();
            for (Seg s : path) {
                segs.add(s);
            }
            String[] names = detail.getName().split("\\.");
            for (int i = 0; i < names.length; i++) {
                segs.add(new Seg(names[i], i == names.length - 1 ? detail.getSequence() : 1));
            }
            return segs;
        }

        /** The value, a list box's selections joined by newlines. */
        String value() {
            if (detail.isListBox()) {
                StringBuilder sb = new StringBuilder();
                for (Object o : detail.getListBoxSelection()) {
                    sb.append(sb.length() == 0 ? "" : "\n").append(o);
                }
                return sb.toString();
            }
            return detail.getValue() == null ? "" : detail.getValue();
        }
    }

    protected final PDFDocument doc;
    private final LinkedList<Seg> subforms = new LinkedList<Seg>();
    final List<Param> params = new ArrayList<Param>();
    byte[] xml;

    protected PDFXMLDataObject(PDFDocument doc) {
        this.doc = doc;
    }

    public void pushSubform(String name, int index) {
        subforms.addLast(new Seg(name, index));
    }

    public void popSubform() {
        if (!subforms.isEmpty()) {
            subforms.removeLast();
        }
    }

    /** A field value of a cfpdfformparam, inside the subforms pushed so far. */
    public void addChildNode(String name, Object value, int index) {
        add(subforms.toArray(new Seg[subforms.size()]), name, value, index);
    }

    private void add(Seg[] path, String name, Object value, int index) {
        FormParamDetail detail;
        if (value instanceof List) {
            List<String> selections = new ArrayList<String>();
            for (Object o : (List) value) {
                selections.add(Cast._String(o));
            }
            detail = new FormParamDetail(name, selections, index);
        } else {
            detail = new FormParamDetail(name, value == null ? "" : Cast._String(value), index);
        }
        params.add(new Param(path, detail));
    }

    /**
     * Adds the values of a data struct (as XFAXMLtoCFStruct or XFDFXMLtoCFStruct build it):
     * nested structs are subforms; path holds the subforms around the struct.
     */
    public void buildFormParamsListFromDataFileStruct(Map struct, Vector path) {
        for (Iterator i = struct.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String key = String.valueOf(e.getKey());
            Object v = e.getValue();
            if (v instanceof Map) {
                path.add(new Seg(key, 1));
                buildFormParamsListFromDataFileStruct((Map) v, path);
                path.remove(path.size() - 1);
            } else if (v instanceof List && listsRepeat()) {
                List list = (List) v;
                for (int n = 0; n < list.size(); n++) {
                    Object item = list.get(n);
                    if (item instanceof Map) {
                        path.add(new Seg(key, n + 1));
                        buildFormParamsListFromDataFileStruct((Map) item, path);
                        path.remove(path.size() - 1);
                    } else {
                        add((Seg[]) path.toArray(new Seg[path.size()]), key, item, n + 1);
                    }
                }
            } else {
                add((Seg[]) path.toArray(new Seg[path.size()]), key, v, 1);
            }
        }
    }

    /** Whether a list in a data struct holds repeated elements (XFA) rather than a field's several values (XFDF). */
    abstract boolean listsRepeat();

    /** Builds the data XML from the values; overwritedata drops the form's present data. */
    public abstract void createFormXMLData(boolean overwritedata) throws PDFException, IOException;

    /** The data XML (built without overwriting when createFormXMLData was not called). */
    public byte[] getXML() throws PDFException, IOException {
        if (xml == null) {
            createFormXMLData(false);
        }
        return xml;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getName()).append(" [");
        for (Param p : params) {
            sb.append("\n  ");
            for (Seg s : p.path) {
                sb.append(s).append('/');
            }
            sb.append(p.detail);
        }
        return sb.append(params.isEmpty() ? "]" : "\n]").toString();
    }

    // ---- XML helpers of the data classes

    static Document parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
        } catch (Exception e) {
            throw new PDFFormException(e);
        }
    }

    static byte[] serialize(Node node) {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new PDFFormException(e);
        }
    }

    static List<Element> children(Node parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static String localName(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
    }
}

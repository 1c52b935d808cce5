package coldfusion.pdf;

import com.adobe.agl.util.ULocale;
import com.adobe.internal.pdfm.PDFM7Factory;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.ap.AppearanceService;
import com.adobe.internal.pdftoolkit.services.xfa.XFAService;
import com.adobe.internal.pdftoolkit.services.xfdf.XFDFService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the values into the XFA form's data (its xfa:datasets packet). A value's path names
 * data elements: subform names, then the field name; each with its occurrence. A path whose first
 * name is not an element under xfa:data is taken as relative, starting where that name first
 * occurs in the data (or under the data's single root element).
 */
public class XFADataXMLGenerator extends PDFXMLDataObject {

    static final String DATA_NS = "http://www.xfa.org/schema/xfa-data/1.0/";

    private final Map<String, FormParamDetail> formParamsMap = new LinkedHashMap<String, FormParamDetail>();

    public XFADataXMLGenerator(PDFDocument doc) {
        super(doc);
    }

    boolean listsRepeat() {
        return true;
    }

    /** The form's present data: its xfa:datasets element. */
    public String getOldDataXML() throws PDFException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XFAService.exportDataset(doc, out);
        return new String(out.toByteArray(), "UTF-8");
    }

    public void createFormXMLData(boolean overwritedata) throws PDFException, IOException {
        Document d = parse(overwritedata ? "<xfa:datasets xmlns:xfa=\"" + DATA_NS + "\"/>" : getOldDataXML());
        Element data = null;
        for (Element e : children(d.getDocumentElement())) {
            if (DATA_NS.equals(e.getNamespaceURI()) && "data".equals(e.getLocalName())) {
                data = e;
            }
        }
        if (data == null) {
            data = d.createElementNS(DATA_NS, "xfa:data");
            d.getDocumentElement().appendChild(data);
        }
        for (Param p : params) {
            List<Seg> segs = p.segments();
            Element at = data;
            if (nth(data, segs.get(0).name, 1) == null) {
                MatchedNode m = find(data, segs.get(0).name, 0);
                List<Element> roots = children(data);
                if (m != null) {
                    at = (Element) ((Node) m.getNode()).getParentNode();
                } else if (roots.size() == 1) {
                    at = roots.get(0);
                }
            }
            for (Seg s : segs) {
                Element next = nth(at, s.name, s.index);
                while (next == null) {
                    at.appendChild(d.createElementNS(null, s.name));
                    next = nth(at, s.name, s.index);
                }
                at = next;
            }
            while (at.getFirstChild() != null) {
                at.removeChild(at.getFirstChild());
            }
            at.appendChild(d.createTextNode(p.value()));
        }
        xml = serialize(d);
    }

    // the index-th (1-based) child element called name
    private static Element nth(Element parent, String name, int index) {
        int n = 0;
        for (Element e : children(parent)) {
            if (name.equals(localName(e)) && ++n == index) {
                return e;
            }
        }
        return null;
    }

    // the shallowest element called name below parent
    private static MatchedNode find(Element parent, String name, int depth) {
        MatchedNode best = null;
        for (Element e : children(parent)) {
            if (name.equals(localName(e))) {
                return new MatchedNode(e, depth + 1);
            }
            MatchedNode m = find(e, name, depth + 1);
            if (m != null && (best == null || m.getDepth() < best.getDepth())) {
                best = m;
            }
        }
        return best;
    }

    /** Keys the values by their form field names (name[occurrence - 1] joined by dots). */
    public void storeInFormParamsMap() {
        formParamsMap.clear();
        for (Param p : params) {
            StringBuilder name = new StringBuilder();
            for (Seg s : p.segments()) {
                name.append(name.length() == 0 ? "" : ".").append(s.name).append('[').append(s.index - 1).append(']');
            }
            formParamsMap.put(name.toString(), p.detail);
        }
    }

    /**
     * Sets the form's AcroForm fields (those of a static XFA form) to the stored values and
     * rebuilds their appearances, so that the values show once the form is flattened.
     */
    public void setAllPDFFieldAppearance() throws PDFException, IOException {
        Document d = parse("<xfdf xml:space=\"preserve\"><fields/></xfdf>");
        Element fields = children(d.getDocumentElement()).get(0);
        for (Map.Entry<String, FormParamDetail> e : formParamsMap.entrySet()) {
            Element field = d.createElement("field");
            field.setAttribute("name", e.getKey());
            FormParamDetail detail = e.getValue();
            if (detail.isListBox()) {
                for (Object o : detail.getListBoxSelection()) {
                    field.appendChild(d.createElement("value")).setTextContent(String.valueOf(o));
                }
            } else {
                field.appendChild(d.createElement("value")).setTextContent(detail.getValue() == null ? "" : detail.getValue());
            }
            fields.appendChild(field);
        }
        XFDFService.importFormData(doc, new ByteArrayInputStream(serialize(d)));
        AppearanceService.generateAppearances(doc, PDFM7Factory.getPdfFontSet(), ULocale.ROOT);
    }
}

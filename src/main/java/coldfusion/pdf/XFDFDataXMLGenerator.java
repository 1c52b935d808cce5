package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the values as XFDF for an AcroForm: one field element per value, named by its full
 * field name (subforms and name joined by dots), a list box with one value element per selection.
 * XFDF import sets only the fields it names, so overwritedata changes nothing here.
 */
public class XFDFDataXMLGenerator extends PDFXMLDataObject {

    public XFDFDataXMLGenerator(PDFDocument doc) {
        super(doc);
    }

    boolean listsRepeat() {
        return false;
    }

    public void createFormXMLData(boolean overwritedata) {
        Document d = parse("<xfdf xml:space=\"preserve\"><fields/></xfdf>");
        Element fields = children(d.getDocumentElement()).get(0);
        for (Param p : params) {
            StringBuilder name = new StringBuilder();
            for (Seg s : p.segments()) {
                name.append(name.length() == 0 ? "" : ".").append(s.name);
            }
            Element field = d.createElement("field");
            field.setAttribute("name", name.toString());
            if (p.detail.isListBox()) {
                for (Object o : p.detail.getListBoxSelection()) {
                    field.appendChild(d.createElement("value")).setTextContent(String.valueOf(o));
                }
            } else {
                field.appendChild(d.createElement("value")).setTextContent(p.value());
            }
            fields.appendChild(field);
        }
        xml = serialize(d);
    }
}

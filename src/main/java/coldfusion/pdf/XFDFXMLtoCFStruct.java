/*
 * Reads XFDF text into a struct keyed by each field's name attribute. parseXMLtoCF locates the
 * fields element, then put recurses through nested field elements, so the struct's nesting follows
 * the field nesting.
 */
package coldfusion.pdf;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Turns XFDF into a struct of its fields: a field with child fields becomes a struct of them, a
 * field with several values an array of them, any other field its value.
 */
public class XFDFXMLtoCFStruct {

    /**
     * With no fields element anywhere the result is an empty struct; only field children of the
     * first fields element found are read.
     */
    public static Map parseXMLtoCF(String xml) {
        Element fields = find(PDFXMLDataObject.parse(xml).getDocumentElement(), "fields");
        Struct result = new Struct();
        if (fields != null) {
            for (Element f : PDFXMLDataObject.children(fields)) {
                if ("field".equals(PDFXMLDataObject.localName(f))) {
                    put(result, f);
                }
            }
        }
        return result;
    }

    private static void put(Struct s, Element field) {
        List<Element> kids = new ArrayList<Element>();
        List<String> values = new ArrayList<String>();
        for (Element e : PDFXMLDataObject.children(field)) {
            if ("field".equals(PDFXMLDataObject.localName(e))) {
                kids.add(e);
            } else if ("value".equals(PDFXMLDataObject.localName(e))) {
                values.add(e.getTextContent());
            }
        }
        Object value;
        // A field with child fields becomes a struct even when it also has value elements; those
        // values are dropped.
        if (!kids.isEmpty()) {
            Struct sub = new Struct();
            for (Element k : kids) {
                put(sub, k);
            }
            value = sub;
        } else if (values.size() > 1) {
            Array list = new Array();
            list.addAll(values);
            value = list;
        } else {
            // No value element gives the empty string, and a single value gives its text, not a
            // one-item array.
            value = values.isEmpty() ? "" : values.get(0);
        }
        // A repeated name at one level replaces the earlier entry, as Map.put does; a missing name
        // attribute gives the empty-string key.
        s.put(field.getAttribute("name"), value);
    }

    private static Element find(Element e, String local) {
        if (local.equals(PDFXMLDataObject.localName(e))) {
            return e;
        }
        for (Element k : PDFXMLDataObject.children(e)) {
            Element f = find(k, local);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}

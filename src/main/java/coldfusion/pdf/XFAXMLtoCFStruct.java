package coldfusion.pdf;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Turns XFA form data into a struct: an element with child elements becomes a struct of them, any
 * other element its text; repeated elements become an array.
 */
public class XFAXMLtoCFStruct {

    /** The data under xfa:data of an xfa:datasets or xfa:data document, or the document's root element. */
    public static Map parseXMLtoCF(String xml) {
        Element root = PDFXMLDataObject.parse(xml).getDocumentElement();
        List<Element> tops;
        if (XFADataXMLGenerator.DATA_NS.equals(root.getNamespaceURI()) && "datasets".equals(root.getLocalName())) {
            tops = new java.util.ArrayList<Element>();
            for (Element e : PDFXMLDataObject.children(root)) {
                if (XFADataXMLGenerator.DATA_NS.equals(e.getNamespaceURI()) && "data".equals(e.getLocalName())) {
                    tops = PDFXMLDataObject.children(e);
                }
            }
        } else if (XFADataXMLGenerator.DATA_NS.equals(root.getNamespaceURI()) && "data".equals(root.getLocalName())) {
            tops = PDFXMLDataObject.children(root);
        } else {
            tops = java.util.Collections.singletonList(root);
        }
        Struct result = new Struct();
        for (Element e : tops) {
            put(result, e);
        }
        return result;
    }

    private static void put(Struct s, Element e) {
        List<Element> kids = PDFXMLDataObject.children(e);
        Object value;
        if (kids.isEmpty()) {
            value = e.getTextContent();
        } else {
            Struct sub = new Struct();
            for (Element k : kids) {
                put(sub, k);
            }
            value = sub;
        }
        String key = PDFXMLDataObject.localName(e);
        Object old = s.get(key);
        if (old == null && !s.containsKey(key)) {
            s.put(key, value);
        } else if (old instanceof Array) {
            ((Array) old).add(value);
        } else {
            Array list = new Array();
            list.add(old);
            list.add(value);
            s.put(key, list);
        }
    }
}

// Stand-in for the PDF toolkit API (not available from a registry): reads and replaces the data (the datasets packet) of a document's XFA form.
package com.adobe.internal.pdftoolkit.services.xfa;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XFAService {

    private static final String DATA_NS = "http://www.xfa.org/schema/xfa-data/1.0/";

    private XFAService() {
    }

    /** Writes the form's xfa:datasets element (an empty one when the form holds no data). */
    public static void exportDataset(PDFDocument doc, OutputStream out)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidXMLException {
        PDAcroForm form = xfaForm(doc);
        try {
            Element datasets = child(parse(form.getXFA().getBytes()).getDocumentElement(), "datasets");
            if (datasets == null) {
                datasets = emptyDatasets();
            }
            out.write(serialize(datasets, false));
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be written: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the form's data with the XML read: an xfa:datasets element, an xfa:data element,
     * or the data's root element.
     */
    public static void importDataset(PDFDocument doc, InputStream in)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidXMLException {
        PDDocument pd = doc.getPDDocument();
        PDAcroForm form = xfaForm(doc);
        try {
            Element root = parse(readAll(in)).getDocumentElement();
            Element datasets;
            if (DATA_NS.equals(root.getNamespaceURI()) && "datasets".equals(root.getLocalName())) {
                datasets = root;
            } else {
                datasets = emptyDatasets();
                Element data = child(datasets, "data");
                if (DATA_NS.equals(root.getNamespaceURI()) && "data".equals(root.getLocalName())) {
                    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                        data.appendChild(data.getOwnerDocument().importNode(n, true));
                    }
                } else {
                    data.appendChild(data.getOwnerDocument().importNode(root, true));
                }
            }
            COSBase xfa = form.getXFA().getCOSObject();
            if (xfa instanceof COSArray) {
                COSArray packets = (COSArray) xfa;
                COSStream stream = stream(pd, serialize(datasets, true));
                for (int i = 0; i + 1 < packets.size(); i += 2) {
                    COSBase name = packets.getObject(i);
                    if (name instanceof COSString && "datasets".equals(((COSString) name).getString())) {
                        packets.set(i + 1, stream);
                        return;
                    }
                }
                int at = packets.size();
                for (int i = 0; i + 1 < packets.size(); i += 2) {
                    COSBase name = packets.getObject(i);
                    if (name instanceof COSString && ((COSString) name).getString().startsWith("</")) {
                        at = i;
                    }
                }
                packets.add(at, new COSString("datasets"));
                packets.add(at + 1, stream);
            } else {
                Document whole = parse(form.getXFA().getBytes());
                Element old = child(whole.getDocumentElement(), "datasets");
                Node fresh = whole.importNode(datasets, true);
                if (old != null) {
                    whole.getDocumentElement().replaceChild(fresh, old);
                } else {
                    whole.getDocumentElement().appendChild(fresh);
                }
                form.getCOSObject().setItem(COSName.XFA, stream(pd, serialize(whole.getDocumentElement(), false)));
            }
        } catch (IOException e) {
            throw new PDFIOException("The form data could not be read: " + e.getMessage(), e);
        }
    }

    private static PDAcroForm xfaForm(PDFDocument doc) throws PDFInvalidDocumentException, PDFSecurityException {
        PDAcroForm form = doc.getPDDocument().getDocumentCatalog().getAcroForm(null);
        if (form == null || !form.hasXFA()) {
            throw new PDFInvalidDocumentException("The document has no XFA form");
        }
        return form;
    }

    private static COSStream stream(PDDocument pd, byte[] bytes) throws IOException {
        COSStream stream = pd.getDocument().createCOSStream();
        OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return stream;
    }

    private static Element emptyDatasets() throws PDFInvalidXMLException {
        return parse(("<xfa:datasets xmlns:xfa=\"" + DATA_NS + "\"><xfa:data/></xfa:datasets>").getBytes()).getDocumentElement();
    }

    private static Element child(Element parent, String local) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && DATA_NS.equals(n.getNamespaceURI()) && local.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Document parse(byte[] xml) throws PDFInvalidXMLException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new PDFInvalidXMLException("Not well-formed XML: " + e.getMessage(), e);
        }
    }

    private static byte[] serialize(Element e, boolean omitDeclaration) throws PDFInvalidXMLException {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(e), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception ex) {
            throw new PDFInvalidXMLException("The XML could not be written: " + ex.getMessage(), ex);
        }
    }
}

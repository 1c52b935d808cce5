// Stand-in for the PDF toolkit API (not available from a registry): writes an XFA form document as XDP: its XFA packets plus the PDF, base64-encoded, in a pdf packet.
package com.adobe.internal.pdftoolkit.services.xdp;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XDPService {

    private XDPService() {
    }

    /** Writes the XDP; the document is saved in doing so and should be closed afterwards. */
    public static void convert(PDFDocument doc, XDPOptionsSet options, ByteWriter out)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException, PDFInvalidXMLException {
        PDAcroForm form = doc.getPDDocument().getDocumentCatalog().getAcroForm(null);
        if (form == null || !form.hasXFA()) {
            throw new PDFInvalidDocumentException("Only XFA forms can be written as XDP");
        }
        Document xdp;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            xdp = f.newDocumentBuilder().parse(new ByteArrayInputStream(form.getXFA().getBytes()));
        } catch (Exception e) {
            throw new PDFInvalidXMLException("The XFA form is not well-formed XML: " + e.getMessage(), e);
        }
        ByteArrayByteWriter pdf = new ByteArrayByteWriter();
        doc.saveFull(pdf);
        // the pdf packet's namespace is the XDP namespace followed by "pdf/"
        String ns = xdp.getDocumentElement().getNamespaceURI();
        String pdfNs = (ns == null ? "" : ns.endsWith("/") ? ns : ns + "/") + "pdf/";
        Element pdfPacket = xdp.createElementNS(pdfNs, "pdf");
        Element document = xdp.createElementNS(pdfNs, "document");
        Element chunk = xdp.createElementNS(pdfNs, "chunk");
        chunk.setTextContent(Base64.getMimeEncoder().encodeToString(pdf.toByteArray()));
        document.appendChild(chunk);
        pdfPacket.appendChild(document);
        xdp.getDocumentElement().appendChild(pdfPacket);
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            t.transform(new DOMSource(xdp), new StreamResult(bytes));
            byte[] b = bytes.toByteArray();
            out.write(0, b, 0, b.length);
        } catch (IOException e) {
            throw new PDFIOException("The XDP could not be written: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new PDFInvalidXMLException("The XDP could not be written: " + e.getMessage(), e);
        }
    }
}

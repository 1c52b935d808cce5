/*
 * Creates and parses DOM documents through one parser setup, appends child elements, and writes
 * documents or elements out through a JAXP Transformer. Every new or parsed document comes from
 * newBuilder, which makes the builder namespace-aware and turns off loading of external DTDs and
 * entities where the parser supports those features. All output passes through transform, which
 * applies a Properties output format and turns TransformerException into IOException, so callers
 * deal with one checked exception. saveDocument and the serialize methods start from
 * createDefaultFormat or a caller's format and override only indentation or the declaration flag.
 */
package coldfusion.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers: new and parsed documents, child elements, and writing a document or element out.
 * An output format is a set of javax.xml.transform output properties.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Each call makes a new factory and builder, so callers never share a DocumentBuilder across
     * threads.
     */
    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setExpandEntityReferences(false);
        // The four features are set inside one try block. If one is rejected, the ones before it
        // stay set and the ones after it are skipped.
        try {
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // a parser without these features still parses
        }
        return dbf.newDocumentBuilder();
    }

    public static Document createNewDocument() throws ParserConfigurationException {
        return newBuilder().newDocument();
    }

    public static Document getDocument(File file) throws ParserConfigurationException, IOException, SAXException {
        return newBuilder().parse(file);
    }

    /** Appends an element named name to parent and returns it. */
    public static Element addNode(Element parent, String name) {
        // The owner document of parent creates the element, so it belongs to the same document and
        // can be appended without importing it.
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    /** Appends an element named name holding text (none when text is null) and returns it. */
    public static Element addTextNode(Element parent, String name, String text) {
        Element e = addNode(parent, name);
        if (text != null) {
            // Null adds no child at all. An empty string still adds an empty text node.
            e.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
        return e;
    }

    /** UTF-8 XML, not indented, with an XML declaration. */
    public static Properties createDefaultFormat() {
        Properties format = new Properties();
        format.setProperty(OutputKeys.METHOD, "xml");
        format.setProperty(OutputKeys.ENCODING, "UTF-8");
        format.setProperty(OutputKeys.INDENT, "no");
        format.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        return format;
    }

    /** Writes the document to file as indented UTF-8 XML. */
    public static void saveDocument(Document document, File file) throws IOException {
        Properties format = createDefaultFormat();
        // Only the indentation is changed from the defaults. The extension key asks the JDK's
        // built-in Apache-based serializer for two spaces per level.
        format.setProperty(OutputKeys.INDENT, "yes");
        format.setProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        // The path is made absolute first, so a bare name such as "out.xml" still has a parent
        // directory (the working directory) instead of null.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory()) {
            // The result of mkdirs is not checked. If the directory could not be made,
            // FileOutputStream throws FileNotFoundException, which is an IOException.
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        // The stream is closed even when transform throws. If close also throws, that exception
        // replaces the one from transform.
        try {
            transform(document, new StreamResult(out), format);
        } finally {
            out.close();
        }
    }

    public static String serialize(Document document, Properties format, boolean omitXmlDeclaration) throws IOException {
        return serializeNode(document, format, omitXmlDeclaration);
    }

    public static String serialize(Element element, Properties format, boolean omitXmlDeclaration) throws IOException {
        return serializeNode(element, format, omitXmlDeclaration);
    }

    private static String serializeNode(Node node, Properties format, boolean omitXmlDeclaration) throws IOException {
        // The format is copied, so setting the declaration flag never changes the caller's
        // Properties. With a null format, only that flag is set and the transformer's own defaults
        // supply the rest.
        Properties p = new Properties();
        if (format != null) {
            p.putAll(format);
        }
        // The boolean always wins over any OMIT_XML_DECLARATION entry already in the format.
        p.setProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
        StringWriter w = new StringWriter();
        transform(node, new StreamResult(w), p);
        return w.toString();
    }

    private static void transform(Node node, Result result, Properties format) throws IOException {
        try {
            // newTransformer with no stylesheet gives an identity transform, which copies the node
            // to the result unchanged. TransformerConfigurationException is a
            // TransformerException, so it is caught here too.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperties(format);
            t.transform(new DOMSource(node), result);
        } catch (TransformerException e) {
            // The TransformerException is kept as the cause, so its location and stack stay
            // visible to whoever handles the IOException.
            IOException io = new IOException("Unable to write XML: " + e.getMessage());
            io.initCause(e);
            throw io;
        }
    }
}

/*
 * Parses XML text into DOM documents, evaluates XPath, runs XSLT, validates against DTDs or W3C
 * schemas and writes nodes back to text, all through static methods that create a fresh factory,
 * parser or transformer on each call. Text arguments pass through toInputSource, which decides
 * whether they are markup, a URL or a file path. Parse failures surface as XmlProcessException and
 * I/O failures as XmlIOException. Validation runs a SAX parse whose ErrorHandler, Collector,
 * gathers messages into a result struct. Parsing with a schema validates first and parses only
 * when that succeeds.
 */
package coldfusion.xml;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.EntityResolver2;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML functions' engine: parsing (optionally validated against a schema or DTD), XPath
 * search, XSLT transformation, validation and writing nodes out as text. Documents are parsed
 * namespace-aware; external entities are never loaded, and an external DTD only when validating.
 * Where a function takes a document or style sheet, the text may be the markup itself, a file
 * path or a URL.
 */
public final class XmlProcessor {

    private XmlProcessor() {
    }

    // ---- parsing ----

    public static XmlNodeList parse(String xml, boolean caseSensitive) {
        // The caseSensitive flag is only handed on to the wrapper; the DOM parse is the same
        // either way.
        return new XmlNodeList(parseDocument(xml, "XmlParse"), caseSensitive);
    }

    /** Parses and validates against the schema or DTD given as markup, file path or URL. */
    public static XmlNodeList parse(String xml, boolean caseSensitive, String schema) {
        // A blank or absent schema means a plain parse.
        if (schema == null || schema.trim().length() == 0) {
            return parse(xml, caseSensitive);
        }
        // The input is read once for validation and again for parsing, so a file or URL is read
        // twice. On failure the joined ERROR text becomes the exception reason.
        Map result = validate(toInputSource(xml, "XmlParse"), schema);
        if (!Boolean.TRUE.equals(result.get("STATUS"))) {
            throw new XmlProcessException("XmlParse", (String) result.get("ERROR"));
        }
        return parse(xml, caseSensitive);
    }

    /** True when the string is well-formed XML (it is not taken as a file name or URL). */
    public static boolean IsXML(String str) {
        if (str == null) {
            return false;
        }
        try {
            // The string is taken as markup only, never as a file path or URL, so "data.xml" gives
            // false even when that file exists. Deep nesting that overflows the stack also yields
            // false.
            newBuilder().parse(new InputSource(new StringReader(stripLeading(str))));
            return true;
        } catch (Exception e) {
            return false;
        } catch (StackOverflowError e) {
            return false;
        }
    }

    public static Document newDocument() {
        try {
            return newBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("DocumentBuilder", e.getMessage());
        }
    }

    /**
     * The source is resolved before the builder is built, so null text fails with
     * XmlUnsupportedArgumentException before any parser work. SAX errors, including recoverable
     * ones that STRICT rethrows, are reported under the caller's operation name.
     */
    static Document parseDocument(String xml, String operation) {
        InputSource source = toInputSource(xml, operation);
        DocumentBuilder builder;
        try {
            builder = newBuilder();
        } catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("DocumentBuilder", e.getMessage());
        }
        try {
            return builder.parse(source);
        } catch (SAXException e) {
            throw new XmlProcessException(operation, e);
        } catch (IOException e) {
            throw new XmlIOException(e);
        }
    }

    /**
     * A new factory and builder are made on each call, since a DocumentBuilder is not meant to be
     * shared across threads. Internal entities are expanded, while external general and parameter
     * entities and external DTD loading are switched off. NO_ENTITIES answers with empty input any
     * entity request that still arrives.
     */
    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setValidating(false);
        f.setExpandEntityReferences(true);
        setFeature(f, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        setFeature(f, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(f, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setEntityResolver(NO_ENTITIES);
        b.setErrorHandler(STRICT);
        return b;
    }

    /**
     * A parser without the feature keeps working without it.
     */
    private static void setFeature(DocumentBuilderFactory f, String name, boolean on) {
        try {
            f.setFeature(name, on);
        } catch (ParserConfigurationException e) {
            // the parser lacks the feature; it parses without it
        }
    }

    /**
     * Every external entity or DTD resolves to empty text, so nothing is fetched from files or the
     * network while parsing.
     */
    private static final EntityResolver NO_ENTITIES = new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Warnings are dropped; recoverable errors are thrown like fatal ones, so any error aborts the
     * parse.
     */
    private static final ErrorHandler STRICT = new ErrorHandler() {
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    };

    /** Leading white space and a byte order mark come off markup given as a string. */
    private static String stripLeading(String s) {
        // Returns the same string when nothing leads, and "" for input that is all white space.
        int i = 0;
        while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '\uFEFF')) {
            i++;
        }
        return i == 0 ? s : s.substring(i);
    }

    private static boolean isUrl(String s) {
        String l = s.toLowerCase();
        return l.startsWith("http://") || l.startsWith("https://") || l.startsWith("ftp://") || l.startsWith("file:");
    }

    /** Markup, a URL or a file path, as an input source. */
    static InputSource toInputSource(String text, String operation) {
        if (text == null) {
            throw new XmlUnsupportedArgumentException(operation, "String");
        }
        String s = stripLeading(text);
        // Markup is recognised by its first character after leading white space and a byte order
        // mark; for example "  <a/>" becomes a reader over "<a/>".
        if (s.startsWith("<")) {
            return new InputSource(new StringReader(s));
        }
        String t = s.trim();
        if (isUrl(t)) {
            // The URL becomes the system ID, and the parser opens it itself.
            return new InputSource(t);
        }
        // Only a non-empty single-line string is tried as a path, and only an existing regular
        // file is accepted. It is passed as a file URI so relative references in the document
        // resolve against the file's location.
        if (t.length() > 0 && t.indexOf('\n') < 0) {
            File f = new File(t);
            if (f.isFile()) {
                return new InputSource(f.toURI().toString());
            }
        }
        // not a file or URL: the parser reports what is wrong with it
        return new InputSource(new StringReader(text));
    }

    /** A reader over an XML file when the string names one, else over the string itself. */
    public static Reader getXMLReader(String xml) {
        // A null string gives an empty reader. For a file, the stream is handed to BOMReader with
        // UTF-8 and returned open, so the caller must close it.
        if (xml == null) {
            return new StringReader("");
        }
        String t = xml.trim();
        if (!t.startsWith("<") && t.length() > 0 && t.indexOf('\n') < 0) {
            File f = new File(t);
            if (f.isFile()) {
                try {
                    InputStream in = new FileInputStream(f);
                    return new coldfusion.util.BOMReader(in, "UTF-8", true);
                } catch (IOException e) {
                    throw new XmlIOException(e);
                }
            }
        }
        return new StringReader(xml);
    }

    // ---- writing ----

    /** A document with its XML declaration (and document type); any other node as markup alone. */
    public static String serialize(Node node) {
        // A null node gives "". Comments and processing instructions are rebuilt by hand. Text,
        // CDATA and attribute nodes give their value alone, unescaped, so a text node holding
        // "a<b" returns "a<b". Nodes with no value, such as an entity reference, give "".
        if (node == null) {
            return "";
        }
        short type = node.getNodeType();
        if (type != Node.DOCUMENT_NODE && type != Node.ELEMENT_NODE && type != Node.DOCUMENT_FRAGMENT_NODE) {
            if (type == Node.COMMENT_NODE) {
                return "<!--" + node.getNodeValue() + "-->";
            }
            if (type == Node.PROCESSING_INSTRUCTION_NODE) {
                return "<?" + node.getNodeName() + " " + node.getNodeValue() + "?>";
            }
            String v = node.getNodeValue();
            return v == null ? "" : v;
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Only a document keeps the XML declaration; elements and fragments come out as bare
            // markup.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, type == Node.DOCUMENT_NODE ? "no" : "yes");
            if (type == Node.DOCUMENT_NODE) {
                DocumentType dt = ((Document) node).getDoctype();
                // The doctype is written only when it has a system ID, so a doctype with only a
                // public ID is not output.
                if (dt != null && dt.getSystemId() != null) {
                    t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
                    if (dt.getPublicId() != null) {
                        t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
                    }
                }
            }
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            throw new XmlProcessException("serialize", e);
        }
    }

    // ---- XSLT ----

    public static String transform(String xml, String xsl, Map params) {
        // The document is parsed with the same rules as XmlParse, and its errors are reported
        // under XmlTransform.
        return transform(parseDocument(xml, "XmlTransform"), xsl, params);
    }

    public static String transform(Node node, String xsl, Map params) {
        if (node == null) {
            throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");
        }
        // Via toInputSource, the style sheet may be markup, a file path or a URL.
        Source style = toSource(xsl);
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            // A factory that rejects this feature throws a TransformerException subclass, which is
            // reported as an XmlTransform failure rather than ignored.
            tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer t = tf.newTransformer(style);
            if (t == null) { // the factory reports a broken style sheet and gives no transformer
                throw new XmlProcessException("XmlTransform", "The XSL style sheet is not valid.");
            }
            if (params != null) {
                Object[] entries;
                // Entries are copied while holding the map's monitor so the loop works on a fixed
                // array; this only keeps out writers that lock the same map.
                synchronized (params) {
                    entries = params.entrySet().toArray();
                }
                for (int i = 0; i < entries.length; i++) {
                    Map.Entry e = (Map.Entry) entries[i];
                    // An entry whose key or value is null is skipped, so that parameter keeps its
                    // style-sheet default.
                    if (e.getKey() != null && e.getValue() != null) {
                        t.setParameter(String.valueOf(e.getKey()), parameterValue(e.getValue()));
                    }
                }
            }
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            throw new XmlProcessException("XmlTransform", e);
        }
    }

    /**
     * An XML object passes its first node so the style sheet can navigate it. Strings, numbers,
     * booleans, nodes and node lists pass unchanged, and anything else is converted with
     * Cast._String.
     */
    private static Object parameterValue(Object v) {
        if (v instanceof XmlNodeList) {
            return ((XmlNodeList) v).getFirstNode();
        }
        if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Node
                || v instanceof NodeList) {
            return v;
        }
        return Cast._String(v);
    }

    private static Source toSource(String text) {
        InputSource in = toInputSource(text, "XmlTransform");
        // Markup stays a reader with no system ID. A file or URL is passed by system ID for the
        // processor to open, which lets relative xsl:include and xsl:import paths resolve.
        if (in.getCharacterStream() != null) {
            return new StreamSource(in.getCharacterStream());
        }
        return new StreamSource(in.getSystemId());
    }

    // ---- XPath ----

    /**
     * Evaluates the XPath expression against the node. A node-set gives an array of XML nodes in
     * document order; a number, string or boolean result gives that value. Prefixes resolve by
     * the namespace declarations in scope at the document element.
     */
    public static Object search(XmlNodeList xml, String xpath) {
        // The first node of the XML object is the context node; an object with no nodes is
        // refused.
        Node context = xml == null ? null : xml.getFirstNode();
        if (context == null) {
            throw new XmlUnsupportedArgumentException("XmlSearch", "XmlNode");
        }
        // Prefixes come from the document element's declarations, not the context node's, so a
        // prefix declared only on a descendant is unknown. A node with no owner document falls
        // back to itself.
        Node nsNode = context;
        Document doc = context.getNodeType() == Node.DOCUMENT_NODE ? (Document) context : context.getOwnerDocument();
        if (doc != null && doc.getDocumentElement() != null) {
            nsNode = doc.getDocumentElement();
        }
        XObject result;
        try {
            result = XPathAPI.eval(context, xpath, nsNode);
        } catch (TransformerException e) {
            throw new XmlProcessException("XmlSearch", e);
        } catch (RuntimeException e) {
            throw new XmlProcessException("XmlSearch", e);
        }
        try {
            switch (result.getType()) {
                case XObject.CLASS_NODESET: {
                    // Each match is wrapped on its own and keeps the source's case-sensitivity; an
                    // empty node-set gives an empty array.
                    NodeList nodes = result.nodelist();
                    Array a = new Array();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        a.add(new XmlNodeList(nodes.item(i), xml.isCaseSensitive()));
                    }
                    return a;
                }
                case XObject.CLASS_BOOLEAN:
                    return Boolean.valueOf(result.bool());
                case XObject.CLASS_NUMBER:
                    return Double.valueOf(result.num());
                default:
                    return result.str();
            }
        } catch (TransformerException e) {
            throw new XmlProcessException("XmlSearch", e);
        }
    }

    // ---- node types ----

    public static String getXmlNodeType(Object obj) {
        // Accepts only an XML object that holds at least one node.
        if (!(obj instanceof XmlNodeList) || ((XmlNodeList) obj).getFirstNode() == null) {
            throw new XmlUnsupportedArgumentException("XmlGetNodeType", "XmlNode");
        }
        return nodeTypeName(((XmlNodeList) obj).getFirstNode().getNodeType());
    }

    static String nodeTypeName(short type) {
        switch (type) {
            case Node.ELEMENT_NODE: return "ELEMENT_NODE";
            case Node.ATTRIBUTE_NODE: return "ATTRIBUTE_NODE";
            case Node.TEXT_NODE: return "TEXT_NODE";
            case Node.CDATA_SECTION_NODE: return "CDATA_SECTION_NODE";
            case Node.ENTITY_REFERENCE_NODE: return "ENTITY_REFERENCE_NODE";
            case Node.ENTITY_NODE: return "ENTITY_NODE";
            case Node.PROCESSING_INSTRUCTION_NODE: return "PROCESSING_INSTRUCTION_NODE";
            case Node.COMMENT_NODE: return "COMMENT_NODE";
            case Node.DOCUMENT_NODE: return "DOCUMENT_NODE";
            case Node.DOCUMENT_TYPE_NODE: return "DOCUMENT_TYPE_NODE";
            case Node.DOCUMENT_FRAGMENT_NODE: return "DOCUMENT_FRAGMENT_NODE";
            case Node.NOTATION_NODE: return "NOTATION_NODE";
            default: return "UNKNOWN_NODE";
        }
    }

    // ---- validation ----

    /**
     * Validates the document (markup, file or URL) against the schema or DTD it names itself.
     * The result has STATUS (true when valid), ERROR (all messages, one a line), and the arrays
     * ERRORS, FATALERRORS and WARNINGS.
     */
    public static Map SchemaValidate(String xml) {
        Collector c = new Collector();
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            // DTD validation is on, plus schema validation where the parser supports it, so the
            // document's own DOCTYPE or schema hints choose the grammar. External entities are
            // off, but the external DTD still loads because validation needs it.
            f.setValidating(true);
            SAXParser p = f.newSAXParser();
            XMLReader r = p.getXMLReader();
            trySet(r, "http://xml.org/sax/features/validation", true);
            trySet(r, "http://apache.org/xml/features/validation/schema", true);
            trySet(r, "http://xml.org/sax/features/external-general-entities", false);
            trySet(r, "http://xml.org/sax/features/external-parameter-entities", false);
            r.setErrorHandler(c);
            r.setContentHandler(new DefaultHandler());
            // Parse and I/O failures go into the result as fatal errors instead of being thrown;
            // only a parser configuration failure throws.
            r.parse(toInputSource(xml, "XmlValidate"));
        } catch (SAXException e) {
            c.fatal(e);
        } catch (IOException e) {
            c.fatal(e);
        } catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("SAXParser", e.getMessage());
        }
        return c.result();
    }

    /**
     * Validates the document (markup, file, URL or XML object) against the schema or DTD given as
     * markup, file path or URL. Without a schema the document's own is used.
     */
    public static Map SchemaValidate(Object xml, String xmlSchema) {
        String text;
        // Every form is reduced to text: XML objects through toString and raw DOM nodes through
        // serialize. The text then goes through toInputSource.
        if (xml instanceof XmlNodeList) {
            text = xml.toString();
        } else if (xml instanceof String) {
            text = (String) xml;
        } else if (xml instanceof Node) {
            text = serialize((Node) xml);
        } else {
            throw new XmlUnsupportedArgumentException("XmlValidate", "String, XmlDocument");
        }
        if (xmlSchema == null || xmlSchema.trim().length() == 0) {
            return SchemaValidate(text);
        }
        return validate(toInputSource(text, "XmlValidate"), xmlSchema);
    }

    private static Map validate(InputSource doc, String grammar) {
        Collector c = new Collector();
        // The grammar is resolved and read in full before any parsing so grammarHead can classify
        // it; afterwards g holds the text in memory.
        final InputSource g = toInputSource(grammar, "XmlValidate");
        String head = grammarHead(g);
        // The grammar counts as a DTD when its content after the declaration and comments starts
        // with "<!", as in "<!ELEMENT note ANY>", or when the argument ends in ".dtd". Anything
        // else is compiled as a W3C XML Schema.
        boolean dtd = head.startsWith("<!") || grammar.trim().toLowerCase().endsWith(".dtd");
        try {
            if (dtd) {
                SAXParserFactory f = SAXParserFactory.newInstance();
                f.setNamespaceAware(true);
                f.setValidating(true);
                XMLReader r = f.newSAXParser().getXMLReader();
                trySet(r, "http://xml.org/sax/features/external-general-entities", false);
                // the document's external DTD subset is the DTD given
                r.setEntityResolver(new EntityResolver2() {
                    // g's reader can be read only once, so only the first entity request, whether
                    // for the external subset or an entity, gets the DTD. Later requests get empty
                    // input.
                    private boolean used;

                    public InputSource getExternalSubset(String name, String baseURI) {
                        return resolveEntity(null, null);
                    }

                    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
                        return resolveEntity(publicId, systemId);
                    }

                    public InputSource resolveEntity(String publicId, String systemId) {
                        if (!used) {
                            used = true;
                            return g;
                        }
                        return new InputSource(new StringReader(""));
                    }
                });
                r.setErrorHandler(c);
                r.setContentHandler(new DefaultHandler());
                r.parse(doc);
            } else {
                SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                // The in-memory reader from grammarHead is used, and any system ID is kept so
                // relative schema imports and includes can resolve.
                Source schemaSource = new StreamSource(g.getCharacterStream(), g.getSystemId());
                Schema schema;
                try {
                    // A schema that fails to compile ends validation with that single fatal error.
                    schema = sf.newSchema(schemaSource);
                } catch (SAXException e) {
                    c.fatal(e);
                    return c.result();
                }
                Validator v = schema.newValidator();
                v.setErrorHandler(c);
                SAXParserFactory f = SAXParserFactory.newInstance();
                f.setNamespaceAware(true);
                // The reader is namespace-aware and non-validating, with external entities and
                // external DTD loading off; the schema Validator does the checking.
                XMLReader r = f.newSAXParser().getXMLReader();
                trySet(r, "http://xml.org/sax/features/external-general-entities", false);
                trySet(r, "http://xml.org/sax/features/external-parameter-entities", false);
                trySet(r, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                v.validate(new SAXSource(r, doc));
            }
        } catch (SAXException e) {
            c.fatal(e);
        } catch (IOException e) {
            c.fatal(e);
        } catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("SAXParser", e.getMessage());
        }
        return c.result();
    }

    /**
     * The start of a grammar given as markup (used to tell a DTD from a schema); for a file or URL
     * the text is read into the source so it is read once.
     */
    private static String grammarHead(InputSource g) {
        // Reads the whole grammar: a string source is drained from its reader, and a URL source is
        // opened and read through BOMReader with UTF-8. Replacing the character stream afterwards
        // lets the later parse read the same text from memory, without a second fetch.
        try {
            Reader r = g.getCharacterStream();
            String text;
            if (r != null) {
                StringWriter w = new StringWriter();
                char[] buf = new char[4096];
                int n;
                while ((n = r.read(buf)) > 0) {
                    w.write(buf, 0, n);
                }
                text = w.toString();
            } else {
                InputStream in = new java.net.URL(g.getSystemId()).openStream();
                try {
                    text = readAll(new coldfusion.util.BOMReader(in, "UTF-8", true));
                } finally {
                    in.close();
                }
            }
            g.setCharacterStream(new StringReader(text));
            String t = stripLeading(text);
            // Skips the XML declaration and leading comments, so "<?xml version='1.0'?> <!-- c -->
            // <!ELEMENT a ANY>" yields "<!ELEMENT a ANY>" and counts as a DTD.
            if (t.startsWith("<?xml")) {
                int end = t.indexOf("?>");
                t = end < 0 ? t : stripLeading(t.substring(end + 2));
            }
            while (t.startsWith("<!--")) {
                int end = t.indexOf("-->");
                if (end < 0) {
                    break;
                }
                t = stripLeading(t.substring(end + 3));
            }
            return t;
        } catch (IOException e) {
            throw new XmlIOException(e);
        }
    }

    private static String readAll(Reader r) throws IOException {
        StringWriter w = new StringWriter();
        char[] buf = new char[4096];
        int n;
        while ((n = r.read(buf)) > 0) {
            w.write(buf, 0, n);
        }
        return w.toString();
    }

    private static void trySet(XMLReader r, String feature, boolean on) {
        try {
            r.setFeature(feature, on);
        } catch (SAXException e) {
            // not supported by this parser
        }
    }

    /** Collects the parser's messages into the result struct of the validation functions. */
    private static final class Collector implements ErrorHandler {
        /**
         * Messages are kept as strings by severity, and fatalErrors also receives exceptions
         * passed to fatal.
         */
        private final Array errors = new Array();
        private final Array fatalErrors = new Array();
        private final Array warnings = new Array();

        public void warning(SAXParseException e) {
            warnings.add(describe(e));
        }

        public void error(SAXParseException e) {
            errors.add(describe(e));
        }

        /**
         * The message is recorded and the exception rethrown to stop the parse. The caller then
         * passes the same exception to fatal, which finds the identical text already present and
         * does not add it again.
         */
        public void fatalError(SAXParseException e) throws SAXException {
            fatalErrors.add(describe(e));
            throw e;
        }

        void fatal(Exception e) {
            // A parse exception gets the same position prefix as describe, so duplicates match.
            // Other exceptions use their message, or "null" when they have none.
            String m = e instanceof SAXParseException ? describe((SAXParseException) e) : String.valueOf(e.getMessage());
            if (!fatalErrors.contains(m)) {
                fatalErrors.add(m);
            }
        }

        private static String describe(SAXParseException e) {
            StringBuffer sb = new StringBuffer();
            if (e.getLineNumber() > 0) {
                sb.append("[Error] :").append(e.getLineNumber()).append(':').append(e.getColumnNumber()).append(": ");
            }
            sb.append(e.getMessage());
            return sb.toString();
        }

        Map result() {
            Struct s = new Struct();
            // Warnings never affect STATUS.
            boolean ok = errors.isEmpty() && fatalErrors.isEmpty();
            s.put("STATUS", Boolean.valueOf(ok));
            // ERROR joins the fatal errors, then the errors, one per line; warnings are left out.
            StringBuffer all = new StringBuffer();
            Iterator it = fatalErrors.iterator();
            while (it.hasNext()) {
                all.append(all.length() > 0 ? "\n" : "").append(it.next());
            }
            it = errors.iterator();
            while (it.hasNext()) {
                all.append(all.length() > 0 ? "\n" : "").append(it.next());
            }
            s.put("ERROR", all.toString());
            s.put("ERRORS", errors);
            s.put("FATALERRORS", fatalErrors);
            s.put("WARNINGS", warnings);
            return s;
        }
    }
}

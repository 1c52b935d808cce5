/*
 * Reads a Jetty XML configuration file to find the listening port and whether the protocol is
 * https. getInstance keeps one handler per absolute file in a static map guarded by the class
 * lock, so relative and absolute forms of the same file share a handler. Each query parses the
 * file afresh through read, which returns null when the file is missing or unparsable, and both
 * queries then fall back to defaults. The parser skips validation, external DTDs and external
 * entities.
 */
package coldfusion.monitor.jetty.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the port and protocol of a Jetty XML configuration file (jetty.xml). The file is read
 * again on every call, so changes to it are seen.
 */
public class JettyXmlHandler
{
    /**
     * Returned by getPortValue when the file is absent, unreadable or gives no all-digit port.
     */
    public static final String DEFAULT_PORT = "8987";

    /**
     * Keys are absolute File objects; this raw map is only touched inside the synchronized
     * getInstance.
     */
    private static final Map instances = new HashMap();

    private final File file;

    private JettyXmlHandler(File file)
    {
        this.file = file;
    }

    /**
     * The handler of the given file.
     */
    public static synchronized JettyXmlHandler getInstance(File file)
    {
        // Normalising to the absolute form makes "jetty.xml" and its full path map to the same
        // handler.
        File key = file.getAbsoluteFile();
        JettyXmlHandler handler = (JettyXmlHandler) instances.get(key);
        if (handler == null)
        {
            handler = new JettyXmlHandler(key);
            instances.put(key, handler);
        }
        return handler;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * The port of the first connector: the value of its port setting, or the default of the
     * property that sets it. DEFAULT_PORT when the file sets none.
     */
    public String getPortValue()
    {
        Document doc = read();
        if (doc != null)
        {
            NodeList sets = doc.getElementsByTagName("Set");
            for (int i = 0; i < sets.getLength(); i++)
            {
                Element set = (Element) sets.item(i);
                // Set elements are tried in document order; a port Set whose value is not all
                // digits, such as an empty one, is skipped and the search goes on.
                if ("port".equals(set.getAttribute("name")))
                {
                    String value = valueOf(set);
                    if (value != null && value.matches("\\d+"))
                    {
                        return value;
                    }
                }
            }
            // jetty 9 style: <Property name="jetty.http.port" default="..."/>
            NodeList properties = doc.getElementsByTagName("Property");
            for (int i = 0; i < properties.getLength(); i++)
            {
                Element p = (Element) properties.item(i);
                String name = p.getAttribute("name");
                // Matches any property name ending in ".port", such as "jetty.http.port"; unlike
                // valueOf, only the default attribute is read here, never a system property.
                if (name.endsWith(".port") && p.getAttribute("default").matches("\\d+"))
                {
                    return p.getAttribute("default");
                }
            }
        }
        return DEFAULT_PORT;
    }

    /**
     * "https" when the file configures an SSL connector, "http" otherwise.
     */
    public String getProtocol()
    {
        Document doc = read();
        if (doc != null)
        {
            String[] tags = { "New", "Call", "Get", "Ref" };
            for (int t = 0; t < tags.length; t++)
            {
                NodeList list = doc.getElementsByTagName(tags[t]);
                for (int i = 0; i < list.getLength(); i++)
                {
                    Element e = (Element) list.item(i);
                    // The three attributes are joined so one substring test covers them all; "Ssl"
                    // or "ssl" anywhere in a New, Call, Get or Ref element, e.g. a class ending in
                    // "SslContextFactory", yields https.
                    String cls = e.getAttribute("class") + " " + e.getAttribute("id") + " " + e.getAttribute("refid");
                    if (cls.indexOf("Ssl") >= 0 || cls.indexOf("ssl") >= 0)
                    {
                        return "https";
                    }
                }
            }
        }
        return "http";
    }

    /**
     * The text of a Set element, or the default of the property inside it.
     */
    private static String valueOf(Element set)
    {
        StringBuilder text = new StringBuilder();
        // Text and CDATA children are concatenated; the first child element with a default
        // attribute ends the scan, and a system property named by its name attribute takes
        // precedence over that default.
        for (Node n = set.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(n.getNodeValue());
            }
            else if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element e = (Element) n;
                if (e.hasAttribute("default"))
                {
                    String name = e.getAttribute("name");
                    String fromSystem = name.length() > 0 ? System.getProperty(name) : null;
                    return fromSystem != null ? fromSystem.trim() : e.getAttribute("default").trim();
                }
            }
        }
        return text.toString().trim();
    }

    private Document read()
    {
        if (!file.isFile())
        {
            return null;
        }
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setValidating(false);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return f.newDocumentBuilder().parse(file);
        }
        catch (Exception e)
        {
            // Failures are logged and reported as null, so callers return their defaults instead
            // of throwing.
            coldfusion.log.CFLogs.MONITOR_LOG.error("Unable to read " + file + ": " + e.getMessage());
            return null;
        }
    }
}

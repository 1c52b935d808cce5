/*
 * Maps fixed prefixes to namespace URIs so XPath expressions over web service responses can use
 * short prefixed names. Lookups ignore the context node, and an unknown prefix yields null.
 */
package coldfusion.exchange.webservice;

import java.util.HashMap;
import java.util.Map;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * The namespace prefixes the XPath expressions over Exchange web service responses use: soap
 * (the envelope), m (messages), t (types) and e (errors).
 */
public class ResponseNSPrefixResolver implements PrefixResolver {

    /**
     * Filled once by the static block and only read afterwards, so every instance shares one map.
     */
    private static final Map NAMESPACES = new HashMap();

    static {
        NAMESPACES.put("soap", "http://schemas.xmlsoap.org/soap/envelope/");
        NAMESPACES.put("m", "http://schemas.microsoft.com/exchange/services/2006/messages");
        NAMESPACES.put("t", "http://schemas.microsoft.com/exchange/services/2006/types");
        NAMESPACES.put("e", "http://schemas.microsoft.com/exchange/services/2006/errors");
        NAMESPACES.put("xml", "http://www.w3.org/XML/1998/namespace");
    }

    public String getNamespaceForPrefix(String prefix) {
        return (String) NAMESPACES.get(prefix);
    }

    public String getNamespaceForPrefix(String prefix, Node context) {
        return getNamespaceForPrefix(prefix);
    }

    public String getBaseIdentifier() {
        return null;
    }

    /**
     * Returning false tells the XPath engine that this resolver does not resolve unprefixed names.
     */
    public boolean handlesNullPrefixes() {
        return false;
    }
}

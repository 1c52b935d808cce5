package coldfusion.runtime;

import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.ServiceProxy;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.server.AxisServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SOAP functions: in a component called as a web service, the request's envelope and
 * headers and headers to add to the response; on a web service proxy, the envelopes of its last
 * call, the headers of its last response and headers to send with its calls.
 */
public class SOAPFunc
{
    /**
     * True while the request is a web service call of a component.
     */
    public static boolean isSOAPRequest()
    {
        return serverContext() != null;
    }

    private static MessageContext serverContext()
    {
        MessageContext mc = MessageContext.getCurrentContext();
        return mc != null && mc.getAxisEngine() instanceof AxisServer ? mc : null;
    }

    private static MessageContext requireServerContext(String function)
    {
        MessageContext mc = serverContext();
        if (mc == null)
        {
            throw new NotSOAPRequestException(function);
        }
        return mc;
    }

    /**
     * The SOAP request: of the web service call being served when webservice is null, else of
     * the proxy's last call.
     */
    public static XmlNodeList getSOAPRequest(ServiceProxy webservice)
    {
        try
        {
            SOAPEnvelope env;
            if (webservice == null)
            {
                env = requireServerContext("GetSOAPRequest").getRequestMessage().getSOAPEnvelope();
            }
            else
            {
                env = webservice.getRequestEnvelope();
            }
            return new XmlNodeList(env.getAsDocument(), false);
        }
        catch (NeoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SOAPException(e);
        }
    }

    /**
     * The SOAP response of the proxy's last call.
     */
    public static XmlNodeList getSOAPResponse(ServiceProxy webservice)
    {
        if (webservice == null)
        {
            throw new NoWebServiceException("GetSOAPResponse");
        }
        try
        {
            return new XmlNodeList(webservice.getResponseEnvelope().getAsDocument(), false);
        }
        catch (NeoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SOAPException(e);
        }
    }

    /**
     * A header of the proxy's last response: its XML when asXML is true, else its value (the
     * text of a simple header, the XML of one with child elements). Null when there is none.
     */
    public static Object getSOAPResponseHeader(ServiceProxy wsproxy, String headerNamespace, String headerName, boolean asXML)
    {
        if (wsproxy == null)
        {
            throw new NoWebServiceException("GetSOAPResponseHeader");
        }
        try
        {
            return headerValue(wsproxy.getResponseEnvelope(), headerNamespace, headerName, asXML);
        }
        catch (NeoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SOAPException(e);
        }
    }

    /**
     * A header of the web service request being served, as for getSOAPResponseHeader.
     */
    public static Object getSOAPRequestHeader(String headerNamespace, String headerName, boolean asXML)
    {
        MessageContext mc = requireServerContext("GetSOAPRequestHeader");
        try
        {
            return headerValue(mc.getRequestMessage().getSOAPEnvelope(), headerNamespace, headerName, asXML);
        }
        catch (NeoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SOAPException(e);
        }
    }

    private static Object headerValue(SOAPEnvelope env, String ns, String name, boolean asXML) throws Exception
    {
        SOAPHeaderElement h = env.getHeaderByName(ns, name, true);
        if (h == null)
        {
            return null;
        }
        Element dom = h.getAsDOM();
        if (asXML || hasElementChildren(dom))
        {
            return new XmlNodeList(dom.getOwnerDocument(), false);
        }
        String text = dom.getTextContent();
        return text == null ? "" : text;
    }

    private static boolean hasElementChildren(Element e)
    {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a header to the response of the web service call being served.
     */
    public static boolean addSOAPResponseHeader(String headerNamespace, String headerName, Object headerValue,
            boolean mustUnderstand)
    {
        MessageContext mc = requireServerContext("AddSOAPResponseHeader");
        try
        {
            Message response = mc.getResponseMessage();
            if (response == null)
            {
                SOAPEnvelope env = new SOAPEnvelope(mc.getSOAPConstants(), mc.getSchemaVersion());
                response = new Message(env);
                mc.setResponseMessage(response);
            }
            response.getSOAPEnvelope().addHeader(header(headerNamespace, headerName, headerValue, mustUnderstand));
            return true;
        }
        catch (NeoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SOAPException(e);
        }
    }

    /**
     * Adds a header to every later call of the proxy.
     */
    public static boolean addSOAPRequestHeader(ServiceProxy wsproxy, String headerNamespace, String headerName,
            Object headerValue, boolean mustUnderstand)
    {
        if (wsproxy == null)
        {
            throw new NoWebServiceException("AddSOAPRequestHeader");
        }
        wsproxy.addRequestHeader(header(headerNamespace, headerName, headerValue, mustUnderstand));
        return true;
    }

    /**
     * A header of the value: an XML value is the header element itself (renamed to the namespace
     * and name when they differ), any other value is sent as the header's content.
     */
    private static SOAPHeaderElement header(String ns, String name, Object value, boolean mustUnderstand)
    {
        SOAPHeaderElement h;
        if (value instanceof XmlNodeList || value instanceof Node)
        {
            Node n = value instanceof Node ? (Node) value : ((XmlNodeList) value).getFirstNode();
            Element el = n instanceof Document ? ((Document) n).getDocumentElement() : (Element) n;
            if (el == null)
            {
                throw new SOAPException(new IllegalArgumentException("The XML header value is empty."));
            }
            if (ns.equals(el.getNamespaceURI()) && name.equals(el.getLocalName()))
            {
                h = new SOAPHeaderElement(el);
            }
            else
            {
                Element wrapper = el.getOwnerDocument().createElementNS(ns, name);
                wrapper.appendChild(el.cloneNode(true));
                h = new SOAPHeaderElement(wrapper);
            }
        }
        else
        {
            h = new SOAPHeaderElement(ns, name, value == null ? "" : Cast._String(value));
        }
        h.setMustUnderstand(mustUnderstand);
        return h;
    }

    public static class NotSOAPRequestException extends ApplicationException
    {
        public String function;

        public NotSOAPRequestException(String function)
        {
            this.function = function;
        }
    }

    public static class NoWebServiceException extends ApplicationException
    {
        public String function;

        public NoWebServiceException(String function)
        {
            this.function = function;
        }
    }

    public static class SOAPException extends ApplicationException
    {
        public String reason;

        public SOAPException(Throwable cause)
        {
            super(cause);
            reason = cause instanceof AxisFault ? ((AxisFault) cause).getFaultString()
                    : (cause.getMessage() == null ? cause.toString() : cause.getMessage());
        }
    }
}

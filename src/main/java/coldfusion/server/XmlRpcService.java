package coldfusion.server;

import coldfusion.xml.rpc.ServiceProxy;

import java.util.Map;

/**
 * Web service clients.
 */
public interface XmlRpcService extends Service
{
    /**
     * A proxy for the web service at the WSDL location or registered name, built with the
     * properties given (credentials, proxy server, timeout...).
     */
    public ServiceProxy getWebServiceProxy(String webservice, Map properties);
}

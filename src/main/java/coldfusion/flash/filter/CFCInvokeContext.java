package coldfusion.flash.filter;

import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.flash.messaging.io.amf.Translator.CFASSerializer;
import coldfusion.runtime.TemplateProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one component call made outside a page (Flash remoting, event gateways, alerts):
 * which component and method, how to find it, the credentials, the serializers that translate
 * the arguments and result, and, once the call is done, the result and debug data.
 */
public class CFCInvokeContext
{
    /** The component: a dotted name, or a file path when doNotResolvePath is set. */
    public String cfc;
    /** The name the component is resolved by through the mappings. */
    public String cfcAlias;

    public String username;
    public String password;
    /** The client the call comes for; it becomes the session of the call. */
    public String clientId;

    /** Only remote methods may be called. */
    public boolean remoteAccess = true;
    /** Resolve cfcAlias through the mappings rather than under the web root. */
    public boolean useMappings = true;
    /** cfc is a file path to use as it is. */
    public boolean doNotResolvePath = false;
    public boolean enableMonitoring = true;
    public boolean enableDebug = false;

    /** The component instance; when set before the call, it is used instead of resolving cfc. */
    public TemplateProxy template;

    public CFASDeserializer inSerializer;
    public CFASSerializer outSerializer;

    /** The debug output of the call, translated by outSerializer. */
    public Object debugData;

    private Map method;

    /**
     * The method to call with positional arguments.
     */
    public void setMethod(String name, Object[] args)
    {
        Map m = new HashMap();
        m.put("method", name);
        m.put("args", args == null ? new Object[0] : args);
        method = m;
    }

    /**
     * The method to call with named arguments.
     */
    public void setMethod(String name, Map args)
    {
        Map m = new HashMap();
        m.put("method", name);
        m.put("mapArgs", args == null ? new HashMap() : args);
        method = m;
    }

    /**
     * The call: "method", then "args" or "mapArgs", and "returnValue" once it has run.
     */
    public Map getMethod()
    {
        return method;
    }
}

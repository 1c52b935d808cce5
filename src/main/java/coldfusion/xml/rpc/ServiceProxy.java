/*
 * Calls the SOAP operations of a WSDL-described service on behalf of CFML pages and converts
 * values in both directions. describe parses each WSDL once per location and user name into a
 * cached Description. A Description holds the Axis Service, a client engine whose http and https
 * transports both go through HttpSender, and Struct serializers and deserializers registered for
 * every complex schema type. Each invoke picks the operation on the chosen port, builds a fresh
 * Call, configures it from the proxy's settings, converts the arguments with toSoap, sends them,
 * and turns the answer back into CFML values. Proxy server settings reach HttpSender as Call
 * properties, and the last Call is kept so its envelopes can be read afterwards.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.sql.QueryTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.PageContext;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.AxisClient;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Target;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.encoding.TypeMappingRegistryImpl;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHandler;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.utils.JavaUtils;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.ElementDecl;
import org.apache.axis.wsdl.symbolTable.SchemaUtils;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A web service as a page sees it (CreateObject("webservice"), cfinvoke webservice): its
 * operations are called as methods, with positional or named arguments, through Axis's dynamic
 * Call API on the service and port its WSDL describes. CFML values are sent as the types the
 * WSDL asks for (structs as complex types) and answers come back as CFML values (complex types
 * as structs, arrays as arrays, query beans as queries). The parsed WSDL is shared by the
 * proxies of the same location until it is refreshed.
 */
public class ServiceProxy implements Invokable, NamedInvokable
{
    /**
     * Key of the Call property that configure fills with the page's language tag, e.g. "en-us" for
     * a locale with language en and country US.
     */
    public static final String ACCEPT_LANGUAGE = "coldfusion.xml.rpc.Accept-Language";
    /**
     * Keys of the Call properties that carry the proxy server settings from configure to
     * HttpSender.invoke; both sides read and write through these same constants.
     */
    static final String PROXY_HOST = "coldfusion.xml.rpc.proxyServer";
    static final String PROXY_PORT = "coldfusion.xml.rpc.proxyPort";
    static final String PROXY_USER = "coldfusion.xml.rpc.proxyUser";
    static final String PROXY_PASSWORD = "coldfusion.xml.rpc.proxyPassword";

    /** WSDL location -> its parsed description. */
    private static final Map descriptions = new HashMap();

    /**
     * May be shared with other proxies of the same location and user name, so it is never changed
     * per proxy; portName is fixed at construction and decides which port's endpoint and
     * operations every call of this proxy uses.
     */
    private final Description description;
    private final QName portName;

    /**
     * Read again by configure at each call, so the setters affect later calls; the cached WSDL
     * parse keeps the username, password and timeout that were in force when it was made.
     */
    private String username;
    private String password;
    private int timeout;
    private String proxyServer;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;

    /**
     * Headers added to every later call, guarded by synchronizing on the list itself, because
     * configure copies them while addRequestHeader or close may run on another thread.
     */
    private final List requestHeaders = new ArrayList();
    /**
     * Replaced after each invoke, including one that failed; once closed is set, call refuses all
     * further work.
     */
    private Call lastCall;
    private boolean closed;

    /**
     * The proxy of the service the WSDL at the location describes. The properties may hold
     * "username", "password", "timeout" (seconds), "port" (the port to use, by name),
     * "proxyserver", "proxyport", "proxyuser", "proxypassword" and "refreshwsdl" (parse the WSDL
     * again); names are matched without regard to case.
     */
    public ServiceProxy(String wsdl, Map properties)
    {
        // Keys are lower-cased strings, so "TimeOut" and "timeout" both match; entries with a null
        // key or a null value are dropped, so a null value counts as not given.
        Map props = new HashMap();
        if (properties != null)
        {
            Iterator it = properties.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null && e.getValue() != null)
                {
                    props.put(e.getKey().toString().toLowerCase(), e.getValue());
                }
            }
        }
        // string turns empty values into null, so a username of "" means no credentials are sent.
        username = string(props.get("username"));
        password = string(props.get("password"));
        Object t = props.get("timeout");
        // A missing or empty timeout gives 0, which configure treats as "set no timeout"; e.g.
        // "30" gives 30 seconds, later sent as 30000 ms on the Call.
        timeout = t == null || "".equals(t) ? 0 : Cast._int(t);
        proxyServer = string(props.get("proxyserver"));
        proxyPort = string(props.get("proxyport"));
        proxyUser = string(props.get("proxyuser"));
        proxyPassword = string(props.get("proxypassword"));
        Object refresh = props.get("refreshwsdl");
        // Only a non-empty value that casts to true forces a new parse; a missing or empty value
        // keeps any cached one.
        boolean refreshWsdl = refresh != null && !"".equals(refresh) && Cast._boolean(refresh);

        // The WSDL is parsed, or found in the cache, before the port is chosen. A bad WSDL
        // therefore fails here with InvalidWSDLException, and an unknown port name with
        // PortNotFoundException, both thrown from the constructor.
        description = describe(wsdl, username, password, timeout, refreshWsdl);
        portName = description.port(string(props.get("port")));
    }

    /**
     * Null for null and for any value whose string form is empty, otherwise its toString, so each
     * setting needs a single null check.
     */
    private static String string(Object o)
    {
        if (o == null)
        {
            return null;
        }
        String s = o.toString();
        return s.length() == 0 ? null : s;
    }

    // ------------------------------------------------------------------ settings

    public void setTimeout(int seconds)
    {
        // Negative values are clamped to 0, which means later calls get no timeout.
        timeout = Math.max(0, seconds);
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setProxyServer(String proxyServer)
    {
        this.proxyServer = proxyServer;
    }

    public void setProxyPort(String proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser)
    {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(String proxyPassword)
    {
        this.proxyPassword = proxyPassword;
    }

    public String getWSDL()
    {
        // The location as trimmed by describe.
        return description.wsdl;
    }

    /**
     * The endpoint the calls go to.
     */
    public String getEndpoint()
    {
        // Taken from the port's SOAP 1.1 or SOAP 1.2 address; null when the port has neither.
        return description.endpoint(portName);
    }

    /**
     * Ends the use of the proxy; it makes no more calls.
     */
    public void close()
    {
        // After this, call throws ProxyClosedException before doing any work; the cached
        // Description stays in place for other proxies.
        closed = true;
        synchronized (requestHeaders)
        {
            requestHeaders.clear();
        }
    }

    // ------------------------------------------------------------------ SOAP headers and messages

    /**
     * A header sent with every later call of this proxy.
     */
    public void addRequestHeader(SOAPHeaderElement header)
    {
        // Uses the same lock as configure and close, so a header is never added while the list is
        // being copied or cleared.
        synchronized (requestHeaders)
        {
            requestHeaders.add(header);
        }
    }

    /**
     * The message context of the last call, or null before the first.
     */
    public MessageContext getLastMessageContext()
    {
        // lastCall is read once into a local so the null check and the use see the same Call even
        // if another invoke replaces it meanwhile.
        Call c = lastCall;
        return c == null ? null : c.getMessageContext();
    }

    /**
     * The SOAP request of the last call.
     */
    public SOAPEnvelope getRequestEnvelope() throws AxisFault
    {
        // lastCall is set even when the call failed, so after a fault this still returns the
        // request that was sent. NoCallMadeException is thrown when nothing has been called yet or
        // when the last Call built no request message.
        MessageContext mc = getLastMessageContext();
        if (mc == null || mc.getRequestMessage() == null)
        {
            throw new NoCallMadeException(description.wsdl);
        }
        return mc.getRequestMessage().getSOAPEnvelope();
    }

    /**
     * The SOAP response of the last call.
     */
    public SOAPEnvelope getResponseEnvelope() throws AxisFault
    {
        // When HttpSender rejects the HTTP status it sets no response message, and this then
        // throws NoCallMadeException as well.
        MessageContext mc = getLastMessageContext();
        if (mc == null || mc.getResponseMessage() == null)
        {
            throw new NoCallMadeException(description.wsdl);
        }
        return mc.getResponseMessage().getSOAPEnvelope();
    }

    // ------------------------------------------------------------------ calls

    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable
    {
        // Null arguments count as an empty positional list, so every input parameter is sent as
        // null.
        return call(methodName, args == null ? new Object[0] : args, null, pageContext);
    }

    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable
    {
        // A null map becomes empty, so every input parameter is sent as null.
        return call(methodName, null, args == null ? new HashMap() : args, pageContext);
    }

    /**
     * Exactly one of positional and named is non-null, and that choice decides how each input
     * parameter finds its value.
     */
    private Object call(String methodName, Object[] positional, Map named, PageContext pageContext)
    {
        // Checked before any WSDL lookup, so a closed proxy never opens a connection.
        if (closed)
        {
            throw new ProxyClosedException(description.wsdl);
        }
        // An exact name wins, otherwise a case-insensitive one, so "getquote" finds "getQuote";
        // null when the port's binding has no such operation.
        String operation = description.operation(portName, methodName);
        if (operation == null)
        {
            throw new OperationNotFoundException(methodName, description.wsdl);
        }
        Call call;
        try
        {
            // A fresh Call for every invocation keeps one call's settings and headers out of the
            // next; Axis fills its operation description from the parsed WSDL.
            call = (Call) description.service.createCall(portName, operation);
        }
        catch (javax.xml.rpc.ServiceException e)
        {
            throw new WebServiceException(e);
        }
        // Must run before invoke, because HttpSender reads the timeout, credentials and proxy
        // properties from this Call.
        configure(call, pageContext);

        // Only IN and INOUT body parameters take arguments: OUT values come back through
        // getOutputParams, and header parameters are not filled from arguments. Without an
        // operation description the list is empty, so no arguments are sent.
        OperationDesc op = call.getOperation();
        List in = new ArrayList();
        List params = op == null ? Collections.EMPTY_LIST : op.getParameters();
        for (int i = 0; i < params.size(); i++)
        {
            ParameterDesc pd = (ParameterDesc) params.get(i);
            if (pd.getMode() != ParameterDesc.OUT && !pd.isInHeader())
            {
                in.add(pd);
            }
        }
        // Too many positional arguments fail, while too few are allowed. With two input
        // parameters, three arguments throw ArgumentCountException(name, 2, 3), and one argument
        // sends it followed by a null.
        if (positional != null && positional.length > in.size())
        {
            throw new ArgumentCountException(methodName, in.size(), positional.length);
        }
        Object[] values = new Object[in.size()];
        for (int i = 0; i < values.length; i++)
        {
            ParameterDesc pd = (ParameterDesc) in.get(i);
            // Named arguments are found by the parameter's name through lookup; an absent name
            // gives null, which toSoap passes on as null.
            Object v = positional != null ? (i < positional.length ? positional[i] : null) : lookup(named, pd.getName());
            values[i] = toSoap(description, v, pd.getJavaType(), pd.getTypeQName());
        }

        Object result;
        try
        {
            // AxisFault extends RemoteException, so its catch must come first. A SOAP fault, or an
            // HTTP error raised by HttpSender, becomes WebServiceFaultException naming the
            // operation; any other RemoteException becomes WebServiceException.
            result = call.invoke(values);
        }
        catch (AxisFault fault)
        {
            throw new WebServiceFaultException(operation, fault);
        }
        catch (RemoteException e)
        {
            throw new WebServiceException(e);
        }
        finally
        {
            // Set in finally so that getRequestEnvelope and getResponseEnvelope also work after a
            // failed call.
            lastCall = call;
        }
        // A null return value with output parameters gives a struct of those outputs, each
        // converted to CFML; a null result without outputs falls through to toCF(null, null).
        if (result == null)
        {
            Map outs = call.getOutputParams();
            if (outs != null && !outs.isEmpty())
            {
                Struct s = new Struct();
                Iterator it = outs.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry e = (Map.Entry) it.next();
                    // QName keys are reduced to their local part so the page sees plain parameter
                    // names; other keys are stringified.
                    Object key = e.getKey() instanceof QName ? ((QName) e.getKey()).getLocalPart() : e.getKey();
                    s.put(String.valueOf(key), CFComponentSkeleton.toCF(e.getValue(), null));
                }
                return s;
            }
        }
        return CFComponentSkeleton.toCF(result, null);
    }

    private void configure(Call call, PageContext pageContext)
    {
        // Seconds become milliseconds, e.g. 30 gives 30000; a timeout of 0 leaves the Call's
        // default.
        if (timeout > 0)
        {
            call.setTimeout(new Integer(timeout * 1000));
        }
        // The password is set only together with a username, so a password alone is ignored.
        if (username != null)
        {
            call.setUsername(username);
            call.setPassword(password);
        }
        // Port and proxy user count only when a proxy server is set. A missing proxy password is
        // sent as "", so HttpSender always builds proxy credentials with a non-null password.
        if (proxyServer != null)
        {
            call.setProperty(PROXY_HOST, proxyServer);
            if (proxyPort != null)
            {
                call.setProperty(PROXY_PORT, proxyPort);
            }
            if (proxyUser != null)
            {
                call.setProperty(PROXY_USER, proxyUser);
                call.setProperty(PROXY_PASSWORD, proxyPassword == null ? "" : proxyPassword);
            }
        }
        // Language plus the lower-cased country: locale en_US gives "en-us", a locale with no
        // country such as de gives "de"; with no locale the property is not set.
        Locale locale = locale(pageContext);
        if (locale != null)
        {
            String lang = locale.getLanguage();
            if (locale.getCountry().length() > 0)
            {
                lang = lang + "-" + locale.getCountry().toLowerCase();
            }
            call.setProperty(ACCEPT_LANGUAGE, lang);
        }
        // Headers are copied under the lock; a header added after this point only goes out with
        // later calls.
        synchronized (requestHeaders)
        {
            for (int i = 0; i < requestHeaders.size(); i++)
            {
                call.addHeader((SOAPHeaderElement) requestHeaders.get(i));
            }
        }
    }

    /**
     * Uses the given page context, else that of the current FusionContext. Returns null when there
     * is neither, or when the locale lookup throws a RuntimeException, so a locale failure never
     * stops a call.
     */
    private static Locale locale(PageContext pageContext)
    {
        if (pageContext == null)
        {
            FusionContext fc = FusionContext.getCurrent();
            pageContext = fc == null ? null : fc.pageContext;
        }
        if (pageContext == null)
        {
            return null;
        }
        try
        {
            return CFLocaleMgr.getMgr().getLocaleObj(pageContext);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /**
     * Null for a null name. An exact key wins; otherwise the first key equal ignoring case, in the
     * map's iteration order, so "CITY" is found for "city". An exact key with a null value also
     * falls through to the scan.
     */
    private static Object lookup(Map named, String name)
    {
        if (name == null)
        {
            return null;
        }
        Object v = named.get(name);
        if (v != null)
        {
            return v;
        }
        Iterator it = named.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getKey() != null && name.equalsIgnoreCase(e.getKey().toString()))
            {
                return e.getValue();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ CFML to SOAP values

    /**
     * The value as the Java type of the parameter; a parameter of a complex type takes a struct.
     */
    static Object toSoap(Description description, Object value, Class javaType, QName xmlType)
    {
        // Null stays null for every target type, including primitives; the typed array branch
        // below relies on this to leave slots unset.
        if (value == null)
        {
            return null;
        }
        // With no Java type, or Struct, the parameter's schema type was mapped by
        // registerComplexTypes or is unknown to the registry, so the XML type decides the
        // conversion.
        if (javaType == null || javaType == Struct.class)
        {
            // A Map for a complex type (a struct, or a component that toStruct unwraps) is copied
            // into a Struct for the registered StructSerializer; a non-Map value for a complex
            // type falls through.
            if (xmlType != null && description.isComplex(xmlType) && (value instanceof Map))
            {
                return toStruct(value);
            }
            QName component = xmlType == null ? null : description.arrayComponent(xmlType);
            // Array types convert each element against the component type recursively. byte[] is
            // excluded so binary data is not split into a list. The array's class is the wrapper
            // of the component's class, or Object when the registry knows none; e.g. a component
            // mapped to int gives an Integer[].
            if (component != null && !(value instanceof byte[]))
            {
                Class componentClass = description.classFor(component);
                List list = Cast._List(value);
                Object array = java.lang.reflect.Array.newInstance(
                        componentClass == null ? Object.class : wrapper(componentClass), list.size());
                for (int i = 0; i < list.size(); i++)
                {
                    java.lang.reflect.Array.set(array, i, toSoap(description, list.get(i), componentClass, component));
                }
                return array;
            }
            // Any other value goes out as its plain Java form.
            return CFComponentSkeleton.toJava(value);
        }
        // Primitives are compared as their wrappers, so int and Integer parameters take the same
        // branch.
        Class t = wrapper(javaType);
        if (t == Object.class)
        {
            return CFComponentSkeleton.toJava(value);
        }
        // A query passed for a QueryBean parameter becomes a QueryBean, whose serializer
        // registerComplexTypes registers.
        if (t == QueryBean.class && value instanceof QueryTable)
        {
            return QueryBean.fromQuery((QueryTable) value);
        }
        // A value already of the target type is passed unchanged, except Maps, Lists and Dates,
        // which always go through the conversions below; e.g. a Date subclass is copied into a
        // plain java.util.Date.
        if (javaType.isInstance(value) && !(value instanceof Map) && !(value instanceof List)
                && !(value instanceof Date))
        {
            return value;
        }
        if (t == String.class)
            return Cast._String(value);
        if (t == Integer.class)
            return new Integer(Cast._int(value));
        if (t == Long.class)
            return toLong(value);
        // The narrowing casts wrap around: 70000 as short gives 4464, and 300 as byte gives 44.
        if (t == Short.class)
            return new Short((short) Cast._int(value));
        if (t == Byte.class)
            return new Byte((byte) Cast._int(value));
        if (t == Double.class)
            return new Double(Cast._double(value));
        // Narrowing the double to float can lose precision.
        if (t == Float.class)
            return new Float((float) Cast._double(value));
        if (t == Boolean.class)
            return Boolean.valueOf(Cast._boolean(value));
        // Both are parsed from the trimmed string form. BigDecimal keeps the scale, so " 1.50 "
        // gives 1.50; BigInteger drops the fraction, so "12.9" gives 12 and "-12.9" gives -12.
        if (t == BigDecimal.class)
            return new BigDecimal(Cast._String(value).trim());
        if (t == BigInteger.class)
            return new BigDecimal(Cast._String(value).trim()).toBigInteger();
        if (t == Date.class)
            return new Date(Cast._Date(value).getTime());
        // Any Calendar parameter type gets Calendar.getInstance(), in the JVM's default time zone
        // and locale, set to the value's instant.
        if (Calendar.class.isAssignableFrom(t))
        {
            Calendar c = Calendar.getInstance();
            c.setTime(Cast._Date(value));
            return c;
        }
        if (t == byte[].class)
            return Cast._Binary(value);
        // XML values go as a document, or as its root element for Element and Node parameters; a
        // null document gives null.
        if (Document.class.isAssignableFrom(t))
            return CFComponentSkeleton.xmlDocument(Cast._Xml(value));
        if (Element.class.isAssignableFrom(t) || Node.class.isAssignableFrom(t))
        {
            Document d = CFComponentSkeleton.xmlDocument(Cast._Xml(value));
            return d == null ? null : d.getDocumentElement();
        }
        if (Map.class.isAssignableFrom(t))
        {
            return CFComponentSkeleton.toJava(Cast._Map(value));
        }
        // The component class comes from the Java type, and the XML component type from the WSDL
        // when known. Null elements of a primitive array are skipped, leaving their default, so
        // [1, null, 3] for int[] gives {1, 0, 3}.
        if (t.isArray() && t != byte[].class)
        {
            Class component = t.getComponentType();
            QName componentType = xmlType == null ? null : description.arrayComponent(xmlType);
            List list = Cast._List(value);
            Object array = java.lang.reflect.Array.newInstance(component, list.size());
            for (int i = 0; i < list.size(); i++)
            {
                Object el = toSoap(description, list.get(i), component, componentType);
                if (el == null && component.isPrimitive())
                {
                    continue;
                }
                java.lang.reflect.Array.set(array, i, el);
            }
            return array;
        }
        if (t == Object.class)
        {
            return CFComponentSkeleton.toJava(value);
        }
        // As a last resort, Axis converts the plain Java form to the declared type.
        return JavaUtils.convert(CFComponentSkeleton.toJava(value), javaType);
    }

    /**
     * Integer boxes widen exactly. Other values are parsed from their string form, so a long above
     * double precision keeps every digit. A string that does not parse, such as "12.7", goes
     * through Cast._double and is truncated to 12.
     */
    private static Long toLong(Object value)
    {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            return new Long(((Number) value).longValue());
        }
        try
        {
            return new Long(Long.parseLong(Cast._String(value).trim()));
        }
        catch (NumberFormatException e)
        {
            return new Long((long) Cast._double(value));
        }
    }

    /**
     * Non-primitive classes come back unchanged, and so does void, which has no branch here.
     */
    private static Class wrapper(Class c)
    {
        if (!c.isPrimitive())
            return c;
        if (c == int.class)
            return Integer.class;
        if (c == long.class)
            return Long.class;
        if (c == short.class)
            return Short.class;
        if (c == byte.class)
            return Byte.class;
        if (c == double.class)
            return Double.class;
        if (c == float.class)
            return Float.class;
        if (c == boolean.class)
            return Boolean.class;
        if (c == char.class)
            return Character.class;
        return c;
    }

    private static Struct toStruct(Object value)
    {
        // A component (TemplateProxy) is turned into its Java map first. Keys are stringified and
        // null keys dropped; values stay as given, because StructSerializer converts each member
        // against its element type as it writes.
        Map source = value instanceof TemplateProxy ? (Map) CFComponentSkeleton.toJava(value) : (Map) value;
        Struct s = new Struct();
        Iterator it = source.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getKey() != null)
            {
                s.put(e.getKey().toString(), e.getValue());
            }
        }
        return s;
    }

    // ------------------------------------------------------------------ the parsed WSDL

    static Description describe(String wsdl, String username, String password, int timeout, boolean refresh)
    {
        // A null or blank location fails at once; a null one is reported as "null".
        if (wsdl == null || wsdl.trim().length() == 0)
        {
            throw new InvalidWSDLException(String.valueOf(wsdl), "no location");
        }
        String location = wsdl.trim();
        // Cache key is the trimmed location plus the user name: location L with user bob gives
        // "L|bob", and with no user "L|". Password and timeout are not in the key, so the first
        // parse's values serve later proxies with the same key.
        String key = location + "|" + (username == null ? "" : username);
        // Only the lookup and the store hold the lock; the parse runs outside it, so two proxies
        // that miss at once may both parse, and the later put replaces the earlier entry.
        synchronized (descriptions)
        {
            Description d = (Description) descriptions.get(key);
            if (d != null && !refresh)
            {
                return d;
            }
        }
        // A refresh replaces the cached entry; proxies built earlier keep the Description they
        // already hold.
        Description d = new Description(location, username, password, timeout);
        synchronized (descriptions)
        {
            descriptions.put(key, d);
        }
        return d;
    }

    /**
     * A parsed WSDL: the Axis service on it, with a client engine whose HTTP transport honours
     * the proxy settings of each call, and the complex types of its schema mapped to structs.
     */
    static class Description
    {
        final String wsdl;
        /**
         * The symbol table is consulted by registerComplexTypes, arrayComponent and the Struct
         * serializers; wsdlService is the service whose ports port, endpoint and operation search.
         */
        final Parser parser;
        final Service service;
        final SymbolTable symbolTable;
        final javax.wsdl.Service wsdlService;
        /**
         * The same registry the SimpleProvider holds, so classFor sees the struct mappings that
         * Axis uses for calls.
         */
        private TypeMappingRegistry registry;
        /**
         * QName of the service's own QueryBean type; null when its schema has none.
         */
        private QName queryBeanType;
        /** Complex type -> its elements in order (ElementDecl). */
        final Map complexTypes = new HashMap();

        Description(String wsdl, String username, String password, int timeout)
        {
            this.wsdl = wsdl;
            parser = new Parser();
            // The timeout is in milliseconds, and the credentials are used to fetch the WSDL
            // itself.
            parser.setQuiet(true);
            if (timeout > 0)
            {
                parser.setTimeout(timeout * 1000L);
            }
            if (username != null)
            {
                parser.setUsername(username);
                parser.setPassword(password);
            }
            try
            {
                parser.run(wsdl);
            }
            catch (Exception e)
            {
                // Any parse failure becomes InvalidWSDLException, with the exception's message or,
                // when it has none, its toString.
                throw new InvalidWSDLException(wsdl, e.getMessage() == null ? e.toString() : e.getMessage());
            }
            symbolTable = parser.getSymbolTable();
            Map services = symbolTable.getDefinition().getAllServices();
            if (services == null || services.isEmpty())
            {
                throw new InvalidWSDLException(wsdl, "it describes no service");
            }
            // Only the first service in the definition's map iteration is used; any others are
            // ignored.
            wsdlService = (javax.wsdl.Service) services.values().iterator().next();
            try
            {
                // Built from the parser, so createCall(port, operation) can find the operation
                // descriptions of the parsed WSDL.
                service = new Service(parser, wsdlService.getQName());
            }
            catch (javax.xml.rpc.ServiceException e)
            {
                throw new InvalidWSDLException(wsdl, e.getMessage());
            }
            // one registry for all calls: the provider would otherwise make a new one per call
            TypeMappingRegistryImpl registry = new TypeMappingRegistryImpl();
            SimpleProvider config = new SimpleProvider(registry);
            // http and https share one chain ending in HttpSender; no other transport is deployed
            // on this engine.
            SimpleTargetedChain transport = new SimpleTargetedChain(new HttpSender());
            config.deployTransport("http", transport);
            config.deployTransport("https", transport);
            // sets the Accept-Language header of each call
            config.setGlobalRequest(new RequestHeaderHandler());
            // The engine is set before the type mappings are filled; both happen in this
            // constructor, so they are complete before any proxy can make a call.
            service.setEngine(new AxisClient(config));
            this.registry = registry;
            // Must run after symbolTable and registry are assigned, since it reads both.
            registerComplexTypes();
        }

        private void registerComplexTypes()
        {
            TypeMappingRegistry tmr = registry;
            // Each mapping is registered twice: under SOAP encoding, and under the mapping with an
            // empty encoding URI, so that both encoded and literal messages find it.
            TypeMapping encoded = (TypeMapping) tmr.getOrMakeTypeMapping(Constants.URI_SOAP11_ENC);
            TypeMapping literal = (TypeMapping) tmr.getOrMakeTypeMapping("");
            Iterator it = symbolTable.getTypeIndex().values().iterator();
            while (it.hasNext())
            {
                TypeEntry te = (TypeEntry) it.next();
                // Built-in, simple, node-less, array (with dimensions) and reference types are
                // skipped, as are types in the XML Schema and SOAP-encoding namespaces.
                if (te.isBaseType() || te.isSimpleType() || te.getNode() == null || te.getDimensions().length() > 0
                        || te.getRefType() != null)
                {
                    continue;
                }
                QName q = te.getQName();
                if (q == null || Constants.isSchemaXSD(q.getNamespaceURI()) || Constants.isSOAP_ENC(q.getNamespaceURI()))
                {
                    continue;
                }
                Vector elements = SchemaUtils.getContainedElementDeclarations(te.getNode(), symbolTable);
                // A type with neither element declarations nor an extension base is skipped; a
                // type that only extends a base is kept with the base's elements.
                if (elements == null && SchemaUtils.getComplexElementExtensionBase(te.getNode(), symbolTable) == null)
                {
                    continue;
                }
                List all = new ArrayList();
                // Inherited elements come first, then the type's own.
                collectElements(te, all, 0);
                complexTypes.put(q, all);
                StructSerializerFactory sf = new StructSerializerFactory(this, q);
                StructDeserializerFactory df = new StructDeserializerFactory(this, q);
                // Every complex QName maps to the same Java class, Struct, so the XML type chosen
                // at serialization decides which serializer writes a given struct.
                encoded.register(Struct.class, q, sf, df);
                literal.register(Struct.class, q, sf, df);
                // A complex type named QueryBean in any namespace is taken as the service's query
                // type; with several, the last one met in the index wins.
                if ("QueryBean".equals(q.getLocalPart()))
                {
                    queryBeanType = q;
                }
            }
            // a query goes as a query bean: the service's own type when it has one
            QName qb = queryBeanType != null ? queryBeanType : new QName("http://rpc.xml.coldfusion", "QueryBean");
            // Queries are always written by a bean serializer over QueryBean's getters. When the
            // service has its own type, answers are read by StructDeserializer, whose
            // valueComplete turns columnList and data into a query; otherwise BeanDeserializer
            // yields a QueryBean.
            BeanSerializerFactory qsf = new BeanSerializerFactory(QueryBean.class, qb);
            org.apache.axis.encoding.DeserializerFactory qdf = queryBeanType != null
                    ? (org.apache.axis.encoding.DeserializerFactory) new StructDeserializerFactory(this, qb)
                    : new BeanDeserializerFactory(QueryBean.class, qb);
            encoded.register(QueryBean.class, qb, qsf, qdf);
            literal.register(QueryBean.class, qb, qsf, qdf);
        }

        /**
         * The depth limit of 20 bounds the recursion when extension chains loop.
         */
        private void collectElements(TypeEntry te, List into, int depth)
        {
            if (te == null || te.getNode() == null || depth > 20)
            {
                return;
            }
            TypeEntry base = SchemaUtils.getComplexElementExtensionBase(te.getNode(), symbolTable);
            if (base != null)
            {
                collectElements(base, into, depth + 1);
            }
            Vector elements = SchemaUtils.getContainedElementDeclarations(te.getNode(), symbolTable);
            if (elements != null)
            {
                into.addAll(elements);
            }
        }

        /**
         * True only for types that registerComplexTypes mapped to Struct.
         */
        boolean isComplex(QName xmlType)
        {
            return complexTypes.containsKey(xmlType);
        }

        /**
         * Unknown types give an empty list, so the serializer writes no members for them.
         */
        List elements(QName xmlType)
        {
            List l = (List) complexTypes.get(xmlType);
            return l == null ? Collections.EMPTY_LIST : l;
        }

        /**
         * The element type of an array type, or null when the type is no array.
         */
        QName arrayComponent(QName xmlType)
        {
            // The generic SOAP-encoding array has anyType elements. Other types count as arrays
            // only when their symbol table entry has dimensions; the component is then the entry's
            // component type, else the type it refers to.
            if (Constants.equals(Constants.SOAP_ARRAY, xmlType))
            {
                return Constants.XSD_ANYTYPE;
            }
            TypeEntry te = symbolTable.getTypeEntry(xmlType, false);
            if (te == null || te.getDimensions().length() == 0)
            {
                return null;
            }
            if (te.getComponentType() != null)
            {
                return te.getComponentType();
            }
            return te.getRefType() == null ? null : te.getRefType().getQName();
        }

        /**
         * Struct for complex types; otherwise the class from the SOAP-encoding mapping, which may
         * be null when the type is unknown.
         */
        Class classFor(QName xmlType)
        {
            if (isComplex(xmlType))
            {
                return Struct.class;
            }
            TypeMapping tm = (TypeMapping) registry.getOrMakeTypeMapping(Constants.URI_SOAP11_ENC);
            return tm.getClassForQName(xmlType);
        }

        /**
         * The port to call: the one named, else the first with a SOAP address.
         */
        QName port(String name)
        {
            // A given name matches ignoring case, so "myport" finds "MyPort"; the QName is built
            // in the service's namespace. An unmatched name throws PortNotFoundException instead
            // of falling back to a default.
            Map ports = wsdlService.getPorts();
            if (name != null)
            {
                Iterator it = ports.keySet().iterator();
                while (it.hasNext())
                {
                    String n = (String) it.next();
                    if (n.equalsIgnoreCase(name))
                    {
                        return new QName(wsdlService.getQName().getNamespaceURI(), n);
                    }
                }
                throw new PortNotFoundException(name, wsdl);
            }
            // Without a name, the first port in map order that has a SOAP address is used; ports
            // with other bindings are skipped.
            Iterator it = ports.values().iterator();
            while (it.hasNext())
            {
                javax.wsdl.Port p = (javax.wsdl.Port) it.next();
                if (endpointOf(p) != null)
                {
                    return new QName(wsdlService.getQName().getNamespaceURI(), p.getName());
                }
            }
            throw new InvalidWSDLException(wsdl, "it has no SOAP port");
        }

        private static String endpointOf(javax.wsdl.Port p)
        {
            // Returns the first SOAP 1.1 or SOAP 1.2 address among the port's extensibility
            // elements, or null when it has neither.
            List ext = p.getExtensibilityElements();
            for (int i = 0; ext != null && i < ext.size(); i++)
            {
                Object e = ext.get(i);
                if (e instanceof javax.wsdl.extensions.soap.SOAPAddress)
                {
                    return ((javax.wsdl.extensions.soap.SOAPAddress) e).getLocationURI();
                }
                if (e instanceof javax.wsdl.extensions.soap12.SOAP12Address)
                {
                    return ((javax.wsdl.extensions.soap12.SOAP12Address) e).getLocationURI();
                }
            }
            return null;
        }

        String endpoint(QName port)
        {
            // Null when the port is no longer in the service.
            javax.wsdl.Port p = wsdlService.getPort(port.getLocalPart());
            return p == null ? null : endpointOf(p);
        }

        /**
         * The name of the port's operation matching the method name, in any case.
         */
        String operation(QName port, String methodName)
        {
            // Null when the port is missing or has no binding.
            javax.wsdl.Port p = wsdlService.getPort(port.getLocalPart());
            if (p == null || p.getBinding() == null)
            {
                return null;
            }
            List ops = p.getBinding().getBindingOperations();
            String found = null;
            // An exact match returns at once, even if a case-insensitive match came earlier;
            // otherwise the first case-insensitive one is kept. With operations "Add" and "add",
            // "add" gives "add" and "ADD" gives "Add".
            for (int i = 0; ops != null && i < ops.size(); i++)
            {
                String n = ((javax.wsdl.BindingOperation) ops.get(i)).getName();
                if (n.equals(methodName))
                {
                    return n;
                }
                if (found == null && n.equalsIgnoreCase(methodName))
                {
                    found = n;
                }
            }
            return found;
        }
    }

    // ------------------------------------------------------------------ structs as complex types

    static class StructSerializerFactory implements org.apache.axis.encoding.SerializerFactory
    {
        private final transient Description description;
        private final QName xmlType;

        StructSerializerFactory(Description description, QName xmlType)
        {
            this.description = description;
            this.xmlType = xmlType;
        }

        /**
         * Returns a new StructSerializer bound to this factory's type for every request; only the
         * Axis SAX mechanism is offered.
         */
        public javax.xml.rpc.encoding.Serializer getSerializerAs(String mechanismType)
        {
            return new StructSerializer(description, xmlType);
        }

        public Iterator getSupportedMechanismTypes()
        {
            return Collections.singletonList(Constants.AXIS_SAX).iterator();
        }
    }

    /**
     * Writes a struct as the elements of its complex type, in schema order; members the struct
     * lacks are left out.
     */
    static class StructSerializer implements org.apache.axis.encoding.Serializer
    {
        private final Description description;
        private final QName xmlType;

        StructSerializer(Description description, QName xmlType)
        {
            this.description = description;
            this.xmlType = xmlType;
        }

        public void serialize(QName name, Attributes attributes, Object value, SerializationContext context)
                throws IOException
        {
            // The value is the Struct built by toStruct. The element is opened with the given
            // attributes, then the members are written in the order of elements(xmlType), then it
            // is closed.
            Map struct = (Map) value;
            context.startElement(name, attributes);
            List elements = description.elements(xmlType);
            for (int i = 0; i < elements.size(); i++)
            {
                ElementDecl el = (ElementDecl) elements.get(i);
                QName elName = el.getQName();
                if (elName == null)
                {
                    continue;
                }
                String local = elName.getLocalPart();
                // Elements of anonymous types carry a prefix up to the last '>'. Only the part
                // after it is looked up and written, so ">Order>id" becomes "id".
                int anon = local.lastIndexOf('>');
                if (anon >= 0)
                {
                    local = local.substring(anon + 1);
                    elName = new QName(elName.getNamespaceURI(), local);
                }
                // Struct keys match ignoring case through lookup; members that are missing or null
                // are left out entirely.
                Object v = lookup(struct, local);
                if (v == null)
                {
                    continue;
                }
                QName elType = el.getType() == null ? null : el.getType().getQName();
                // An unbounded element whose type is not an array writes each item as its own
                // element, and a single value as one element: tags ["a","b"] gives two tags
                // elements. byte[] stays one value.
                if (el.getMaxOccursIsUnbounded() && elType != null && description.arrayComponent(elType) == null
                        && !(v instanceof byte[]))
                {
                    List list = (v instanceof List || v.getClass().isArray()) ? Cast._List(v) : Collections.singletonList(v);
                    for (int k = 0; k < list.size(); k++)
                    {
                        Object item = convert(list.get(k), elType);
                        context.serialize(elName, null, item, elType, Boolean.TRUE, Boolean.TRUE);
                    }
                    continue;
                }
                // Every other member is written once, converted against its element type.
                context.serialize(elName, null, convert(v, elType), elType, Boolean.TRUE, Boolean.TRUE);
            }
            context.endElement();
        }

        private Object convert(Object v, QName elType)
        {
            // Without a type the member goes as its plain Java form; otherwise toSoap converts it
            // to the class that classFor gives for that type.
            if (elType == null)
            {
                return CFComponentSkeleton.toJava(v);
            }
            return toSoap(description, v, description.classFor(elType), elType);
        }

        public Element writeSchema(Class javaType, org.apache.axis.wsdl.fromJava.Types types)
        {
            // Contributes no schema.
            return null;
        }

        public String getMechanismType()
        {
            return Constants.AXIS_SAX;
        }
    }

    static class StructDeserializerFactory implements org.apache.axis.encoding.DeserializerFactory
    {
        private final transient Description description;
        private final QName xmlType;

        StructDeserializerFactory(Description description, QName xmlType)
        {
            this.description = description;
            this.xmlType = xmlType;
        }

        public javax.xml.rpc.encoding.Deserializer getDeserializerAs(String mechanismType)
        {
            // A fresh deserializer for every element, since each one fills its own struct.
            return new StructDeserializer(description, xmlType);
        }

        public Iterator getSupportedMechanismTypes()
        {
            return Collections.singletonList(Constants.AXIS_SAX).iterator();
        }
    }

    /**
     * Reads an element of a complex type into a struct of its members. A query bean becomes a
     * query.
     */
    static class StructDeserializer extends DeserializerImpl
    {
        private final Description description;
        private final QName xmlType;
        /**
         * Filled as the child elements complete. It is set as the value in the constructor, so an
         * element with no children still yields an empty Struct.
         */
        private final Struct struct = new Struct();

        StructDeserializer(Description description, QName xmlType)
        {
            this.description = description;
            this.xmlType = xmlType;
            value = struct;
        }

        public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes,
                DeserializationContext context) throws SAXException
        {
            // The child's type comes from its xsi:type attribute first, then from the schema
            // declaration. A child with neither is read with the string deserializer, so
            // undeclared, untyped members arrive as strings.
            ElementDecl decl = declaration(localName);
            QName childType = context.getTypeFromAttributes(namespace, localName, attributes);
            if (childType == null && decl != null && decl.getType() != null)
            {
                childType = decl.getType().getQName();
            }
            Deserializer child = null;
            if (childType != null)
            {
                child = context.getDeserializerForType(childType);
            }
            if (child == null)
            {
                child = context.getDeserializerForType(Constants.XSD_STRING);
            }
            final String key = localName;
            // Only unbounded elements whose type is not an array collect their values into a list
            // under the element name; for any other element, a repeated name keeps the last value.
            final boolean repeated = decl != null && decl.getMaxOccursIsUnbounded() && childType != null
                    && description.arrayComponent(childType) == null;
            child.registerValueTarget(new Target()
            {
                public void set(Object v) throws SAXException
                {
                    if (repeated)
                    {
                        List list = (List) struct.get(key);
                        if (list == null)
                        {
                            list = new ArrayList();
                            struct.put(key, list);
                        }
                        list.add(v);
                    }
                    else
                    {
                        struct.put(key, v);
                    }
                }
            });
            // The child is registered with this deserializer and returned as the SAX handler for
            // the child element.
            addChildDeserializer(child);
            return (SOAPHandler) child;
        }

        private ElementDecl declaration(String localName)
        {
            // Matches the local name exactly after stripping any anonymous-type prefix; with no
            // '>' present, lastIndexOf gives -1 and the whole name is kept.
            List elements = description.elements(xmlType);
            for (int i = 0; i < elements.size(); i++)
            {
                ElementDecl el = (ElementDecl) elements.get(i);
                if (el.getQName() != null)
                {
                    String local = el.getQName().getLocalPart();
                    local = local.substring(local.lastIndexOf('>') + 1);
                    if (local.equals(localName))
                    {
                        return el;
                    }
                }
            }
            return null;
        }

        public void valueComplete() throws SAXException
        {
            // Only for a type named QueryBean that has both members: the value is replaced by a
            // query before super.valueComplete passes it on; any other element stays a struct.
            if ("QueryBean".equals(xmlType.getLocalPart()) && struct.containsKey("columnList")
                    && struct.containsKey("data"))
            {
                value = queryOf(struct.get("columnList"), struct.get("data"));
            }
            super.valueComplete();
        }

        /**
         * Column names are stringified and rows become arrays, and a null row becomes an empty row
         * whose fields toQuery leaves unset. Columns ["ID","NAME"] with data [[1,"x"], null] give
         * a two-row query with only the first row filled.
         */
        private static Object queryOf(Object columns, Object data)
        {
            List cols = columns == null ? Collections.EMPTY_LIST : Cast._List(columns);
            String[] names = new String[cols.size()];
            for (int i = 0; i < names.length; i++)
            {
                names[i] = String.valueOf(cols.get(i));
            }
            List rows = data == null ? Collections.EMPTY_LIST : Cast._List(data);
            Object[][] cells = new Object[rows.size()][];
            for (int r = 0; r < cells.length; r++)
            {
                Object row = rows.get(r);
                cells[r] = row == null ? new Object[0] : Cast._List(row).toArray();
            }
            return new QueryBean(names, cells).toQuery();
        }
    }

    // ------------------------------------------------------------------ HTTP transport

    /**
     * Sends a call over HTTP with commons-httpclient, through the proxy server of the call when
     * it has one, with its credentials, timeout, SOAPAction and extra headers.
     */
    static class HttpSender extends BasicHandler
    {
        public void invoke(MessageContext mc) throws AxisFault
        {
            // The Call carries the proxy properties; without one, no proxy is used.
            Call call = (Call) mc.getProperty(MessageContext.CALL);
            String url = mc.getStrProp(MessageContext.TRANS_URL);
            if (url == null)
            {
                throw new AxisFault("No endpoint for the call.");
            }
            // A new client for every call, so no connection or credential state carries over
            // between calls.
            HttpClient client = new HttpClient();
            // The context's timeout is in milliseconds (configure set seconds times 1000) and is
            // used for both connecting and reading.
            int timeout = mc.getTimeout();
            if (timeout > 0)
            {
                client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
                client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
            }
            String proxyHost = call == null ? null : (String) call.getProperty(PROXY_HOST);
            if (proxyHost != null)
            {
                String port = (String) call.getProperty(PROXY_PORT);
                // The proxy port defaults to 80, and a given port string is trimmed before
                // parsing.
                client.getHostConfiguration().setProxy(proxyHost, port == null ? 80 : Integer.parseInt(port.trim()));
                String proxyUser = (String) call.getProperty(PROXY_USER);
                if (proxyUser != null)
                {
                    client.getState().setProxyCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(proxyUser, (String) call.getProperty(PROXY_PASSWORD)));
                }
            }
            PostMethod post = new PostMethod(url);
            try
            {
                if (mc.getUsername() != null)
                {
                    // Credentials apply to any host and realm and are sent preemptively; a null
                    // password is sent as "".
                    client.getState().setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(mc.getUsername(), mc.getPassword() == null ? "" : mc.getPassword()));
                    client.getParams().setAuthenticationPreemptive(true);
                    post.setDoAuthentication(true);
                }
                Message request = mc.getRequestMessage();
                String contentType = request.getContentType(mc.getSOAPConstants());
                String action = mc.useSOAPAction() ? mc.getSOAPActionURI() : null;
                // SOAPAction is always sent and quoted: "" when no action is used.
                post.setRequestHeader("SOAPAction", "\"" + (action == null ? "" : action) + "\"");
                // Extra headers are set after SOAPAction, so an extra header of that name replaces
                // it.
                Hashtable extra = (Hashtable) mc.getProperty(HTTPConstants.REQUEST_HEADERS);
                if (extra != null)
                {
                    Iterator it = extra.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry e = (Map.Entry) it.next();
                        post.setRequestHeader(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                }
                // The whole request is buffered in memory, with the content type the message gives
                // for its SOAP version.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                request.writeTo(body);
                post.setRequestEntity(new ByteArrayRequestEntity(body.toByteArray(), contentType));

                int status = client.executeMethod(post);
                // The body is read in full before the status check and before the connection is
                // released in finally.
                byte[] answer = readAll(post.getResponseBodyAsStream());
                Header type = post.getResponseHeader("Content-Type");
                String responseType = type == null ? null : type.getValue();
                // A status of 300 or above is a fault, except a 500 whose body is XML or
                // multipart, which goes on as a response so Axis can read the SOAP fault in it. A
                // 404, for example, gives a fault "(404)Not Found" carrying 404 as its HTTP error
                // code detail.
                boolean xml = responseType != null && (responseType.indexOf("xml") >= 0 || responseType.indexOf("multipart") >= 0);
                if (status >= 300 && !(status == 500 && xml))
                {
                    AxisFault fault = new AxisFault("HTTP", "(" + status + ")" + post.getStatusText(), null, null);
                    fault.addFaultDetail(Constants.QNAME_FAULTDETAIL_HTTPERRORCODE, Integer.toString(status));
                    throw fault;
                }
                Header location = post.getResponseHeader("Content-Location");
                // The response is built from the buffered bytes with the response's content type
                // and Content-Location.
                Message response = new Message(new ByteArrayInputStream(answer), false, responseType,
                        location == null ? null : location.getValue());
                response.setMessageType(Message.RESPONSE);
                mc.setResponseMessage(response);
            }
            catch (AxisFault f)
            {
                // Rethrown unchanged so HTTP faults are not wrapped a second time by makeFault.
                throw f;
            }
            catch (Exception e)
            {
                throw AxisFault.makeFault(e);
            }
            finally
            {
                // Runs on every path, including faults.
                post.releaseConnection();
            }
        }

        /**
         * A null stream gives an empty array; the loop stops at end of stream, and also on a read
         * of 0 bytes.
         */
        private static byte[] readAll(InputStream in) throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in == null)
            {
                return out.toByteArray();
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    // ------------------------------------------------------------------ errors

    public static class WebServiceException extends ApplicationException
    {
        public String reason;

        public WebServiceException(Throwable cause)
        {
            super(cause);
            // The cause's message, or its toString when the message is null.
            this.reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        }
    }

    /**
     * The service answered the call with a SOAP fault.
     */
    public static class WebServiceFaultException extends ApplicationException
    {
        public String operation;
        public String faultCode;
        public String faultString;

        public WebServiceFaultException(String operation, AxisFault fault)
        {
            super(fault);
            this.operation = operation;
            // Only the local part of the fault code is kept, "" when there is none; faultString is
            // whatever Axis parsed.
            this.faultCode = fault.getFaultCode() == null ? "" : fault.getFaultCode().getLocalPart();
            this.faultString = fault.getFaultString();
        }
    }

    public static class InvalidWSDLException extends ApplicationException
    {
        public String wsdl;
        public String reason;

        public InvalidWSDLException(String wsdl, String reason)
        {
            // The location as given and the parser's or this class's reason for refusing it.
            this.wsdl = wsdl;
            this.reason = reason;
        }
    }

    public static class OperationNotFoundException extends ApplicationException
    {
        public String operation;
        public String wsdl;

        public OperationNotFoundException(String operation, String wsdl)
        {
            // The method name as the page wrote it, not the case-adjusted operation name.
            this.operation = operation;
            this.wsdl = wsdl;
        }
    }

    public static class PortNotFoundException extends ApplicationException
    {
        public String port;
        public String wsdl;

        public PortNotFoundException(String port, String wsdl)
        {
            // The port name as given in the properties.
            this.port = port;
            this.wsdl = wsdl;
        }
    }

    public static class ArgumentCountException extends ApplicationException
    {
        public String operation;
        public int expected;
        public int given;

        public ArgumentCountException(String operation, int expected, int given)
        {
            // expected counts only the IN and INOUT body parameters; given is the number of
            // positional arguments.
            this.operation = operation;
            this.expected = expected;
            this.given = given;
        }
    }

    public static class NoCallMadeException extends ApplicationException
    {
        public String wsdl;

        public NoCallMadeException(String wsdl)
        {
            // Thrown by the envelope getters when the last call has no request or response
            // message.
            this.wsdl = wsdl;
        }
    }

    public static class ProxyClosedException extends ApplicationException
    {
        public String wsdl;

        public ProxyClosedException(String wsdl)
        {
            // Thrown by every call made after close.
            this.wsdl = wsdl;
        }
    }
}

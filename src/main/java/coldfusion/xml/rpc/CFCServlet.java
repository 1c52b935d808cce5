/*
 * Serves components as SOAP services. service() first sorts the request: anything that is not a
 * web service call goes to a named servlet or gets a 400, and a path that is not an existing .cfc
 * file gets a 404. Otherwise it builds the filter chain with AxisFilter innermost and runs it,
 * then restores the thread's previous FusionContext. doAxisGet and doAxisPost each get a
 * MessageContext from newMessageContext, which fetches the component's Axis service through
 * serviceFor. That service is cached per canonical file path in the shared services map, guarded
 * by its own lock, and rebuilt when the file's modification time changes. init must run before any
 * request, since it creates the engine every request uses.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.AxisFilter;
import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RuntimeWrapper;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.BasicServerConfig;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.JavaServiceDesc;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.utils.XMLUtils;
import org.apache.axis.wsdl.fromJava.Namespaces;
import org.w3c.dom.Document;

/**
 * The web services servlet. A component (.cfc) is offered as a SOAP service: a GET with "?wsdl"
 * answers its WSDL, a POST of a SOAP envelope calls one of its remote functions. Each request
 * runs through the request filters (data sources, globals, client scope, licence, monitoring,
 * application) to AxisFilter, which hands it back to doAxisGet or doAxisPost here, where Axis
 * does the SOAP work on the component's skeleton class (see SkeletonClassLoader). Other requests
 * go on to the servlet named by the "cfmlServlet" init parameter.
 */
public class CFCServlet extends HttpServlet
{
    /**
     * Volatile so that the instance published at the end of init is seen by threads calling
     * getCFCServlet; it is null before init and after destroy of the servlet that set it.
     */
    private static volatile CFCServlet cfcServlet;

    /**
     * Created once in init and shared by every request; it has no deployed services of its own,
     * since each MessageContext is handed its service directly.
     */
    private AxisServer engine;
    /** Canonical path of a component -> its service. */
    private final Map services = new HashMap();

    /**
     * The servlet, once it has been started.
     */
    public static CFCServlet getCFCServlet()
    {
        return cfcServlet;
    }

    public void init() throws ServletException
    {
        engine = new AxisServer(new BasicServerConfig());
        // Axis writes repeated objects inline rather than as multiRef references.
        engine.setOption("sendMultiRefs", Boolean.FALSE);
        // Only the first servlet to start creates the XML-RPC service; a start failure is logged,
        // but the service is still registered.
        if (ServiceFactory.getXmlRpcService() == null)
        {
            XmlRpcServiceImpl client = new XmlRpcServiceImpl(settingsFile());
            try
            {
                client.start();
            }
            catch (Exception e)
            {
                CFLogs.SERVER_LOG.error(e);
            }
            ServiceFactory.setXmlRpcService(client);
        }
        // Published last, so getCFCServlet never returns a servlet whose engine is not yet set.
        cfcServlet = this;
    }

    private static File settingsFile()
    {
        // Gives null when there is no runtime service or it reports no lib directory.
        RuntimeService rs = ServiceFactory.getRuntimeService();
        String lib = rs == null ? null : rs.getLibDir();
        return lib == null ? null : new File(lib, XmlRpcServiceImpl.SETTINGS_FILE);
    }

    public void destroy()
    {
        // Clears the static field only if it still holds this instance, so a newer servlet that
        // has already run init stays published.
        if (cfcServlet == this)
        {
            cfcServlet = null;
        }
        // Drops every cached service together with its class loader and skeleton classes.
        synchronized (services)
        {
            services.clear();
        }
        super.destroy();
    }

    /**
     * True for a request of a web service: a GET asking for the WSDL, or a POST of a SOAP message.
     */
    public static boolean isWebServiceRequest(HttpServletRequest request)
    {
        String method = request.getMethod();
        // The method is compared case-insensitively; methods other than GET and POST are never web
        // service requests.
        if ("GET".equalsIgnoreCase(method))
        {
            return asksForWsdl(request);
        }
        if ("POST".equalsIgnoreCase(method))
        {
            // A SOAPAction header marks a POST as SOAP even when it is empty; otherwise the
            // content type decides, so "Text/XML; charset=utf-8" (lowercased first) and SOAP 1.2's
            // "application/soap+xml" both match.
            if (request.getHeader("SOAPAction") != null)
            {
                return true;
            }
            String type = request.getContentType();
            type = type == null ? "" : type.toLowerCase();
            return type.startsWith("text/xml") || type.startsWith("application/soap+xml");
        }
        return false;
    }

    private static boolean asksForWsdl(HttpServletRequest request)
    {
        String query = request.getQueryString();
        if (query == null)
        {
            return false;
        }
        // Only parameter names are checked, case-insensitively and without URL decoding: "wsdl",
        // "WSDL=1" and "a=b&wsdl" all match, while "wsdlx" and "a=wsdl" do not.
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++)
        {
            String name = parts[i];
            int eq = name.indexOf('=');
            if (eq >= 0)
            {
                name = name.substring(0, eq);
            }
            if (name.equalsIgnoreCase("wsdl"))
            {
                return true;
            }
        }
        return false;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        if (!isWebServiceRequest(request))
        {
            // The "cfmlServlet" init parameter names the servlet that takes ordinary requests; if
            // it is unset or names no servlet, the client gets 400.
            String next = getInitParameter("cfmlServlet");
            RequestDispatcher rd = next == null ? null : getServletContext().getNamedDispatcher(next);
            if (rd != null)
            {
                rd.forward(request, response);
            }
            else
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "A web service takes a SOAP request by POST, or ?wsdl by GET.");
            }
            return;
        }
        // Path info is appended so a request mapped by prefix still names the file: servlet path
        // "/ws" with path info "/Person.cfc" gives "/ws/Person.cfc".
        String path = request.getServletPath();
        if (request.getPathInfo() != null)
        {
            path = path + request.getPathInfo();
        }
        String realPath = getServletContext().getRealPath(path);
        // getRealPath gives null when the container cannot map the path to a file. The ".cfc"
        // check ignores case, and the path must be an existing regular file.
        if (realPath == null || !path.toLowerCase().endsWith(".cfc") || !new File(realPath).isFile())
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }
        boolean get = "GET".equalsIgnoreCase(request.getMethod());

        // The canonical page path stored here is what newMessageContext later reads back to find
        // the component.
        FusionContext context = new FusionContext();
        context.setServletObjects(this, request, response);
        context.setPagePath(new File(realPath).getCanonicalPath());

        // Each filter wraps the one built before it, so a request enters DatasourceFilter first,
        // then Globals, ClientScopePersistence, License (added only under a single-IP licence),
        // Monitoring and Application, and reaches AxisFilter last in GET or POST mode.
        FusionFilter chain = new AxisFilter(this, get ? AxisFilter.GET : AxisFilter.POST);
        chain = new ApplicationFilter(chain);
        chain = new MonitoringFilter(chain, RequestMonitorData.WEB_SERVICE_REQUEST);
        if (LicenseManager.isSingleIP())
        {
            chain = new LicenseFilter(chain);
        }
        chain = new ClientScopePersistenceFilter(chain);
        chain = new GlobalsFilter(chain, false, RequestLifecycleListener.WEB_SERVICE_REQUEST);
        chain = new DatasourceFilter(chain);

        // The thread's current context is saved here and restored in finally, so whatever the
        // chain installs as current does not outlive this request on the thread.
        FusionContext old = FusionContext.getCurrent();
        try
        {
            chain.invoke(context);
        }
        catch (Throwable t)
        {
            // A WebServiceInvocationException is unwrapped to its cause so that the log and the
            // fault carry the component's own error.
            Throwable cause = t instanceof AxisFilter.WebServiceInvocationException && t.getCause() != null
                    ? t.getCause() : t;
            CFLogs.SERVER_LOG.error("Web service request " + path + " failed", cause);
            // Once output has been committed, the failure is only logged. Otherwise a GET gets a
            // plain 500 whose text is "null" when the error has no message, and a POST gets a SOAP
            // fault written with SOAP 1.1 content type.
            if (!response.isCommitted())
            {
                if (get)
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause.getMessage()));
                }
                else
                {
                    writeMessage(new Message(AxisFault.makeFault(asException(cause))), null, response,
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
        finally
        {
            FusionContext.setCurrent(old);
        }
    }

    private static Exception asException(Throwable t)
    {
        // AxisFault.makeFault takes an Exception, so an Error or other Throwable is wrapped in
        // RuntimeWrapper first.
        return t instanceof Exception ? (Exception) t : new RuntimeWrapper(t);
    }

    /**
     * Answers the WSDL of the component of the current request.
     */
    public void doAxisGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        MessageContext mc;
        try
        {
            // Building the context can compile the component and fail, for example when it has no
            // remote functions; that fault leaves here as a ServletException.
            mc = newMessageContext(request, response);
            engine.generateWSDL(mc);
        }
        catch (AxisFault fault)
        {
            throw new ServletException(fault.getFaultString(), fault);
        }
        // generateWSDL leaves the document in the "WSDL" property; if it is missing, the client
        // gets a 404 naming the URI.
        Document wsdl = (Document) mc.getProperty("WSDL");
        if (wsdl == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No WSDL for " + request.getRequestURI());
            return;
        }
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/xml; charset=utf-8");
        // The writer encodes in UTF-8 to match the declared charset. It must be flushed, because
        // it buffers and is never closed.
        Writer w = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        XMLUtils.PrettyDocumentToWriter(wsdl, w);
        w.flush();
    }

    /**
     * Runs the SOAP request of the current request on the component and answers the SOAP
     * response, or the fault, with status 500, when the call failed.
     */
    public void doAxisPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        // mc stays null when newMessageContext fails, and writeMessage then falls back to SOAP 1.1
        // content type.
        MessageContext mc = null;
        Message responseMsg;
        int status = HttpServletResponse.SC_OK;
        try
        {
            mc = newMessageContext(request, response);
            // The false flag makes Axis read the stream as a whole envelope rather than a body
            // only.
            Message requestMsg = new Message(request.getInputStream(), false, request.getContentType(),
                    request.getHeader("Content-Location"));
            mc.setRequestMessage(requestMsg);
            String action = request.getHeader("SOAPAction");
            if (action != null)
            {
                // One pair of surrounding quotes is stripped: "\"urn:getName\"" becomes
                // urn:getName and "\"\"" becomes empty, while a lone quote of length 1 is kept.
                action = action.trim();
                if (action.length() > 1 && action.startsWith("\"") && action.endsWith("\""))
                {
                    action = action.substring(1, action.length() - 1);
                }
                mc.setUseSOAPAction(true);
                mc.setSOAPActionURI(action);
            }
            engine.invoke(mc);
            responseMsg = mc.getResponseMessage();
        }
        catch (AxisFault fault)
        {
            responseMsg = new Message(fault);
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        catch (Exception e)
        {
            responseMsg = new Message(AxisFault.makeFault(e));
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        // No response message, as after a one-way operation, is answered with 202 and no body.
        if (responseMsg == null)
        {
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
            return;
        }
        // A fault that Axis put in the response without throwing still gets 500. isFault returns
        // false when the envelope cannot be read, so such a message goes out as 200.
        if (status == HttpServletResponse.SC_OK && isFault(responseMsg))
        {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        writeMessage(responseMsg, mc, response, status);
    }

    private static boolean isFault(Message msg)
    {
        try
        {
            return msg.getSOAPEnvelope().getBody().getFault() != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static void writeMessage(Message msg, MessageContext mc, HttpServletResponse response, int status)
            throws IOException
    {
        try
        {
            // The content type follows the request's SOAP version when a context exists. Status
            // and type are set before the body, since they cannot change once output is committed.
            // Axis and SOAP write errors become IOException.
            String type = msg.getContentType(mc != null ? mc.getSOAPConstants() : org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
            response.setStatus(status);
            response.setContentType(type);
            msg.writeTo(response.getOutputStream());
            response.getOutputStream().flush();
        }
        catch (AxisFault e)
        {
            throw new IOException(e.getFaultString(), e);
        }
        catch (javax.xml.soap.SOAPException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    private MessageContext newMessageContext(HttpServletRequest request, HttpServletResponse response)
            throws AxisFault
    {
        // The page context comes from the current FusionContext set up by the filters, or else
        // from the request attribute. The page path falls back to the real path of the servlet
        // path, which leaves out path info.
        FusionContext context = FusionContext.getCurrent();
        NeoPageContext pc = context == null ? null : context.pageContext;
        if (pc == null)
        {
            pc = (NeoPageContext) request.getAttribute("coldfusion.runtime.NeoPageContext");
        }
        String pagePath = context != null && context.getPagePath() != null ? context.getPagePath()
                : getServletContext().getRealPath(request.getServletPath());
        // May compile and build the service, so failures surface here as an AxisFault before any
        // context exists.
        Entry entry = serviceFor(new File(pagePath), pc);

        MessageContext mc = new MessageContext(engine);
        mc.setTransportName("http");
        mc.setProperty(HTTPConstants.MC_HTTP_SERVLET, this);
        mc.setProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST, request);
        mc.setProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE, response);
        mc.setProperty(HTTPConstants.MC_HTTP_SERVLETLOCATION, getServletContext().getRealPath("/WEB-INF"));
        mc.setProperty(MessageContext.TRANS_URL, request.getRequestURL().toString());
        mc.setProperty(Constants.MC_REMOTE_ADDR, request.getRemoteAddr());
        // Axis resolves the skeleton and bean classes through the component's own loader. The
        // service is set directly, so Axis never looks it up by name.
        mc.setClassLoader(entry.loader);
        mc.setService(entry.service);
        return mc;
    }

    // ------------------------------------------------------------------ services

    /**
     * The Axis service of the component, built again when its file has changed.
     */
    private Entry serviceFor(File cfc, NeoPageContext pc) throws AxisFault
    {
        String key;
        try
        {
            // The canonical path makes different spellings of the same file share one entry; if
            // that fails, the absolute path is the key.
            key = cfc.getCanonicalPath();
        }
        catch (IOException e)
        {
            key = cfc.getAbsolutePath();
        }
        // Lookup and build share one lock, so at most one build runs at a time and others wait for
        // it. Any change in modification time triggers a rebuild, including a deleted file, which
        // reports 0. Requests that already hold the old entry keep using it.
        synchronized (services)
        {
            Entry e = (Entry) services.get(key);
            if (e != null && e.lastModified == cfc.lastModified())
            {
                return e;
            }
            e = buildService(cfc, pc);
            services.put(key, e);
            return e;
        }
    }

    private Entry buildService(File cfc, NeoPageContext pc) throws AxisFault
    {
        // The stamp is taken before loading, so if the file changes during the build, the stored
        // stamp differs and the next request rebuilds again.
        long stamp = cfc.lastModified();
        TemplateProxy proxy;
        Class skeleton;
        // A fresh loader per build means a changed component gets new skeleton classes instead of
        // those cached by the earlier loader.
        SkeletonClassLoader loader = new SkeletonClassLoader(CFCServlet.class.getClassLoader(), pc);
        try
        {
            proxy = TemplateProxyFactory.resolveFile(pc, cfc);
            skeleton = loader.loadSkeleton(proxy);
        }
        catch (ClassNotFoundException e)
        {
            // The cause inside the ClassNotFoundException is reported, so the fault shows the
            // underlying error.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw AxisFault.makeFault(asException(cause));
        }
        catch (Throwable t)
        {
            throw AxisFault.makeFault(asException(t));
        }
        AttributeCollection md = (AttributeCollection) proxy.getMetadata();
        List remote = new ArrayList();
        Map remoteParams = new HashMap();
        collectRemoteFunctions(md, remote, remoteParams);
        // A build that throws, like this one, is never put in the map, so the next request tries
        // again.
        if (remote.isEmpty())
        {
            throw new AxisFault("The component " + md.get("name") + " has no remote functions to offer as a web service.");
        }

        Entry entry = new Entry();
        entry.file = cfc;
        entry.lastModified = stamp;
        entry.loader = loader;
        entry.skeleton = skeleton;

        SOAPService service = new SOAPService(new CFCProvider(entry));
        service.setName(cfc.getName());
        service.setEngine(engine);
        service.setOption("className", skeleton.getName());
        StringBuffer allowed = new StringBuffer();
        for (int i = 0; i < remote.size(); i++)
        {
            // Function names are joined with single spaces in the order found, for example
            // "getName setName".
            allowed.append(i > 0 ? " " : "").append(remote.get(i));
        }
        service.setOption("allowedMethods", allowed.toString());
        // "Request" scope makes Axis ask the provider for a new service object on every call.
        service.setOption("scope", "Request");
        String style = (String) md.get("style");
        // The style attribute "document" (any case) gives wrapped/literal with types mapped under
        // the empty namespace. Any other value keeps Axis's default style and use, with types
        // under the SOAP 1.1 encoding namespace.
        boolean document = style != null && style.equalsIgnoreCase("document");
        if (document)
        {
            service.setStyle(Style.WRAPPED);
            service.setUse(Use.LITERAL);
        }
        JavaServiceDesc desc = (JavaServiceDesc) service.getServiceDescription();
        TypeMapping tm = (TypeMapping) service.getTypeMappingRegistry()
                .getOrMakeTypeMapping(document ? "" : Constants.URI_SOAP11_ENC);
        desc.setTypeMapping(tm);
        registerTypes(tm, skeleton, loader);
        entry.service = service;

        // A throwaway context lets Axis introspect the skeleton through the component's loader and
        // create the operation descriptions. nameParameters must come after this, because it edits
        // those operations.
        MessageContext mc = new MessageContext(engine);
        mc.setClassLoader(loader);
        mc.setService(service);
        service.getInitializedServiceDesc(mc);
        nameParameters(desc, remoteParams);
        return entry;
    }

    /**
     * The remote functions of the component and its base components, with their argument names.
     */
    private static void collectRemoteFunctions(AttributeCollection md, List names, Map params)
    {
        // Walks the component first and then each base named by "extends". The first remote
        // function with a given lowercase name wins, so a subclass's "GetName" hides a base
        // "getname". A non-remote function is skipped before it is recorded, so it does not hide a
        // remote base function of the same name.
        for (AttributeCollection d = md; d != null; d = (AttributeCollection) d.get("extends"))
        {
            Object[] functions = (Object[]) d.get("functions");
            for (int i = 0; functions != null && i < functions.length; i++)
            {
                Map f = (Map) functions[i];
                String name = (String) f.get("name");
                if (name == null || !"remote".equalsIgnoreCase((String) f.get("access"))
                        || params.containsKey(name.toLowerCase()))
                {
                    continue;
                }
                Object[] parameters = (Object[]) f.get("parameters");
                // Argument names keep their declared order; a function with no parameters gets an
                // empty array.
                String[] argNames = new String[parameters == null ? 0 : parameters.length];
                for (int j = 0; j < argNames.length; j++)
                {
                    argNames[j] = (String) ((Map) parameters[j]).get("name");
                }
                names.add(name);
                params.put(name.toLowerCase(), argNames);
            }
        }
    }

    /**
     * The operations' parameters take the names of the functions' arguments.
     */
    private static void nameParameters(JavaServiceDesc desc, Map params)
    {
        List ops = desc.getOperations();
        for (int i = 0; ops != null && i < ops.size(); i++)
        {
            OperationDesc op = (OperationDesc) ops.get(i);
            // Operations are matched to functions by lowercase name. For example, op getName with
            // 2 params and names {"id","lang"} gets parameters id and lang, each keeping its
            // namespace; the loop stops at the shorter of the two counts.
            String[] names = (String[]) params.get(op.getName().toLowerCase());
            for (int j = 0; names != null && j < op.getNumParams() && j < names.length; j++)
            {
                ParameterDesc pd = op.getParameter(j);
                String ns = pd.getQName() == null ? "" : pd.getQName().getNamespaceURI();
                pd.setQName(new QName(ns, names[j]));
            }
        }
    }

    /**
     * Maps, as beans, every component bean and query row bean the service's operations reach,
     * the query bean and the fault type.
     */
    private static void registerTypes(TypeMapping tm, Class skeleton, SkeletonClassLoader loader)
    {
        Set seen = new HashSet();
        LinkedList todo = new LinkedList();
        // The worklist is seeded with the return and parameter types of public methods declared by
        // the skeleton and its superclasses, up to but not including CFComponentSkeleton.
        for (Class c = skeleton; c != null && c != CFComponentSkeleton.class; c = c.getSuperclass())
        {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
            {
                if (!Modifier.isPublic(methods[i].getModifiers()))
                {
                    continue;
                }
                todo.add(methods[i].getReturnType());
                Class[] p = methods[i].getParameterTypes();
                for (int j = 0; j < p.length; j++)
                {
                    todo.add(p[j]);
                }
            }
        }
        boolean needQuery = needsQuery(skeleton);
        while (!todo.isEmpty())
        {
            Class c = (Class) todo.removeFirst();
            // Arrays are reduced to their element type, and the seen set stops endless loops
            // between beans that refer to each other.
            while (c.isArray())
            {
                c = c.getComponentType();
            }
            if (!seen.add(c))
            {
                continue;
            }
            if (c == QueryBean.class)
            {
                needQuery = true;
            }
            else if (CFComponentSkeleton.class.isAssignableFrom(c) && c != CFComponentSkeleton.class)
            {
                // Component beans are written with SkeletonSerializerFactory and read with Axis's
                // bean deserializer. Their property types are queued so that nested beans are
                // registered too.
                QName q = qnameOf(c);
                tm.register(c, q, new SkeletonSerializerFactory(c, q), new BeanDeserializerFactory(c, q));
                needQuery |= needsQuery(c);
                try
                {
                    PropertyDescriptor[] pds = Introspector.getBeanInfo(c).getPropertyDescriptors();
                    for (int i = 0; i < pds.length; i++)
                    {
                        if (pds[i].getPropertyType() != null)
                        {
                            todo.add(pds[i].getPropertyType());
                        }
                    }
                }
                catch (java.beans.IntrospectionException e)
                {
                    // a bean without properties
                }
            }
            else if (loader.getQueryColumns(c.getName()) != null)
            {
                register(tm, c);
            }
        }
        // The query bean is mapped only when some type reached needs it; the fault class is always
        // mapped.
        if (needQuery)
        {
            register(tm, QueryBean.class);
        }
        register(tm, CFCInvocationException.class);
    }

    private static boolean needsQuery(Class skeleton)
    {
        try
        {
            // __needQuery is called on a new instance. If the method is absent, the answer is
            // false; any other failure, such as instantiation or invocation, gives true, so the
            // query bean is mapped anyway.
            Method m = skeleton.getDeclaredMethod("__needQuery", new Class[0]);
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(skeleton.newInstance(), new Object[0]));
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
        catch (Exception e)
        {
            return true;
        }
    }

    private static void register(TypeMapping tm, Class c)
    {
        QName qname = qnameOf(c);
        // Axis bean factories handle both directions for these classes.
        tm.register(c, qname, new BeanSerializerFactory(c, qname), new BeanDeserializerFactory(c, qname));
    }

    /**
     * The XML type of a class: its simple name in the namespace of its package ("ws.Person" is
     * {http://ws}Person).
     */
    private static QName qnameOf(Class c)
    {
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        // A class with no package uses its whole name as the local part.
        return new QName(Namespaces.makeNamespace(name), dot < 0 ? name : name.substring(dot + 1));
    }

    /**
     * A component offered as a service, in the version of its file at the time.
     */
    static class Entry
    {
        /**
         * Set only in buildService before the entry enters the map under its lock; requests then
         * only read it.
         */
        File file;
        long lastModified;
        SkeletonClassLoader loader;
        Class skeleton;
        SOAPService service;
    }

    /**
     * Runs the operations on a fresh instance of the component for each request.
     */
    static class CFCProvider extends RPCProvider
    {
        /**
         * The provider is bound to one entry, so getServiceClass returns its skeleton instead of
         * loading the class named by the "className" option.
         */
        private final Entry entry;

        CFCProvider(Entry entry)
        {
            this.entry = entry;
        }

        protected Class getServiceClass(String clsName, SOAPService service, MessageContext msgContext)
                throws AxisFault
        {
            return entry.skeleton;
        }

        protected Object makeNewServiceObject(MessageContext msgContext, String clsName) throws Exception
        {
            // The instance is made before the context check. Without a current page context, as
            // when called outside the filter chain, the call fails with an AxisFault.
            CFComponentSkeleton skeleton = (CFComponentSkeleton) entry.skeleton.newInstance();
            FusionContext context = FusionContext.getCurrent();
            if (context == null || context.pageContext == null)
            {
                throw new AxisFault("The web service call has no request context.");
            }
            try
            {
                // Points the skeleton at the component resolved for the current request's page
                // context. Exceptions pass through unchanged, and other Throwables are wrapped
                // because the method may throw only Exception.
                skeleton.__setTarget(TemplateProxyFactory.resolveFile(context.pageContext, entry.file));
            }
            catch (Exception e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new RuntimeWrapper(t);
            }
            return skeleton;
        }
    }
}

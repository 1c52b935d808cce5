/*
 * Implements the cfobject tag. Attribute setters trim and store the settings. doStartTag then
 * builds an argument map chosen by the object type, asks the current CFPage to create an object
 * proxy, and stores that proxy as a page-context attribute under the given name. The component and
 * webservice setters also fix type and action, so the last of setType, setComponent and
 * setWebservice to run decides the type. All settings live in instance fields, and release clears
 * them so a pooled tag instance can be reused. Bad name, class or protocol values raise the nested
 * ApplicationException subclasses.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.RuntimeWrapper;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

public class ObjectTag extends GenericTag
{
    /**
     * Every instance returns the same static cfobject permission, created once in the static
     * initializer.
     */
    protected Permission getPermission() {
        return tp;
    }
    
    /**
     * Trimmed here and compared ignoring case in doStartTag, so "webservice" and " WebService "
     * select the same branch; a null argument throws NullPointerException, as it does in the other
     * trimming setters.
     */
    public void setType(final String s) {
        this.type = s.trim();
    }
    
    public String getType() {
        return this.type;
    }
    
    public void setAction(final String s) {
        this.action = s.trim();
    }
    
    public String getAction() {
        return this.action;
    }
    
    public void setClass(final String s) {
        this.className = s.trim();
    }
    
    public String getObjectTagClass() {
        return this.className;
    }
    
    /**
     * Shorthand for type component with action create, with the trimmed value used as the class
     * name.
     */
    public void setComponent(final String s) {
        this.type = "component";
        this.action = "create";
        this.className = s.trim();
    }
    
    public String getComponent() {
        return this.className;
    }
    
    public void setWebservice(final String s) {
        this.type = "webservice";
        this.action = "create";
        this.className = s.trim();
    }
    
    public String getWebservice() {
        return this.className;
    }
    
    public void setName(final String s) {
        // The trimmed value is stored before the check, so for a blank name such as "  " the field
        // already holds the empty string when InvalidNameException is thrown.
        if ((this.name = s.trim()).length() == 0) {
            throw new InvalidNameException();
        }
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setContext(final String c) {
        this.context = c.trim();
    }
    
    public String getContext() {
        return this.context;
    }
    
    public void setServer(final String s) {
        this.server = s.trim();
    }
    
    public String getServer() {
        return this.server;
    }
    
    public void setPort(final int port) {
        this.port = port;
    }
    
    public int getPort() {
        return this.port;
    }
    
    public void setLocale(final String s) {
        this.locale = s.trim();
    }
    
    public String getLocale() {
        return this.locale;
    }
    
    public String getAssembly() {
        return this.assembly;
    }
    
    public void setAssembly(final String assembly) {
        this.assembly = assembly.trim();
    }
    
    public String getProtocol() {
        return this.protocol;
    }
    
    public void setProtocol(String protocol) {
        protocol = protocol.trim();
        // Only tcp and http pass, in any letter case, and the value keeps its case after trimming,
        // so " HTTP " is stored as "HTTP"; anything else, including an empty string, throws
        // InvalidProtocolException carrying the trimmed value.
        if (!protocol.equalsIgnoreCase("tcp") && !protocol.equalsIgnoreCase("http")) {
            throw new InvalidProtocolException(protocol);
        }
        this.protocol = protocol;
    }
    
    public boolean isSecure() {
        return this.secure;
    }
    
    public void setSecure(final boolean secure) {
        this.secure = secure;
    }
    
    public void setWsportName(final String wsportName) {
        this.wsportName = wsportName.trim();
    }
    
    /**
     * This setter and the credential and proxy setters below store their values untrimmed, and
     * only the webservice branch of doStartTag reads them.
     */
    public void setWsdl2javaArgs(final String wsdl2javaArgs) {
        this.wsdl2javaArgs = wsdl2javaArgs;
    }
    
    public void setUsername(final String username) {
        this.username = username;
    }
    
    public void setPassword(final String password) {
        this.password = password;
    }
    
    public void setProxyServer(final String proxyServer) {
        this.proxyServer = proxyServer;
    }
    
    public void setProxyPort(final String proxyPort) {
        this.proxyPort = proxyPort;
    }
    
    public void setProxyUser(final String proxyUser) {
        this.proxyUser = proxyUser;
    }
    
    public void setProxyPassword(final String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
    
    public void setRefreshwsdl(final boolean refreshwsdl) {
        this.refreshwsdl = refreshwsdl;
    }
    
    /**
     * Resets the fields so the next use of a pooled instance starts from type Com and action
     * Create, then lets the superclass release its own state.
     */
    public void release() {
        this.type = "Com";
        this.action = "Create";
        this.className = null;
        this.name = null;
        this.context = null;
        this.server = null;
        this.locale = null;
        this.assembly = null;
        this.protocol = null;
        this.secure = false;
        this.port = 0;
        this.wsportName = null;
        this.wsdl2javaArgs = null;
        this.username = null;
        this.password = null;
        this.proxyServer = null;
        this.proxyPort = null;
        this.proxyUser = null;
        this.proxyPassword = null;
        this.refreshwsdl = false;
        super.release();
    }
    
    /**
     * An empty class is rejected before any proxy is built. Type matching ignores case, and any
     * unrecognised type gets an empty argument map. Returns SKIP_BODY.
     */
    public int doStartTag() throws JspException {
        if (this.className.length() == 0) {
            throw new InvalidClassException();
        }
        final CFPage cfPage = (CFPage)this.pageContext.getPage();
        try {
            // The keys differ by type and are what createObjectProxy receives; a value is null for
            // any attribute that was never set, and an unrecognised type sends an empty map.
            final Map hashMap = new HashMap();
            if (this.type.equalsIgnoreCase("DOTNET") || this.type.equalsIgnoreCase(".NET")) {
                hashMap.put("ASSEMBLY", this.assembly);
                hashMap.put("server", this.server);
                // A port of 0 means unset and is replaced by the local .NET port from the DotNet
                // service. The result is written back to the field, so it stays until release, and
                // it goes into the map as a string, so 6086 becomes "6086".
                this.port = ((this.port == 0) ? ServiceFactory.getDotNetService().getLocalDotnetPort() : this.port);
                hashMap.put("port", "" + this.port);
                hashMap.put("protocol", this.protocol);
                hashMap.put("secure", this.secure);
            }
            else if (this.type.equalsIgnoreCase("webservice")) {
                hashMap.put("username", this.username);
                hashMap.put("password", this.password);
                // The webservice port name, a string rather than a number, is passed under the
                // port key.
                hashMap.put("port", this.wsportName);
                hashMap.put("wsdl2javaargs", this.wsdl2javaArgs);
                hashMap.put("refreshwsdl", this.refreshwsdl);
                hashMap.put("proxyserver", this.proxyServer);
                hashMap.put("proxyport", this.proxyPort);
                hashMap.put("proxyuser", this.proxyUser);
                hashMap.put("proxypassword", this.proxyPassword);
            }
            else if (this.type.equalsIgnoreCase("CORBA")) {
                hashMap.put("context", this.context);
                hashMap.put("protocol", this.locale);
            }
            else if (this.type.equalsIgnoreCase("COM")) {
                hashMap.put("context", this.context);
                hashMap.put("server", this.server);
                hashMap.put("action", this.action);
            }
            // Stored as a page-scope attribute under the trimmed name, replacing any attribute
            // already held under that name.
            this.pageContext.setAttribute(this.name, cfPage.createObjectProxy(this.type, this.className, hashMap));
            return SKIP_BODY;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Error ex) {
            throw ex;
        }
        catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }
    
    private static final GenericTagPermission tp;
    /**
     * Defaults to Com. It is matched ignoring case against DOTNET, .NET, webservice, CORBA and
     * COM, and passed on unchanged to createObjectProxy.
     */
    private String type;
    private String action;
    private String className;
    private String name;
    private String context;
    private String server;
    private String locale;
    private String assembly;
    private String protocol;
    private boolean secure;
    /**
     * 0 means unset; for .NET objects doStartTag substitutes the local .NET port.
     */
    private int port;
    private String wsportName;
    private String wsdl2javaArgs;
    private String username;
    private String password;
    private String proxyServer;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private boolean refreshwsdl;
    
    public ObjectTag() {
        this.type = "Com";
        this.action = "Create";
        this.context = null;
        this.server = null;
        this.locale = null;
        this.assembly = null;
        this.protocol = "tcp";
        this.secure = false;
        this.wsportName = null;
        this.wsdl2javaArgs = null;
        this.username = null;
        this.password = null;
        this.proxyServer = null;
        this.proxyPort = null;
        this.proxyUser = null;
        this.proxyPassword = null;
        this.refreshwsdl = false;
    }
    
    static {
        tp = new GenericTagPermission("cfobject");
    }
    
    public static class InvalidNameException extends ApplicationException
    {
    }
    
    public static class InvalidClassException extends ApplicationException
    {
    }
    
    /**
     * Carries the rejected, trimmed protocol value, which getProtocol returns.
     */
    public static class InvalidProtocolException extends ApplicationException
    {
        public String getProtocol() {
            return this.protocol;
        }
        
        public InvalidProtocolException(final String protocol) {
            this.protocol = protocol;
        }
        
        private String protocol;
    }
}

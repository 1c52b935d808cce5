/*
 * Calls a method on a component, a web service, or a user-defined function and optionally stores
 * the result. Setters fill the fields and the args map, and doStartTag only asks for the body to
 * be buffered. doEndTag checks attribute combinations and picks the target in a fixed order:
 * component, then webservice, then the page attribute named by method. It dispatches through
 * CFPage._invoke or _invokeUDF. In its finally, doEndTag resets every field through release,
 * whether the call succeeded or failed.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class InvokeTag extends GenericTag implements BodyTag{
	
	 /**
	  * One permission object named cfinvoke, shared by all instances and returned by
	  * getPermission.
	  */
	 private static final GenericTagPermission tp = new GenericTagPermission("cfinvoke");

	  private String method; // rpc method.
	  /**
	   * Call arguments. Created as an AttributeCollection on first use by setAttributecollection,
	   * setArgument or doEndTag.
	   */
	  private Map args;
	  private String resultName;

	  private Object webservice; // services
	  private Object component;  // components
	  private String username;// auth.
	  private String password;// auth.
	  private String proxyServer;
	  private String proxyPort;
	  private String proxyUser;
	  private String proxyPassword;
	  /**
	   * Zero means unset. Any nonzero value is rejected when webservice is absent, and a negative
	   * value is rejected for web service calls.
	   */
	  private int timeout = 0;
	  private String port;
	  private boolean refreshWSDL = false;
	  private String wsdl2javaArgs;

	  /**
	   * Resets all fifteen fields to their declared defaults. doEndTag calls this in its finally,
	   * so attribute values do not carry over to the next use of this instance.
	   */
	  public void release() {
	    super.release();
	    method = null;
	    args = null;
	    resultName = null;
	  
	    webservice = null;
	    
	    component = null;
	    
	    username = null;
	    password = null;
	    
	    proxyServer = null;
	    proxyPort = null;
	    proxyUser = null;
	    proxyPassword = null;
	    timeout = 0;
	    port = null;
	    refreshWSDL = false;
	    wsdl2javaArgs = null;
	  }

	  protected Permission getPermission() {
	    return tp;
	  }

	  public void setReturnVariable(String returnVariable) {
	    this.resultName = returnVariable;
	  }

	  public void setWebservice(java.lang.Object webservice) {
	    this.webservice = webservice;
	  }

	  public java.lang.Object getWebservice() {
	    return webservice;
	  }

	  public void setUsername(java.lang.String username) {
	    this.username = username;
	  }

	  public java.lang.String getUsername() {
	    return username;
	  }

	  public void setPassword(String password) {
	    this.password = password;
	  }

	  protected String getPassword() {
	    return password;
	  }

	  public void setProxyServer(java.lang.String proxyServer) {
	    this.proxyServer = proxyServer;
	  }

	  public java.lang.String getProxyServer() {
	    return proxyServer;
	  }

	  public void setProxyPort(int proxyPort) {
	    // Stored as a string, and that non-null string is what doEndTag treats as a given proxy
	    // port.
	    this.proxyPort = Integer.toString(proxyPort);
	  }

	  public java.lang.String getProxyPort() {
	    return proxyPort;
	  }

	  public void setProxyUser(java.lang.String proxyUser) {
	    this.proxyUser = proxyUser;
	  }

	  public java.lang.String getProxyUser() {
	    return proxyUser;
	  }

	  public void setProxyPassword(java.lang.String proxyPassword) {
	    this.proxyPassword = proxyPassword;
	  }

	  public java.lang.String getProxyPassword() {
	    return proxyPassword;
	  }

	  public void setTimeout(int timeout) {
	    this.timeout = timeout;
	  }

	  public int getTimeout() {
	    return timeout;
	  }

	  public void setServicePort(String servicePort) {
	    this.port = servicePort;
	  }

	  public void setMethod(java.lang.String method) {
	    this.method = method;
	  }

	  public void setRefreshWSDL(boolean refreshWSDL) {
	    this.refreshWSDL = refreshWSDL;
	  }

	  public void setWsdl2JavaArgs(java.lang.String wsdl2javaArgs) {
	    this.wsdl2javaArgs = wsdl2javaArgs;
	  }

	  public void setAttributecollection(java.util.Map attributes) {
	    if (args == null) {
	    	args = new coldfusion.runtime.AttributeCollection();
	    }
	    // Merges rather than replaces: repeated calls accumulate entries, and later keys overwrite
	    // earlier ones.
	    args.putAll(attributes);
	  }

	  public void setComponent(java.lang.Object component) {
	    this.component = component;
	  }

	  public void setArgumentCollection(java.util.Map argumentCollection) {
	    // Feeds the same args map as setAttributecollection, so both attributes merge together.
	    setAttributecollection(argumentCollection);
	  }

	  protected void setArgument(String name, Object value) {
	    if (args == null) {
	      args = new coldfusion.runtime.AttributeCollection();
	    }
	    // Adds or replaces one argument by name in the shared args map.
	    args.put(name, value);
	  }

	  public int doStartTag() throws JspException{
	    onTagStart();
		// A buffered body is evaluated before doEndTag, so anything the body adds to args is in
		// place before the call.
		return BodyTag.EVAL_BODY_BUFFERED;
	  }
	  
	  public int doEndTag() throws JspException {
	    CFPage page = (CFPage)pageContext.getPage();

	    // Proxy and timeout attributes belong only to web service calls; without webservice they
	    // are rejected first, even when method is also missing.
	    if (webservice == null) {
	      if (proxyServer != null || proxyPort != null) {
	        throw new InvalidProxyAttributeException();
	      }
	      if (timeout != 0) {
	        throw new InvalidTimeoutAttributeException();
	      }
	    }

	    try {
	      Object result;

	      if (method == null) {
	        throw new RequiredAttributesException("CFINVOKE", "method");
	      }
	      if (args == null) {
	        args = new coldfusion.runtime.AttributeCollection();
	      }

	      // component wins when both component and webservice are set. Dispatch uses the exact
	      // runtime class name: a String is resolved through TemplateProxyFactory.resolveName
	      // against this context, a TemplateProxy is used directly, and any other type, including
	      // subclasses, raises InvalidComponentAttributeValueException.
	      if (component != null) {
	        // this is a component
	        String attrClass = component.getClass().getName();
	        if (attrClass.equals("java.lang.String")) {
	          NeoPageContext neoContext = (NeoPageContext) pageContext;
	          result = page._invoke(coldfusion.runtime.TemplateProxyFactory.resolveName((String) component, neoContext), method, args);
	        } else if (attrClass.equals("coldfusion.runtime.TemplateProxy")) {
	          result = page._invoke(component, method, args);
	        } else {
	          throw new InvalidComponentAttributeValueException();
	        }

	      } else if (webservice != null) {
	        // making web-service call

	        // !! remove attributes already consumed in advance
	        args.remove("webservice");
	        // Keys with these names that came in through attributecollection would otherwise be
	        // sent to the service as arguments.
	        args.remove("method");
	        args.remove("returnVariable");
	        args.remove("servicePort");
	        args.remove("refreshWSDL");

	        // Server and port must come together. A server without a port reports proxyPort
	        // missing, and a port without a server reports proxyServer missing.
	        if (proxyServer != null && proxyPort == null) {
	          throw new MissingProxyAttributeException("proxyPort", "proxyServer");
	        }
	        if (proxyServer == null && proxyPort != null) {
	          throw new MissingProxyAttributeException("proxyServer", "proxyPort");
	        }
	        if (timeout < 0) {
	          throw new BadTimeoutException(timeout);
	        }
	        // A proxy that is already a ServiceProxy is configured in place and not closed here.
	        // Otherwise a proxy is built from webservice's string form and closed in the finally
	        // below once built.
	        if (webservice instanceof coldfusion.xml.rpc.ServiceProxy) {
	          coldfusion.xml.rpc.ServiceProxy proxy = (coldfusion.xml.rpc.ServiceProxy)webservice;
	          setParams(proxy);
	          result = page._invoke(proxy, method, args);
	        } else if (webservice != null) {
	          // Null values are stored as they are; refreshwsdl is added only when true.
	          HashMap props = new HashMap();
	          props.put("username", username);
	          props.put("password", password);
	          props.put("timeout", new Integer(timeout));
	          props.put("port", port);
	          props.put("wsdl2javaargs", wsdl2javaArgs);
	          props.put("proxyserver", proxyServer);
	          props.put("proxyport", proxyPort);
	          props.put("proxyuser", proxyUser);
	          props.put("proxypassword", proxyPassword);
	          if (refreshWSDL) {
	            props.put("refreshwsdl", Boolean.TRUE);
	          }
	          coldfusion.xml.rpc.ServiceProxy proxy = ServiceFactory.getXmlRpcService().getWebServiceProxy(webservice.toString(), props);
	          try {
	            setParams(proxy);
	            result = page._invoke(proxy, method, args);
	          } finally {
	            proxy.close();
	          }
	        } else {
	          throw new RequiredAttributesException("CFINVOKE", "service");
	        }

	      } else {
	        // calling function.
	    	result = CFPage._invokeUDF(pageContext.getAttribute(method), method, page, args);
	      }

	      // set result as parent/its value.
	      if (resultName != null) {
	        // The result is stored only when returnVariable was given; otherwise it is discarded.
	        pageContext.setAttribute(resultName, result);
	      }

	      return Tag.EVAL_PAGE;
	    } catch(RuntimeException e) {
	      throw e;
	    } catch(Throwable e) {
	      // Any other throwable, including JspException, is wrapped in RuntimeWrapper.
	      throw new coldfusion.util.RuntimeWrapper(e);
	    } finally {
	      // Runs even on failure, clearing attributes before onTagEnd.
	      release();
	      onTagEnd();
	    }
	  }

	  /**
	   * Timeout is always copied. Username and password are copied only for a non-empty username,
	   * and the proxy port only with a proxy server. Proxy user and password are copied only when
	   * a proxy user is also set.
	   */
	  private void setParams(coldfusion.xml.rpc.ServiceProxy proxy) {
	    proxy.setTimeout(timeout);
	    if (username != null && username.length() > 0) {
	      proxy.setUsername(username);
	      proxy.setPassword(password);
	    }
	    if (proxyServer != null) {
	      proxy.setProxyServer(proxyServer);
	      proxy.setProxyPort(proxyPort);
	      if (proxyUser != null) {
	        proxy.setProxyUser(proxyUser);
	        proxy.setProxyPassword(proxyPassword);
	      }
	    }
	  }

	  public static class InvalidComponentAttributeValueException extends coldfusion.runtime.ApplicationException {
	    InvalidComponentAttributeValueException() {
	    }
	  }

	  public static class InvalidProxyAttributeException extends coldfusion.runtime.ApplicationException {
	    InvalidProxyAttributeException() {
	    }
	  }

	  public static class InvalidTimeoutAttributeException extends coldfusion.runtime.ApplicationException {
	    InvalidTimeoutAttributeException() {
	    }
	  }

	  public static class BadTimeoutException extends coldfusion.runtime.ApplicationException {

	    /**
	     * The rejected negative value; for example, timeout=-5 stores -5.
	     */
	    public int timeout;

	    BadTimeoutException(int timeout) {
	      this.timeout = timeout;
	    }

	  }

	  /**
	   * Records the missing attribute and the one that required it, in the order doEndTag passes
	   * them.
	   */
	  public static class MissingProxyAttributeException extends coldfusion.runtime.ApplicationException {

	    private String missingAttribute;
	    private String givenAttribute;

	    MissingProxyAttributeException(String missingAttribute, String givenAttribute) {
	      this.missingAttribute = missingAttribute;
	      this.givenAttribute = givenAttribute;
	    }

	    public String getMissingAttribute() {
	      return missingAttribute;
	    }

	    public String getGivenAttribute() {
	      return givenAttribute;
	    }

	  }
}

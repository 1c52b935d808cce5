package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.ProxyFactory;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.GenericTag;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Creates a JavaScript proxy for the remote functions of a CFC, or registers a bind whose result
 * goes to onsuccess. Exactly one of cfc or bind must be given; validateAttributes enforces this.
 */
public class AjaxProxyTag extends GenericTag implements AjaxImport {
    public static final String IMPORT_TAGNAME = "CFAJAXPROXY";

    private static final String INIT_PREFIX = "ColdFusion.AjaxProxy.init('";
    private static final String INIT_INFIX = "','";
    private static final String INIT_SUFFIX = "');";
    private static final String FUNCTION_BODY_1 = ") { return ColdFusion.AjaxProxy.invoke(this, \"";
    private static final String FUNCTION_BODY_2 = "\", {";
    private static final String PROXY_FUNCTION_CLOSE = "});};";
    
    private static final String EMPTY_FUNCTION = "ColdFusion.empty";
    
    private static final char DOT = '.';
    private static final char SLASH = '/';
    private static final String CFC_EXT = ".cfc";
    
    private String bind;
    private String onsuccess;
    private String onerror;
    private String cfc;
    private String jsClassname;

    public AjaxProxyTag() {
        super();
    }

    public void setCfc(String cfc) {
        this.cfc = cfc;
    }

    public void setOnerror(String onerror) {
        this.onerror = onerror;
    }

    public void setOnsuccess(String onsuccess) {
        this.onsuccess = onsuccess;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public void setJsclassname(String jsClassname) {
        this.jsClassname = jsClassname;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#release()
     */
    public void release() {
        cfc = null;
        jsClassname = null;
        this.bind = null;
        this.onsuccess = null;
        this.onerror = null;
        super.release();
    }

    /**
     * Process the start tag of this custom tag.
     */
    public int doStartTag() throws JspException {
        onTagStart();
        validateAttributes();

        if (bind != null) {
            // bind case, generate the bind
            handleBind(pageContext, bind, onsuccess, onerror);
        } else {
            // cfc case, generate the proxy
            generateAjaxProxy(pageContext, cfc, jsClassname, null, true);
        }

        // Unlike AjaxImportTag, this writes the head with the extra true flag, and does so
        // regardless of request container id.
        HtmlAssembler.getInstance(pageContext, false).writeHead(out, true);
        onTagEnd();
        return EVAL_PAGE;
    }

    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS("/package/cfajax.js");
    }

    
    /** Handle bind processing
     * 
     * @param pageContext page context
     * @param bind bind string
     * @param onsuccess onsuccess callback function for bind
     * @param onerror onerror callback function for bind
     * @throws JspException
     */
    public static void handleBind(PageContext pageContext, String bind, String onsuccess, String onerror)  throws JspException {
        BindProcessor bindProcessor = new BindProcessor();
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext,false);  
        
        // Without onsuccess, the bind result goes to ColdFusion.empty.
        String bindToFunction = onsuccess;
        if ( bindToFunction == null ) {
            bindToFunction = EMPTY_FUNCTION;
        }
        
        //primary bindTo is always a call to onsuccess
        bindProcessor.setBindToFunction(true);
        if ( onerror != null ) {
            bindProcessor.setErrorHandler(onerror);
            
        }
        
        bindProcessor.processBind(bindToFunction,
                                  "true",
                                  null, 
                                  bind, 
                                  false, 
                                  htmlAssembler, 
                                  -1, 
                                  pageContext);
    }
    
    /**
     * The rules are: bind or cfc is required, and not both. With bind, jsclassname is not allowed,
     * the bind type must be 1, 2 or 3, and type 1 cannot take onerror. With cfc, neither onsuccess
     * nor onerror is allowed.
     */
    private void validateAttributes() {
        if ( ( bind == null ) && ( cfc == null ) ) {
            throw new AjaxProxyRequiredAttributesException();
        }
        
        if ( bind != null ) {
            if ( cfc != null ) {
                // bind and cfc specified together
                throw new AjaxProxyInvalidAttributesCombinationException();
            }
            
            if ( jsClassname != null ) {
                throw new AjaxProxyBindInvalidAttributeException();
            }
            
            // only bind types 1, 2 and 3 are allowed
            int bindType = BindProcessor.getBindType(bind);
            if ( (bindType != BindProcessor.TYPE_CFC) &&
                 (bindType != BindProcessor.TYPE_JAVASCRIPT) &&
                 (bindType != BindProcessor.TYPE_URL) )
            {
                throw new InvalidAjaxProxyBindTypeException();
            }
            
            if ( (bindType == BindProcessor.TYPE_JAVASCRIPT) &&
                 (onerror != null) ) 
            {
                throw new InvalidAjaxProxyOnErrorUsageException();
            }
        } else {
            if ( cfc != null ) {
                if ( (onerror != null) || (onsuccess != null) ) {
                    throw new AjaxProxyCfcInvalidAttributeException();
                }
            }
        }
    }
    
    /** this exception is thrown if neither cfc nor bind is specified 
     */
    public static class AjaxProxyRequiredAttributesException extends TagValidationException {}

    /** this exception is thrown if both bind and cfc are specified
     */
    public static class AjaxProxyInvalidAttributesCombinationException extends TagValidationException {}

    /** this exception is thrown if jsclassname is specified along 
     * with bind.
     */
    public static class AjaxProxyBindInvalidAttributeException extends TagValidationException {}
    
    /** this exception is thrown if any of onerror or onsuccess is specified along 
     *  with cfc.
     */
    public static class AjaxProxyCfcInvalidAttributeException extends TagValidationException {}
    
    /** this exception is thrown if onerror is specified for a bind
     * type that does not allow it.
     */
    public static class InvalidAjaxProxyOnErrorUsageException extends TagValidationException {}

    /** this exception is thrown when the bind type is not supported
     * by the tag.
     */
    public static class InvalidAjaxProxyBindTypeException extends TagValidationException {}    
    
    /** this exception is thrown when the specified cfc cannot be resolved
     * or has no metadata.
     */
    public static class InvalidCFCException extends ApplicationException {
        public String cfc;

        public InvalidCFCException(String cfc) {
            this.cfc = cfc;
        }

    }
    
    /** this exception is thrown if the function specified is not found
     * among the remote functions of the component. 
     */
    public static class InvalidCFCFunctionException extends ApplicationException {
        public String cfc;
        
        public String function;

        public InvalidCFCFunctionException(String cfc, String function) {
            this.cfc = cfc;
            this.function = function;
        }

    }
    
    /** this exception is thrown if the function specified is not remote
     * or the component has no functions. 
     */
    public static class CFCFunctionNotRemoteException extends ApplicationException {
        public String cfc;
        
        public String function;

        public CFCFunctionNotRemoteException(String cfc, String function) {
            this.cfc = cfc;
            this.function = function;
        }
    }
    
    /** Generate the javascript for the AjaxProxy
     * @param pageContext
     * @param cfc
     * @param jsClassname
     * @param function
     * @param generateFunctions
     * @throws JspException
     */
    public static void generateAjaxProxy(PageContext pageContext, String cfc, String jsClassname, String function, boolean generateFunctions) throws JspException {
        // The default JS class name is the cfc string as given, for example "com.x.Foo".
        if ( jsClassname == null ) {
            jsClassname = cfc;
        }
        
        // Get the invocation path for the cfc. This path will be used from js to invoke
        // the cfc on the server.
        String cfcPath = getCFCInvocationPath(cfc, pageContext);
        
        AttributeCollection metadata = getCFCMetaData(cfc, pageContext);
        
        // the name of the component as specified by @name attribute inside the cfc. 
        // This name is used in generating the javascript class.
        String cfcName = (String) metadata.get("name");
        int dotIdx = cfcName.lastIndexOf(DOT);
        if (dotIdx != -1) {
            cfcName = cfcName.substring(dotIdx + 1);
        }
        
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
        // The CFAJAXPROXY imports (cfajax.js) go out before the proxy script that uses them.
        AjaxImportTag.generateImports(AjaxProxyTag.IMPORT_TAGNAME, htmlAssembler);
        htmlAssembler.openScriptTag();
        // initialize the js class
        htmlAssembler.appendContent("var ").appendContent("_cf_").appendContent(cfcName).appendContent("=").
            appendContent(INIT_PREFIX).appendContent(cfcPath).appendContent(INIT_INFIX).
                appendContent(jsClassname).appendContent(INIT_SUFFIX);
        
        // With generateFunctions false and a function name given, this loop only checks that a
        // remote function of that name exists. A component with no Functions entry throws
        // CFCFunctionNotRemoteException, even when function is null.
        if (generateFunctions || (function != null)) {
            boolean functionExists = false;
            Object[] functionsMetadata = (Object[]) metadata.get("Functions");
            if (functionsMetadata == null) {
                throw new CFCFunctionNotRemoteException(cfc, function);
            }
            for ( int i = 0; i < functionsMetadata.length; i++) {
                AttributeCollection functionMetadata = (AttributeCollection) functionsMetadata[i];
                String access = (String) functionMetadata.get("access");
                // Non-remote functions are skipped here. A named function that is not remote
                // therefore ends in InvalidCFCFunctionException, not the NotRemote exception that
                // getCallParameters throws.
                if ( access == null || !access.equalsIgnoreCase("REMOTE") ) {
                    /*
                     * only remote functions are allowed
                     */
                    continue;
                }
                String functionName = (String) functionMetadata.get("name");
                if ( (function != null) && function.equalsIgnoreCase(functionName) ) {
                    functionExists = true;
                }
                
                if ( generateFunctions ) {
                    Object[] parameters = (Object[]) functionMetadata.get("Parameters");
                    // A remote getUser(id, name) yields:
                    // _cf_Foo.prototype.getUser=function(id,name) { return
                    // ColdFusion.AjaxProxy.invoke(this, "getUser", {id:id,name:name});};
                    htmlAssembler.newLine();
                    // generate a js function for the remote method on the cfc
                    htmlAssembler.appendContent("_cf_").appendContent(cfcName).appendContent(".prototype.");

                    htmlAssembler.appendContent(functionName).appendContent("=").appendContent("function(");
                    
                    // all parameters of the js function/remote method
                    for ( int j = 0; j < parameters.length; j++ ) {
                        if ( j != 0 ) {
                            htmlAssembler.appendContent(',');
                        }
                        
                        String parameterName = (String) (((AttributeCollection)parameters[j]).get("NAME"));
                        htmlAssembler.appendContent(parameterName);
                    }
                        
                    // function body 
                    htmlAssembler.appendContent(FUNCTION_BODY_1).appendContent(functionName).appendContent(FUNCTION_BODY_2);

                    // Each argument is sent under its own parameter name, as name:name pairs.
                    for ( int j = 0; j < parameters.length; j++ ) {
                        if ( j != 0 ) {
                            htmlAssembler.appendContent(',');
                        }
                        
                        String parameterName = (String) (((AttributeCollection)parameters[j]).get("NAME"));
                        htmlAssembler.appendContent(parameterName).appendContent(':').appendContent(parameterName);
                    }
                    
                    htmlAssembler.appendContent(PROXY_FUNCTION_CLOSE);
                }
            }
            if ( function != null && functionExists == false ) {
                throw new InvalidCFCFunctionException(cfc, function);
            }
        }
        
        htmlAssembler.closeScriptTag();
    }
    
    /** Return the parameters for the remote function invocation
     * The first element of the array is the invocation path of the cfc which should 
     * be used to make the call to the server. The remaining strings represent the
     * parameter names of the remote function.
     * 
     * Throws exception if the function is not a remote method or is not found.
     * 
     * @param cfc component id relative to the users context
     * @param function
     * @param pageContext pageContext for which this is getting done
     * @return an array of the parameter names. 
     * @throws JspException
     */
    public static final String[] getCallParameters(String cfc, String function, PageContext pageContext) throws JspException {
        // Example result: ["/app/com/x/Foo.cfc", "id", "name"]. Index 0 is always the invocation
        // path, so the array length is the parameter count plus 1.
        String cfcPath = getCFCInvocationPath(cfc, pageContext);
        AttributeCollection metadata = getCFCMetaData(cfc, pageContext);
         
        Object[] cfcArgs = null;
        Object[] functionsMetadata = (Object[]) metadata.get("Functions");
        if (functionsMetadata == null) {
            throw new CFCFunctionNotRemoteException(cfc, function);
        }
        for ( int i = 0; i < functionsMetadata.length; i++) {
            AttributeCollection functionMetadata = (AttributeCollection) functionsMetadata[i];
            String functionName = (String) functionMetadata.get("name");
           
            // The first function whose name matches, ignoring case, is used.
            if ( functionName.equalsIgnoreCase(function) ) {
                
                String access = (String) functionMetadata.get("access");
                if ( access == null || !access.equalsIgnoreCase("REMOTE") ) {
                    /*
                     * only remote functions are allowed
                     */
                    throw new CFCFunctionNotRemoteException(cfc, function);
                }
                cfcArgs = (Object[]) functionMetadata.get("Parameters");
                break;
            }
        }
        
        // A matching function with no Parameters entry also leaves cfcArgs null and reports
        // InvalidCFCFunctionException.
        if ( cfcArgs == null ) {
            // function not found
            throw new InvalidCFCFunctionException(cfc, function);
        }
        String[] result = new String[cfcArgs.length + 1];
        result[0] = cfcPath;
        for ( int i = 0; i < cfcArgs.length; i++ ) {
            String parameterName = (String) (((AttributeCollection)cfcArgs[i]).get("NAME"));
            result[i+1] = parameterName;
        }
        return result;
    }

    /**
     * Loads the component through ProxyFactory and returns its metadata. A metadata value of null
     * becomes InvalidCFCException.
     */
    private static AttributeCollection getCFCMetaData(String cfc,
            PageContext pageContext) throws JspException {
        // get the component metadata
        AttributeCollection metadata = null;
        try {
            HashMap props = new HashMap();
            props.put("pageContext", pageContext);
            TemplateProxy tp = (TemplateProxy) ProxyFactory.getProxy("COMPONENT", cfc, props);
            metadata = (AttributeCollection) tp.getMetadata();
        } catch(RuntimeException r) {
            throw r;
        } catch(Throwable t) {
            // get proxy throws a throwable
            throw new JspException(t);
        }
        
        if ( metadata == null ) {
            throw new InvalidCFCException(cfc);
        }
        return metadata;
    }
    
    /**
     * Turns the dotted cfc name into the URL path that JS uses to call it. For example,
     * "com.x.Foo" becomes "com/x/Foo.cfc". If that does not resolve, "/com/x/Foo.cfc" is tried. If
     * neither resolves, InvalidCFCException is thrown.
     */
    private static String getCFCInvocationPath(String cfc, PageContext pageContext) throws JspException {
        // get the cfc file
        // convert the cfc into file path..
        String cfcFilePath = cfc.replace(DOT, SLASH) + CFC_EXT;
        File cfcFile = ServiceFactory.getRuntimeService().resolveTemplatePath(cfcFilePath);
        if (cfcFile == null) {
            cfcFilePath = SLASH + cfcFilePath;
            cfcFile = ServiceFactory.getRuntimeService().resolveTemplatePath(cfcFilePath);
        }
        
        if(cfcFile == null) {
            throw new InvalidCFCException(cfc);
        }

        try {
            String root = pageContext.getServletContext().getRealPath("/");
            String cfcCanonicalPath = cfcFile.getCanonicalPath();

            // Windows paths compare without regard to case, so both sides are lower-cased before
            // the prefix test.
            if(SystemInfo.isWindows()) {
                cfcCanonicalPath = cfcCanonicalPath.toLowerCase();
                root = root.toLowerCase();
            }

            // The test is a plain string prefix check on canonical paths. Any file not under the
            // real path of "/" gets the template path, with or without the added leading slash.
            if(!cfcCanonicalPath.startsWith(root)) {
                /*
                 * the cfc lies outside the web root, use the template path
                 */
                 return cfcFilePath;
            }
        } catch(IOException e) {
            throw new InvalidCFCException(cfc);
        }
        
        // the absolute CFC path
        String cfcPath = null;
        try {
            cfcPath = TemplateProxyFactory.getFullName(cfcFile, pageContext, true);
        } catch(RuntimeException r) {
            throw r;
        } catch(Throwable t) {
            throw new JspException(t);
        }
        
        // With context path "/app" and full name "com.x.Foo", the result is "/app/com/x/Foo.cfc".
        // An empty or null context path gives "/com/x/Foo.cfc".
        StringBuffer cfcPathBuffer = new StringBuffer();
        String contextPath = ((HttpServletRequest)pageContext.getRequest()).getContextPath();
        if(contextPath != null && contextPath.length() > 0) {
            cfcPathBuffer.append(contextPath);
        }
        
        cfcPathBuffer.append(SLASH).append(cfcPath.replace(DOT, SLASH)).append(CFC_EXT);
        return cfcPathBuffer.toString();
    }
}

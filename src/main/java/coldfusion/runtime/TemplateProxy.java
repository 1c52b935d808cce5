/*
 * Wraps one component instance: the inherited map holds its this scope, varScope holds its
 * variables scope, and page is the compiled template bound to both. A call enters through invoke,
 * which first rebuilds a deserialized instance, then builds a throwaway invoke page that pushes
 * the component's variables scope as the active scope, and finally resolves, access-checks and
 * runs the method, falling back to onMissingMethod, with the push undone in a finally block.
 * Interface conformance is checked against page metadata, with results recorded in
 * TemplateProxyDependencyCache and InterfaceTemplateProxyCache. Serialization writes a
 * TemplateProxyWrapper holding filtered scope values and the fully qualified name; the page is
 * rebuilt from them on the next get, invoke or getName. Equality, hashing and deep duplication all
 * cover both scopes and skip the proxy's references to itself.
 */
package coldfusion.runtime;

import coldfusion.debug.Debugger;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.SilentFilter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.report.ReportPage;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

public final class TemplateProxy extends LocalScope implements Invokable, NamedInvokable, Metadata, Externalizable
{
	/**
	 * Name of the fallback method that is looked up when the requested method does not exist in
	 * the component.
	 */
	public static final String DEFAULT_METHOD_NAME = "onMissingMethod";
	/**
	 * Names of the two named arguments that pass the requested method name and its original
	 * arguments to the fallback method.
	 */
	public static final String MISSING_METHOD_NAME = "missingMethodName";
	public static final String MISSING_METHOD_ARGUMENTS = "missingMethodArguments";
	
	/**
	 * Zero means never set; implementedInterfacesChanged treats an interface proxy with a zero
	 * creation time as changed.
	 */
	private long timeProxyCreated = 0;
	
    public void setProxyCreationTime(long creationTime)
    {
    	timeProxyCreated = creationTime;
    }
    
    public long getProxyCreationTime()
    {
    	return timeProxyCreated; 
    }
    
	/**
	 * Turns a dotted name into a template path, so "a.b.Foo" becomes "/a/b/Foo.cfc", and falls
	 * back to resolving the raw name with a ".cfc" suffix. Returns null when neither lookup finds
	 * a file; otherwise it loads the template class and returns its metadata.
	 */
	public static Object getMetaData(String fullName, NeoPageContext pageContext) throws Throwable
	{
		RuntimeService runtime = ServiceFactory.getRuntimeService();
		
		ServletContext servletContext = pageContext.getServletContext();
		
		File resolvedFile = runtime.resolveTemplatePath('/' + fullName.replace('.', '/') + ".cfc");
		
		if (resolvedFile == null)
			resolvedFile = runtime.resolveTemplateName(fullName, ".cfc");
		
		if( resolvedFile == null) return null;
		
		return TemplateClassLoader.newInstance(servletContext,resolvedFile.getPath(), null).getMetadata(); 
	}

    /**
     * Binds the page's variables to this proxy's varScope, so the component's variables scope and
     * the proxy's are one map. filterChain wraps the page in a SilentFilter over the page's own
     * output.
     */
    void setPage(CfJspPage page)
    {
		page.allowOverrides = true;
    	page.bindPageVariables(varScope, null);
    	this.page = page;
    	filterChain = SilentFilter.add(page,page.getOutput());
    }

	/**
	 * Dotted component name; initIfDeserialized and duplicate pass it to ProxyFactory to rebuild
	 * the page, and equals compares it.
	 */
	private String cfcFullyQualifiedName = null;
    /**
     * True for the no-argument constructor; false only from the constructor that takes captured
     * scope maps, which marks an instance whose page must still be rebuilt.
     */
    private boolean initialized = true;
    /**
     * Captured variables-scope and this-scope values, held until initIfDeserialized copies them
     * into the live scopes.
     */
    private HashMap tempVariableScopeTable = null;
    private HashMap tempThisScopeTable = null;
    /**
     * Static and shared by every instance. Maps a TemplateProxyWrapper to the proxy rebuilt from
     * it, and updateVariableValues looks up nested wrappers here. Keys are held weakly.
     */
    private static WeakHashMap cfcWrapperMap = new WeakHashMap();
    public CfJspPage page;
    /**
     * Variables scope; each constructor stores a THIS entry in it that points back to this proxy.
     */
    VariableScope varScope;
    FusionFilter filterChain;

    /**
     * Swallows any Throwable, so a failed rebuild leaves the proxy unbuilt and a later call tries
     * again.
     */
    public static void initTemlpateProxyPostDeserialization(TemplateProxy proxy) {
        try {
            proxy.initTemplateProxy();
        } catch (Throwable t) {
        }
    }

    /**
     * Acts only while initialized is false, and only when a current FusionContext with a page
     * context exists; otherwise it does nothing. initialized is not set to true here, so repeated
     * calls rely on initIfDeserialized stopping once page is non-null.
     */
    public void initTemplateProxy() {
                if (!initialized)
                {
                        FusionContext fusionContext = FusionContext.getCurrent();
                        if(fusionContext!=null){
                            PageContext pageContext = fusionContext.pageContext;
                            if(pageContext!=null){
                            try{
                                initIfDeserialized(pageContext);
                            }catch(Throwable e){
                                // Checked failures from the rebuild are rethrown unchecked,
                                // because get, which calls this, cannot declare them.
                                throw new RuntimeException(e);
                            }
                            }
                        }
                }
    }

    public Object get(Object key)
    {
        // Every key lookup, including the method lookups in resolveMethod, first triggers the
        // rebuild, so a deserialized instance sees its restored values.
        initTemplateProxy();
    	return super.get(key);
    }
    /**
     * Runs only while a page is bound; clearing page and filterChain makes a second call do
     * nothing.
     */
    public void release()
    {
    	if (page != null) {
            page.release();
    		page = null;
    		filterChain = null;
    	}
    }

    public TemplateProxy()
    {
    	varScope = new VariableScope();
    	varScope.putInternal("THIS", this);
    }
    
    /**
     * Used for an instance rebuilt from captured maps: no page yet and initialized false, so the
     * first access builds the page and restores the values.
     */
    public TemplateProxy(HashMap tempThisScopeMap,HashMap tempVarScopeMap,String cfcFullyQualifiedName){
        varScope = new VariableScope();
        varScope.putInternal("THIS", this);
        initialized = false;
        this.cfcFullyQualifiedName= cfcFullyQualifiedName;
        tempThisScopeTable = tempThisScopeMap;
        tempVariableScopeTable = tempVarScopeMap;
    }

    public int getScopeType()
    {
    	// Fixed scope-type code for component scopes; its meaning is set by the code that reads
    	// it.
    	return 4;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp){
	super.setMemoryTrackerProxy(mtp);
	if(mtp != null){
	    // The variables scope is a separate map, so it is registered as well, and its memory is
	    // counted with the this scope.
	    mtp.onAddObject(varScope);
	}
    }

    public Object getMethodMetaData(String methodName)
    {
        // Uses the throwing lookup, so a missing name raises InvalidMethodNameException rather
        // than returning null.
        UDFMethod method = resolveMethod(methodName);
        
        return method.getMetadata();
    }
    
    /**
     * Remote methods always pass. If the caller page is a CFPage or the request is not a remoting
     * request, only package access is checked, by directory: caller /app/a/x.cfm and component
     * /app/a/C.cfc share a directory and pass, while /app/b/y.cfm throws. Public and private pass
     * here unchanged. A remoting request from a non-CFPage caller is rejected for every non-remote
     * method.
     */
    private void checkAccess(UDFMethod method, FusionContext fContext)
    {    	
    	// Check access
    	PageContext pageContext = fContext.pageContext;
    	String access = method.getAccess();
    	if(access.equalsIgnoreCase("remote"))
    		return;

    	// if this method is being called from a JSP - fine
    	Object pageObj = pageContext.getPage();
    	if((pageObj instanceof CFPage) || !(fContext.isRemoting()))
    	{
        	if (access.equalsIgnoreCase("package")) 
            {
  	   	    	String callerPagePath = ((CFPage) pageContext.getPage()).getPagePath();
	    	    String pagePath = page.getPagePath();
    		    if(Utils.getDirectoryFromPath(callerPagePath).equals(Utils.getDirectoryFromPath(pagePath)))
    				return;
    		    else 
    				throw new InvalidPackageAccessException(method.getName(),pagePath,callerPagePath);
        	}
            
        	return;
    	}
    	
    	// With robust debugging on, the error shows the component's page path; otherwise it shows
    	// only the component name.
    	DebuggingService ds = ServiceFactory.getDebuggingService();
        boolean robust = ds.isRobustEnabled();
        throw new InvalidRemoteAccessException(method.getName(), robust ? page.getPagePath() : getName());
    }

    public static class InvalidRemoteAccessException extends coldfusion.runtime.ApplicationException
    {
    	/**
    	 * Public fields so the error message can read the method name and location.
    	 */
    	public String func, templatePath;
    	
    	InvalidRemoteAccessException(String func, String templatePath)
    	{
    		this.func = func;
    		this.templatePath = templatePath;
    	}
    }
    
    public static class InvalidPackageAccessException extends coldfusion.runtime.ApplicationException
    {
    	public String func, templatePath, callerPath;
    	
    	InvalidPackageAccessException(String func, String templatePath, String callerPath)
    	{
    		this.func = func;
    		this.templatePath = templatePath;
    		this.callerPath = callerPath;
    	}
    }
    
    public static class InvalidMethodNameException extends coldfusion.runtime.ApplicationException
    {
    	public String func, templatePath;
    	
    	InvalidMethodNameException(String func, String templatePath)
    	{
    		// Both values are HTML-encoded before they are stored, since the method name comes
    		// from the caller.
    		this.func = StringFormatter.htmlEditFormat(func, 2.0);
    		this.templatePath = StringFormatter.htmlEditFormat(templatePath, 2.0);
    	}
    } 
    
    /**
     * Positional-argument entry point. The rebuild must run before setupScopesForInvoke, which
     * reads page.pageContext. The active scope pushed there is popped in the finally block of the
     * five-argument invoke.
     */
    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable
    {
        FusionContext ctx = FusionContext.getCurrent();
    	
    	initIfDeserialized(pageContext);
    	
    	CfJspPage invokePage = setupScopesForInvoke(pageContext, ctx);
    	
    	return invoke(methodName, args, null, invokePage, ctx);	
    }
    
    /**
     * Named-argument version of the entry point above, with the same order of steps.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable
    {
        FusionContext ctx = FusionContext.getCurrent();
    	
    	initIfDeserialized(pageContext);
    	
    	CfJspPage invokePage = setupScopesForInvoke(pageContext, ctx);
    	return invoke(methodName, null, args, invokePage, ctx);	
    }
    
    /**
     * Acts only for an instance still waiting for its rebuild: a name is known, no page is bound
     * and initialized is false. It asks ProxyFactory to build the component with this proxy as its
     * reference, then writes the captured values over the new scopes. The build must come first so
     * that the captured values land on top of the fresh scope contents.
     */
    public void initIfDeserialized(PageContext pageContext) throws Throwable{
    	if (cfcFullyQualifiedName!=null && page == null && !initialized)
    	{
	    	HashMap properties = new HashMap();
	    	properties.put("pageContext",pageContext);
	    	properties.put("cfcReference",this);
    		ProxyFactory.getProxy("COMPONENT",cfcFullyQualifiedName,properties);
    		updateVariableValues(varScope.getBacking(), tempVariableScopeTable, pageContext);
	    	updateVariableValues(this.getBacking(),tempThisScopeTable, pageContext);
    	}
    }

    /**
     * For each captured entry: a wrapper is swapped for the proxy registered for it in
     * cfcWrapperMap, which is then rebuilt; a proxy value is rebuilt itself; both are stored in a
     * new Variable. Plain values either get a new Variable when the key is absent or are set into
     * the existing Variable, which keeps its identity. A wrapper value must have an entry in
     * cfcWrapperMap.
     */
    private void updateVariableValues(Map scope, Map tempscope,PageContext pageContext) throws Throwable{
    	Set st = tempscope.entrySet();
    	Iterator it = st.iterator();
    	while(it.hasNext()){
    		Map.Entry entry = (Map.Entry)it.next();
    		Object value = entry.getValue();
    		Variable var = (Variable) scope.get(entry.getKey());
    		if (value instanceof TemplateProxyWrapper){
    			TemplateProxy proxyInstance;
    			proxyInstance = (TemplateProxy)cfcWrapperMap.get(value);
    			proxyInstance.initIfDeserialized(pageContext);
    			Variable varTemp = new Variable((String)entry.getKey());
    			varTemp.set(proxyInstance);
    			scope.put(entry.getKey(),varTemp);
    		}
    		else if(value instanceof TemplateProxy){
    			TemplateProxy ref = (TemplateProxy)value;
    			ref.initIfDeserialized(pageContext);
    			Variable varTemp = new Variable((String)entry.getKey());
    			varTemp.set(ref);
    			scope.put(entry.getKey(),varTemp);
    		}else if(var==null){
    			Variable varTemp = new Variable((String)entry.getKey());
    			varTemp.set(value);
    			scope.put(entry.getKey(),varTemp);
    		}else{
    		var.set(value);
    	}
    }
    }
    
    /**
     * At most one of args and mapArgs may be non-null; when both are null the method gets a null
     * named-argument map. Timing is recorded only when a debugger exists and the debugging
     * service's check(1) passes.
     */
    public Object invoke(String methodName, Object args[], Map mapArgs, CfJspPage invokePage, FusionContext ctx) throws Throwable
    {
    	if( args != null && mapArgs != null )
    		throw new IllegalArgumentException("either args or mapArgs needs to be null");
        DebuggingService debuggingService = ServiceFactory.getDebuggingService();
    	
		Debugger debugger = null;
		boolean debug = false;
		long startTime = 0L;

	    if (debuggingService != null)
		{
	    	debugger = debuggingService.getDebugger();
	    	
	    	if (debugger != null && debuggingService.check(1))
	    	{
	    		debug = true;
	    		startTime = System.currentTimeMillis();
	    	}
		}
        Object invokedObject = null;
	try{
           // The whitespace setting pushed here is popped in the finally block, so it is restored
           // even when method lookup or the call throws.
           invokePage.pageContext.pushWSManagementSetting(ServiceFactory.
                getRuntimeService().getWhitespace());
	    // The lookup does not throw, so a missing method can fall through to onMissingMethod. If
	    // that method is missing too, the name error is raised inside the try block, so the
	    // finally block still runs.
	    UDFMethod method = resolveMethod(methodName, false);
	    String missingMethodName = null;
            
	    if (method == null)
        {
        	method = resolveMethod(DEFAULT_METHOD_NAME, false);
        	if (method == null)
                throwInvalidMethodNameException(methodName);

        	// From here on methodName names the fallback, so the call and the debug line both show
        	// onMissingMethod, not the name the caller asked for.
        	missingMethodName = methodName;
        	methodName = DEFAULT_METHOD_NAME;
        }
	    
        // The access check uses the method that actually runs, so for a missing method it is the
        // fallback's access level that is checked.
        checkAccess(method, ctx);
        
        if(missingMethodName == null)
        {
	        if (args != null) 
	        	invokedObject = castReturnType(method.invoke(this, methodName, invokePage, args), method, invokePage.pageContext, ctx);
	        else
	        	invokedObject = castReturnType(method.invoke(this, methodName, invokePage, mapArgs), method, invokePage.pageContext, ctx);
                }
        else
        {
        	ArgumentCollection missingMethodArgs = null;
        	if(args == null)
        		missingMethodArgs = new ArgumentCollection(null, mapArgs);
        	else
            	missingMethodArgs = new ArgumentCollection(null, args);

        	// Calling foo(1, 2) on a component that has only onMissingMethod runs
        	// onMissingMethod(missingMethodName="foo", missingMethodArguments=[1, 2]); named
        	// arguments are wrapped in the same way.
        	ArgumentCollection argCollection = new ArgumentCollection(new Object[]{MISSING_METHOD_NAME, MISSING_METHOD_ARGUMENTS},
        													new Object[]{missingMethodName, missingMethodArgs});        	
        	
            invokedObject = castReturnType(method.invoke(this, methodName, invokePage, argCollection), method, invokePage.pageContext, ctx);
        }
		}
		finally{
                     invokePage.pageContext.popWSManagementSetting();
			// Pops only when the component page has a variables scope, the same condition under
			// which setupScopesForInvoke pushed one, which keeps the push and the pop balanced.
			VariableScope scope = page.pageContext.getVariableScope();
			if(scope!=null && FusionContext.getCurrent()!=null)
				FusionContext.getCurrent().SymTab_popActiveScope();
		}

        // Reached only after a normal return; an exception skips the debug entry. Positional
        // arguments [5, null] give "5, [null]", and named arguments {a: 1} give "a = 1".
        if( debug )
        {

        	AttributeCollection metadata = (AttributeCollection) getMetadata();
        	String componentPath = (String)metadata.get("path");
        	String argsStr = "";
        	
        	if( args != null )
        	{
            	for(int i=0; i<args.length; i++)
            	{
            		String value = getArgumentString(args[i]);
            		
            		if( !"".equals(argsStr) )
            			argsStr += ", ";
            		
            		argsStr += value;
            	}
        	}
        	else if( mapArgs != null )
        	{
        		Iterator e = mapArgs.keySet().iterator();
        		while( e.hasNext() )
        		{
               		String key = (String)e.next();
               		String value = getArgumentString(mapArgs.get(key));
               		
            		if( !"".equals(argsStr) )
            			argsStr += ", ";
            		
            		argsStr += key + " = " + value;               		
        		}
        	}
        	// Any failure while logging is ignored, so debug output never changes the call's
        	// result.
        	try
    	    {
    	        debugger.template("CFC[ " + componentPath + " | " + methodName + "(" + argsStr + ") ] from " + ((CFPage) invokePage.pageContext.getPage()).getPagePath(), startTime, System.currentTimeMillis());
        	}
    	    catch(Exception ex)
    	    {
    	    }
        }

        return invokedObject;
    }

    /**
     * Builds a CFDummyComponent over the component page, tied to the caller's page context and
     * fusion context. A caller page that is not a CFPage marks the call as the top remote request,
     * which castReturnType checks. The component's variables scope is pushed as the active scope
     * and set as the invoke page's variables scope, so the method body reads and writes the
     * component's variables.
     */
    public CfJspPage setupScopesForInvoke(PageContext pageContext, FusionContext ctx)
    {
    	VariableScope scope = page.pageContext.getVariableScope();
    	CFDummyComponent invokePage = new CFDummyComponent(page);
        invokePage.initialize(pageContext, null);
        invokePage.pageContext.setFusionContext(ctx);
        if(!(pageContext.getPage() instanceof CFPage))
        	invokePage.setIsTopRemoteRequest(true);

    	if (scope != null)
    	{
        NeoPageContext npc =  invokePage.pageContext;
			// The built-in scopes are set both before and after the push.
			npc.SymTab_setBuiltinCFScopes(ctx.hiddenScope);
			ctx.SymTab_pushActiveScope(scope);
			npc.SymTab_setBuiltinCFScopes(ctx.hiddenScope);
	        npc.setVariableScope(scope);
    	}
    	
  		return invokePage;
    }

    /**
     * Like setupScopesForInvoke, but it wraps the page in a ReportPage, takes the variables scope
     * from the given page context rather than from the component page, and sets neither the fusion
     * context nor the remote flag. Nothing in this method pops the scope it pushes.
     */
    public CfJspPage setupScopesForReport(NeoPageContext pageContext, FusionContext ctx, boolean isSubReport)
    {
    	VariableScope scope = pageContext.getVariableScope();
    	CfJspPage invokePage = new ReportPage(page, isSubReport);
        invokePage.initialize(pageContext, null);

    	if (scope != null)
    	{
        	NeoPageContext npc =  invokePage.pageContext;
			npc.SymTab_setBuiltinCFScopes(ctx.hiddenScope);
			ctx.SymTab_pushActiveScope(scope);
			npc.SymTab_setBuiltinCFScopes(ctx.hiddenScope);
	        npc.setVariableScope(scope);
    	}
    	
  		return invokePage;
    }
    
    /**
     * Turns one argument into text for the debug line: null gives "[null]", a component gives
     * "CFC: " plus its name, and a simple value gives its string form. Anything else, or any
     * exception while reading it, gives "[complex value]".
     */
    private static String getArgumentString(Object value)
    {
    	String str;
    	
    	try
    	{
    		if( value == null)
        		str = "[null]";
    		else if( value instanceof TemplateProxy )
        	{
    			TemplateProxy tp = (TemplateProxy)value;
    			AttributeCollection metadata = (AttributeCollection)tp.getMetadata();
        		str = "CFC: " + metadata.get("name");
        	}
        	else if( CFPage.IsSimpleValue(value) )
           		str = Cast._String(value);
           	else
        		str = "[complex value]";
    	}
    	catch(Exception ex)
    	{
    		str = "[complex value]";
    	}
    	
    	return str;
    }
    
    /**
     * Casts only when the request is remoting and the current page is the top remote dummy page,
     * so nested component calls made during a remote request return raw values. The validator
     * comes from the method's declared return type; when no validator exists, the value is
     * returned unchanged.
     */
    private Object castReturnType(Object value, UDFMethod method, PageContext pageContext, FusionContext fContext) throws Throwable
    {
    	Object page = pageContext.getPage();
    	
    	 if (!fContext.isRemoting() || (!(page instanceof CFDummyComponent) || !((CFDummyComponent)page).isTopRemoteRequest()))
    		 return value;
    	CFTypeValidator validator = CFTypeValidatorFactory.getValidator(method.getReturnType());
    	if (validator != null)
    		return validator.cast(value);
    	return value;
    }
    
    public UDFMethod resolveMethod(String methodName)
    {
    	return resolveMethod(methodName, true);
    }

    /**
     * The lookup goes through get, which triggers the rebuild. A non-method value under the name
     * throws UninvocableEntityException whatever throwOnError is; a missing name throws only when
     * throwOnError is true and otherwise returns null.
     */
    public UDFMethod resolveMethod(String methodName, boolean throwOnError)
    {
    	Object methodVal = get(methodName);

    	if (methodVal != null && !(methodVal instanceof UDFMethod))
        	throw new CfJspPage.UninvocableEntityException(methodName);

        if(methodVal == null && throwOnError)
        	throwInvalidMethodNameException(methodName);
        
        return (UDFMethod) methodVal;
    }

    /**
     * Never returns normally; callers use it as the failure branch.
     */
    private void throwInvalidMethodNameException(String methodName)
    {
    	DebuggingService ds = ServiceFactory.getDebuggingService();
        boolean robust = ds.isRobustEnabled();
        throw new InvalidMethodNameException(methodName, robust ? page.getPagePath() : getName());
    }


    /**
     * Splits the implements attribute into trimmed names, or returns null when it is absent or
     * blank.
     */
    public String[] getImplementedInterfaces()
    {
    	String implementsStr = page.getImplements();

        return getSuperNamesHelper(implementsStr);
    }

    /**
     * An interface may extend several comma-separated names, so it is split; a component extends
     * at most one, returned untrimmed as a one-element array. Returns null when there is no
     * extends.
     */
    public String[] getSuperNames()
    {
        String extendsStr = page.getExtends();

        if( isInterface() )
        {
        	return getSuperNamesHelper(extendsStr);
        }
        else
        {
            return extendsStr == null ? null : new String[] { extendsStr };
        }

    }

    /**
     * " IA , IB " gives ["IA", "IB"]. StringTokenizer skips empty tokens, so "A,,B" gives two
     * names, and countTokens sizes the array to match exactly.
     */
    private String[] getSuperNamesHelper(String superNamesStr)
    {
        if( superNamesStr == null || superNamesStr.trim().length() == 0 )
        	return null;

        StringTokenizer tk = new StringTokenizer(superNamesStr, ",");
        int numTokens = tk.countTokens();
        String[] superNames = new String[numTokens];

        for(int i=0; tk.hasMoreTokens(); i++)
        {
        	superNames[i] = tk.nextToken().trim();
        }

        return superNames;
    }

    /**
     * True as soon as this page declares implements; otherwise the EXTENDS metadata chain is
     * walked through the helper. A page with no extends is false.
     */
    boolean doesThisOrParentImplementAnyInterface()
    {
        if (page.getImplements() != null)
        	return true;

        else if (page.getExtends() == null)
        	return false;

        else
        {
            Map metaData = (Map)getMetadata();
            Map parentComp = (Map)metaData.get("EXTENDS");
            if (parentComp == null)
            	return false;
            else 
            	return doesImplementAnyInterfaceHelper(parentComp);
        }
    }
    
    /**
     * Walks up the EXTENDS chain until some ancestor's metadata has an IMPLEMENTS key (true) or
     * the chain ends (false).
     */
    private boolean doesImplementAnyInterfaceHelper(Map metaData)
    {
    	if (metaData.containsKey("IMPLEMENTS") )
    		return true;
    	else
    	{
    		Map parentComp = (Map)metaData.get("EXTENDS");
        	if (parentComp == null)	
        		return false;
        	return doesImplementAnyInterfaceHelper(parentComp);
    	}
    }
 
    /**
     * Runs only for component pages whose own chain implements something, and only when the parent
     * or an implemented interface changed since the last check. It checks each declared interface,
     * then the interfaces inherited from parents, and records success in the dependency cache
     * last, so a failed check leaves the dependency unverified.
     */
    public void verifyInterfacesImpl(NeoPageContext pageContext)
			throws Throwable
	{
    	if (! (page instanceof CFComponent ) )
    		return;

    	if (!doesThisOrParentImplementAnyInterface() )
    		return;
    	
    	/* if parentChanged then the implemented interfaces may or may not have changed.
    	 * if parent not changed, then check if the implemented interfaces have changed 
    	*/
    	if (!(isParentChanged() || implementedInterfacesChanged(pageContext) ) )
    		return;    	
    	
    	String[] interfaces = getImplementedInterfaces();
    	
    	if (interfaces == null)
    	{
    		// A non-null but blank implements attribute splits to null and is reported as an
    		// invalid super name with an empty name.
    		if (page.getImplements() != null)
    		{
    			InterfaceRuntimeExceptions.throwInvalidSuperNameException("", getName() );
    		}
    	}
    	else
    	{
    		for (int i = 0; i < interfaces.length; i++){
    			verifyInterfaceImpl(interfaces[i], pageContext);
    		}  
    	}
    	verifyParentInterfaceImpl(pageContext);
    	
    	TemplateProxyDependencyCache.getInstance().markDependencyVerified(page.getPagePath());
    }
    
    /**
     * Collects the interface paths reachable from the parent chain, keyed by interface NAME, so an
     * interface reached twice appears once. Returns null when there is no parent metadata.
     */
    private String[] getPathOfParentInterfaces(){
    	HashMap interfacePathMap = new HashMap();
    	Map metaData = (Map)getMetadata();
    	Map parentMatadata = (Map)metaData.get("EXTENDS");
    	if(parentMatadata == null)
    		return null;
    	getAllImplementedInterfacesByParent(parentMatadata, interfacePathMap);
    	Object[] interfacePathObjs = interfacePathMap.values().toArray();
    	String[] interfacePaths = new String[interfacePathObjs.length];
    	for(int i = 0; i < interfacePathObjs.length; i++)
    		interfacePaths[i] = interfacePathObjs[i].toString();
    	return interfacePaths;
    }
    
    /**
     * Adds every interface in IMPLEMENTS together with its ancestors. Then it moves up: a
     * component's EXTENDS is one parent map, while a non-component's EXTENDS is a map of parent
     * interfaces, each of which is added and followed.
     */
    private void getAllImplementedInterfacesByParent(Map metaData, Map interfacePathMap){
    	Map interfaceMap = (Map)metaData.get("IMPLEMENTS");
    	if(interfaceMap != null){
    			Iterator it = interfaceMap.values().iterator();
    			while(it.hasNext()){
    				Map interfaceMetaMap = (Map)it.next();
    				interfacePathMap.put(interfaceMetaMap.get("NAME"), interfaceMetaMap.get("PATH"));
    				getAllImplementedInterfacesByParent(interfaceMetaMap, interfacePathMap);
    			}
    	}
    	
    	// TYPE must be present in the metadata; its value decides how the EXTENDS entry is read.
    	boolean isComponent = metaData.get("TYPE").toString().equalsIgnoreCase("component");
    	if(isComponent){
    		Map parentCompMeta = (Map)metaData.get("EXTENDS");
    		if(parentCompMeta == null)
    			return;
    		getAllImplementedInterfacesByParent(parentCompMeta, interfacePathMap);
    	}
    	else{
    		Map perentInterfacesMap = (Map)metaData.get("EXTENDS");
    		if(perentInterfacesMap == null)
    			return;
    		Iterator it = perentInterfacesMap.values().iterator();
			while(it.hasNext()){
				Map parentInterfaceMetaMap = (Map)it.next();
				interfacePathMap.put(parentInterfaceMetaMap.get("NAME"), parentInterfaceMetaMap.get("PATH"));
				getAllImplementedInterfacesByParent(parentInterfaceMetaMap, interfacePathMap);
			}
    	}
    }
    
    /**
     * Each inherited interface is loaded by path through the proxy cache, and its methods are
     * checked against this component.
     */
    private void verifyParentInterfaceImpl(NeoPageContext pageContext) throws Throwable{
    	String[] parentInterfacePaths = getPathOfParentInterfaces();
     
    	if(parentInterfacePaths == null)
     		return;
     	
    	for(int i = 0; i < parentInterfacePaths.length; i++)
    	{
    		String interfacePath = parentInterfacePaths[i];
    		TemplateProxy interfaceProxy = InterfaceTemplateProxyCache.getInstance().getTemplateProxyFromPath(interfacePath,pageContext,null);
    		verifyInterfaceMethodImpl(interfaceProxy);
    	}
    }
    
    /**
     * Every method the interface declares must resolve on this component; a missing one raises the
     * does-not-implement error. A matching signature is checked by UDFMethod. An interface with no
     * methods passes at once.
     */
    private void verifyInterfaceMethodImpl(TemplateProxy interfaceProxy) throws Throwable {
    	ArrayList methods =  interfaceProxy.getMethods();
    	int methodCount = methods.size();    	
    	if (methodCount == 0)
    		return;
    	
    	String cfcName = getName();
    	// A null component name becomes "" so the error message can still be built.
    	cfcName = (cfcName == null) ? "" : cfcName;
    	
    	for (int i = 0; i < methodCount; i++)
    	{
    		UDFMethod method = (UDFMethod)methods.get(i);
    		String methodName = method.getName();
    		UDFMethod cfcMethod = null;
    		try{
    			cfcMethod = resolveMethod(methodName);
    		}
    		catch (Exception e){
    			InterfaceRuntimeExceptions.throwCFCDoesNotImlpementFunctionException(cfcName, interfaceProxy.getName(), methodName);
    		}
    		cfcMethod.verifyInterfaceMethodImpl(method, cfcName, interfaceProxy.getName() );
    	}
    }
    
    /**
     * The first time, the short name is resolved relative to this component; a component found
     * where an interface is expected is rejected, and the resolved name and path are stored in
     * IMPLEMENTS metadata. Later calls load the interface through the proxy cache using that
     * stored path.
     */
    public void verifyInterfaceImpl(String interfaceName, NeoPageContext pageContext) throws Throwable
    {
    	TemplateProxy theInterface = null;
    	
    	TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance();
    	
    	AttributeCollection resolvedInterface = getResolvedInterface(interfaceName);
    	if (resolvedInterface == null)
    	{
    		try	{
    			theInterface = TemplateProxyFactory.resolveSuperName(interfaceName, this, page.pageContext, false, true);
    		}
    		catch (CfJspPage.NoSuchTemplateException e){
    			InterfaceRuntimeExceptions.throwInvalidSuperNameException(interfaceName, getName());
    		}

    		Map metaData = (Map)theInterface.page.getMetadata();
    		String fullName = (String)metaData.get("NAME");
    		String fullPath = (String)metaData.get("PATH");

    		if (theInterface.page instanceof CFComponent)
    			InterfaceRuntimeExceptions.throwComponentImplementsComponentException(getName(), fullName);

    		setResolvedInterface(interfaceName, fullName, fullPath);
    	}
    	else
    	{
    		File resolvedFile = new File((String)resolvedInterface.get("PATH"));    	
    		theInterface = InterfaceTemplateProxyCache.getInstance().getTemplateProxyFromPath(Utils.getCanonicalPath(resolvedFile), pageContext, null);
    	}
    	
    	//Adding the interface as child , so when the interface changes dependency cache contains information.
    	if( ! compDepCache.hasDepedencyInfo(page.getPagePath(), theInterface.page.getPagePath()) ) 
    		compDepCache.setDependencyInfo(page.getPagePath(), theInterface.page.getPagePath(), 0);
    	
    	verifyInterfaceMethodImpl(theInterface);
    	
    	// After the check, the IMPLEMENTS entry for the short name is replaced with the
    	// interface's full metadata.
    	AttributeCollection metaData = (AttributeCollection)page.getMetadata();
    	AttributeCollection interfaceData = (AttributeCollection) metaData.get("IMPLEMENTS");
    	interfaceData.put(interfaceName, theInterface.getMetadata());
    }

    /**
     * Methods are gathered from the variables scope, so functions that are not in the this scope
     * are included; the order follows the scope's enumeration.
     */
    public ArrayList getMethods()  throws Throwable
    {
    	ArrayList methods = new ArrayList();
    	
    	Enumeration i = varScope.getNames();

    	while(i.hasMoreElements())
    	{
    		String name = (String)i.nextElement();
    		Object value = varScope.get(name);
    		if (value instanceof UDFMethod)
    			methods.add(value);
    	}

    	return methods;
    }

    public String getName()
    {

        // Tries the rebuild first, because a deserialized instance has no page to read metadata
        // from; a failure is only logged.
        FusionContext ctx = FusionContext.getCurrent();
        if (ctx != null)
        {
            try{
                initIfDeserialized(ctx.pageContext);
            }catch(Throwable t){
                CFLogs.APPLICATION_LOG.error(t);
            }
        }
        //In case of object Deserialization page is null thats why
        //we are initializing its value first
        Map metaData = (Map)page.getMetadata();
        if(metaData.containsKey("NAME"))
            return (String)metaData.get("NAME");
        else
            return null;            
    }

    //return this component is subtype of any of the interface instances
    public boolean doesImplement(TemplateProxy interfaceProxy, NeoPageContext pageContext) throws Throwable
    {
    	// Only components can implement; for an interface or other page the answer is false.
    	if (!isComponent() )
    		return false;

        // Each declared interface is resolved and matched by page path; a direct match is also
        // verified before returning true. Otherwise a match can come through the declared
        // interface's own ancestors, or through the parent component's interfaces, checked
        // recursively.
        String[] interfaces = getImplementedInterfaces();

        if (interfaces != null)
        {
        	for (int i = 0; i < interfaces.length; i++)
        	{
        		TemplateProxy cfcInterfaceProxy = TemplateProxyFactory.resolveSuperName(interfaces[i], this, page.pageContext, false, true);
        		if (interfaceProxy.page.getPagePath().equals(cfcInterfaceProxy.page.getPagePath()))
        		{
        			verifyInterfaceImpl(interfaces[i], pageContext);
        			return true;
        		}
        		if (cfcInterfaceProxy.doesExtend(interfaceProxy, pageContext))
        			return true;
        	}
        }

        String parentName = page.getExtends();

        if (parentName != null)
        {
        	TemplateProxy parentProxy = TemplateProxyFactory.resolveSuperName(parentName, this, pageContext, true, false);
        	if (parentProxy.doesImplement(interfaceProxy, pageContext))
        		return true;
        }

        return false;
    }
    
    /**
     * Any component or interface counts as extending the base WEB-INF.cftags.component. Otherwise
     * each super name is resolved and compared by page path, then followed recursively, so a
     * grandparent match is found one level down.
     */
    public boolean doesExtend(TemplateProxy superProxy, NeoPageContext pageContext) throws Throwable
    {
    	if (!isComponent() && !isInterface())
    		return false;
    	
    	if((superProxy.getName()).equalsIgnoreCase("WEB-INF.cftags.component")){
    		return true;
    	}
    	
    	String[] superNames = getSuperNames();
    	
    	if (superNames == null)
    		return false;
    	
    	for (int i = 0; i < superNames.length; i++){
    		TemplateProxy extendedProxy = TemplateProxyFactory.resolveSuperName(superNames[i], this, page.pageContext, false, isInterface());
    		if(extendedProxy.page.getPagePath().equals(superProxy.page.getPagePath()))
    			return true;
    		if (extendedProxy.doesExtend(superProxy, pageContext))
    			return true;
    	}
    	return false;
    }

    /**
     * Creates the IMPLEMENTS collection when missing, seeded with an empty entry for each declared
     * interface, then sets NAME and PATH on the entry for the short name.
     */
    public void setResolvedInterface(String interfaceShortName, String interfaceFullName, String filePath)
    {
    	Map metaData = (Map)page.getMetadata();
    	String key = "IMPLEMENTS";
    	Object tmpObj = metaData.get(key);
    	
    	AttributeCollection resolvedMetaData;
    	
    	if( !(tmpObj instanceof AttributeCollection) )
    	{
    		tmpObj = new AttributeCollection();
            String[] interfaces = getImplementedInterfaces();
            for (int i = 0; i < interfaces.length; i++){
            	((AttributeCollection)tmpObj).put(interfaces[i], new AttributeCollection());
            }
    		
    		metaData.put(key, tmpObj);
    	}
    	
    	AttributeCollection resolvedInterfaces = (AttributeCollection)tmpObj;

    	tmpObj = resolvedInterfaces.get(interfaceShortName);
    	
    	if (tmpObj == null)
    	{
			resolvedMetaData = new AttributeCollection();
    		resolvedInterfaces.put(interfaceShortName, resolvedMetaData);
    	}
    	else
    	{
    		resolvedMetaData = (AttributeCollection) tmpObj;
    	}
		resolvedMetaData.put("NAME", interfaceFullName);
		resolvedMetaData.put("PATH", filePath);
    }

    /**
     * An empty placeholder entry, one without NAME, counts as unresolved, so verifyInterfaceImpl
     * resolves it afresh.
     */
    public AttributeCollection getResolvedInterface(String interfaceShortName)
    {
    	Map metaData = (Map)page.getMetadata();
    	String key = "IMPLEMENTS";
    	Object tmpObj = metaData.get(key);
    	
    	if( !(tmpObj instanceof AttributeCollection) )
    		return null;
    	
    	AttributeCollection resolvedInterfaces = (AttributeCollection)tmpObj;
    	tmpObj = resolvedInterfaces.get(interfaceShortName);
    	if( tmpObj == null  )
    		return null;
    	else if( !((AttributeCollection)tmpObj).containsKey("NAME") ){
    		return null;
    	}
    	else
    		return (AttributeCollection)tmpObj;
    }

    public boolean isComponent()
    {
    	// Besides real component pages, the base component itself is treated as a component. This
    	// calls getName, which may trigger the rebuild.
    	return (page instanceof CFComponent) || (getName().equalsIgnoreCase("WEB-INF.cftags.component"));
    }

    public boolean isInterface()
    {
    	return page instanceof CFInterface;
    }
    
    /**
     * Only components can be instances of a type, and every component is an instance of the base
     * component. The fusion context's returnValue is saved and restored on every exit, because
     * resolving templates can overwrite it.
     */
    public boolean isInstanceOf(String typeName)
    {
    	if( !isComponent() )
    	{
    		return false;
    	}
        if((typeName).equalsIgnoreCase("WEB-INF.cftags.component")){
		return true;
	}
    	FusionContext fusContext = FusionContext.getCurrent();
    	NeoPageContext  thePageContext= fusContext.pageContext;
    	Object currentReturnValue = fusContext.returnValue;
    	boolean isInstance = false;
    	File templateFile = null;
    	try
    	{
    		templateFile = TemplateProxyFactory.getTemplateFile(typeName, thePageContext);
    		InterfaceTemplateProxyCache interfaceProxyCache = InterfaceTemplateProxyCache.getInstance();
    		TemplateProxy typeProxy;
    		try{
    			typeProxy = interfaceProxyCache.getTemplateProxyFromPath(templateFile.getPath(), thePageContext,null);
    		}
    		catch(Throwable te){
    			fusContext.returnValue = currentReturnValue;
    			return false;
    		}
    		if(typeProxy == null){
    			typeProxy = TemplateProxyFactory.resolveFile(thePageContext, templateFile);
    		}
    		// The same name, compared case-insensitively, matches; otherwise an interface type is
    		// tested through doesImplement and a component type through doesExtend. Any failure
    		// gives false.
    		if(typeProxy.getName().equalsIgnoreCase(this.getName())){
				isInstance = true;
			}
    		else if(typeProxy.isInterface()){
    			isInstance = doesImplement(typeProxy, thePageContext);
    		}
    		else if(typeProxy.isComponent()){
    			isInstance = doesExtend(typeProxy, thePageContext);
    		}
    	}
    	catch (Throwable t)
    	{
    		isInstance = false;
    	}
    	
    	// "Component" matches only when resolving the type name to a file failed before
    	// templateFile was set.
    	if( !isInstance && typeName.equalsIgnoreCase("Component"))
    	{
    		if (templateFile == null)
    			isInstance = true;
    	}
    	fusContext.returnValue = currentReturnValue;
    	return isInstance;
    }
    
    /**
     * Set from outside when the parent component changed; verifyInterfacesImpl then re-checks
     * interfaces.
     */
    private boolean isParentChanged = false;
    public void setParentComponentChanged(boolean isChanged)
    {
    	isParentChanged = isChanged;
    }
    
    public boolean isParentChanged()
    {
    	return isParentChanged;
    }
    
    /**
     * Records the parent with verified time 0 when it is new, and resets it to 0 when the parent's
     * modification time is unknown (at most 0) or later than the last check. For example, verified
     * at 100 and modified at 150 resets it; modified at 90 leaves it alone.
     */
    public void updateParentDependencyInfo(String pagePath, String parentPagePath)
    {
    	TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance(); 
    	if( ! compDepCache.hasDepedencyInfo(pagePath, parentPagePath ) ) 
    	{
    		compDepCache.setDependencyInfo(pagePath, parentPagePath, 0);				 
    	}
    	else
    	{
    		long superVerifiedTime = compDepCache.getSuperLastVerifiedTime(pagePath, parentPagePath );
    		long lastSuperModifiedTime =  TemplateClassLoader.getLastModifiedTime(parentPagePath);
    		if ( lastSuperModifiedTime <= 0 || superVerifiedTime < lastSuperModifiedTime)
    			compDepCache.setDependencyInfo(pagePath, parentPagePath, 0);    				
    	}
    }
    
    /**
     * Reports a change whenever it cannot prove there is none: IMPLEMENTS that is not a
     * collection, an entry that is not a map or lacks PATH, no recorded dependency, or an
     * interface proxy with creation time 0. Otherwise, verified at 1000 against a proxy created at
     * 1200 is a change; no IMPLEMENTS key at all means no change.
     */
    public boolean implementedInterfacesChanged(NeoPageContext pageContext) throws Throwable
    {
    	Map metaData = (Map)page.getMetadata();        
    	String key = "IMPLEMENTS";
    	if(!metaData.containsKey(key))
    		return false;
        
    	Object tmpObj = metaData.get(key);
    	
    	if(!(tmpObj instanceof AttributeCollection)){
    		return true;
    	}

    	AttributeCollection resolvedInterfacesCollection = (AttributeCollection)tmpObj;

    	
    	TemplateProxyDependencyCache compDepCache =  TemplateProxyDependencyCache.getInstance();
    	InterfaceTemplateProxyCache proxyCache = InterfaceTemplateProxyCache.getInstance();

    	String pagePath = page.getPagePath();
    	Object[] resolvedInterfaces = resolvedInterfacesCollection.values().toArray();

    	for(int i = 0; i < resolvedInterfaces.length; i++)
    	{
    		Object resolvedInterfaceObj = resolvedInterfaces[i];
    		if(!(resolvedInterfaceObj instanceof Map))
    			return true;
    		    		
    		Map resolvedInterfaceInfo = (Map)resolvedInterfaceObj; 
    		if(!resolvedInterfaceInfo.containsKey("PATH"))
    			return true;

    		String interfacePath = (String)resolvedInterfaceInfo.get("PATH");

    		if ( !compDepCache.hasDepedencyInfo(pagePath, interfacePath) ) 
    			return true;
    		TemplateProxy interfaceProxy = proxyCache.getTemplateProxyFromPath(interfacePath,pageContext,null);
    		
    		long timeInterfaceProxyCreated = interfaceProxy.getProxyCreationTime();
    		if( timeInterfaceProxyCreated == 0)
    			return true;
    		
    		long lastVerifiedTime = compDepCache.getSuperLastVerifiedTime(pagePath, interfacePath);
    		
    		if ( lastVerifiedTime < timeInterfaceProxyCreated){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Only interfaces are checked. The first call seeds the visited set with this page's path, and
     * the set is passed down, so a parent that leads back to a visited path raises
     * RecursiveDefinitionException.
     */
    public boolean isParentInterfaceChanged (NeoPageContext pageContext, HashSet alreadyLookedupClasses) throws Throwable
    {
		if (!isInterface() )
			return false;
		
		// To avoid parent classes loaded again
		if (alreadyLookedupClasses == null)
		{
			alreadyLookedupClasses = new HashSet(); 
			alreadyLookedupClasses.add(page.getPagePath());
		}
    	
    	TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance();
    	InterfaceTemplateProxyCache proxyCache = InterfaceTemplateProxyCache.getInstance();
    	
   		Map metaData = (Map)page.getMetadata();
    	        
    	if(!metaData.containsKey("EXTENDS"))
    		return false;
    	
    	AttributeCollection parentInfoCollection = (AttributeCollection)metaData.get("EXTENDS");
    	
    	Enumeration superNames = parentInfoCollection.keys();
    	
    	while (superNames.hasMoreElements())
    	{
    		String superName = (String) superNames.nextElement();
    		// The base interface is never tracked as a dependency, so it is skipped.
    		if (superName.equals("WEB-INF.cftags.interface"))
    			continue;
    		
    		AttributeCollection superInfo = (AttributeCollection) parentInfoCollection.get(superName);
    		
    		String superFilePath = (String)superInfo.get("PATH");
    		long lastSuperVerifiedTime = compDepCache.getSuperLastVerifiedTime(page.getPagePath(), superFilePath);
    		
    		// A verified time of 0, or a parent proxy that is not cached, counts as a change,
    		// since nothing proves that the cached state is current.
    		if (lastSuperVerifiedTime == 0)
    			return true;
    		
    		if (!proxyCache.containsProxy(superFilePath))
    			return true;
    		
    		// To avoid recursive loading of parent classes
    		if (alreadyLookedupClasses.contains(superFilePath))
    				throw new TemplateProxyFactory.RecursiveDefinitionException(page.getPagePath());

    		TemplateProxy superProxy = proxyCache.getTemplateProxyFromPath(superFilePath,pageContext,alreadyLookedupClasses);  
    		
    		long timeSuperProxyCreated = superProxy.getProxyCreationTime();
    		
    		// A parent proxy created after this interface was last verified means the parent was
    		// recompiled since then.
    		if ( lastSuperVerifiedTime < timeSuperProxyCreated){
    			return true;
    		}
    		
    		if (superProxy.isParentInterfaceChanged(pageContext, alreadyLookedupClasses))
    			return true;
    	}    	
    	return false;
    }
    
    public Object getMetadata()
    {
    	// Compile-time metadata; getRuntimeMetadata is the version that refreshes changed parents.
    	return page.getMetadata();
    }
    
    public Object getRuntimeMetadata()
    {
    	if(isInterface()){
    		return getRuntimeInterfaceMetadata();
    	}
    	return getRuntimeComponentMetadata();
    }
    
    /**
     * Follows the "extends" chain and reports a change when any ancestor file is newer than the
     * child. Child 500, parent 400, grandparent 600 gives true at the grandparent.
     */
    private boolean isParentComponentChanged(Map superMetaMap, long childCreationTime){
    	if(superMetaMap == null)
    		return false;
    	String superPath = superMetaMap.get("PATH").toString();
    	if(childCreationTime < TemplateClassLoader.getLastModifiedTime(superPath)){
    		return true;
    	}
    	
    	Map extendsMap = (Map)superMetaMap.get("extends");
    	if( extendsMap == null ) {
    		return false;
    	}
    	return isParentComponentChanged(extendsMap, childCreationTime);
    }
    
    /**
     * The map holds parent interfaces by name; each is compared with the child's time and then
     * followed through its own "extends".
     */
    private boolean isParentInterfaceChanged(Map superMetaMap, long childCreationTime){
    	if(superMetaMap == null)
    		return false;
    	
    	Iterator it = superMetaMap.values().iterator();
    	while(it.hasNext()){
    		Map interfaceMetaMap = (Map)it.next();
        	String superPath = interfaceMetaMap.get("PATH").toString();
        	if(childCreationTime < TemplateClassLoader.getLastModifiedTime(superPath)){
        		return true;
        	}
        	
        	Map extendsMap = (Map)interfaceMetaMap.get("extends");
        	if( extendsMap == null ) {
        		continue;
        	}
        	if(isParentInterfaceChanged(extendsMap, childCreationTime))
        		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the page metadata as is unless an ancestor file is newer than this page's file; then
     * the "extends" entry is replaced with fresh metadata for the parent. The map is changed in
     * place, so later calls see the refreshed entry. A failed refresh is logged and the older
     * metadata is returned.
     */
    private Object getRuntimeComponentMetadata(){
    	if(isInterface()){
    		return null;
    	}
		Map metaData = (Map)page.getMetadata();
    	Map extendsMap = (Map)metaData.get("extends");

    	if( extendsMap == null )
    		return metaData;
    	
    	String name = extendsMap.get("NAME").toString();

    	// The base component's metadata is never refreshed.
    	if(name.equalsIgnoreCase("WEB-INF.cftags.component")){
		return metaData;
	}

    	if(!isParentComponentChanged(extendsMap, TemplateClassLoader.getLastModifiedTime(page.getPagePath()))){
    			return metaData;
    	}
    	else{
    		 try
    		 {
    			 metaData.put("extends", page.GetComponentMetaData(name));
    		 }
    		 catch (Throwable t)
    		 {
    			 CFLogs.APPLICATION_LOG.error(t);
    		 }
    		 return metaData;
    	}
    }
    
    /**
     * Each parent interface except the base one is refreshed when its file is newer than this
     * interface's file, or when any of its own ancestors is; refreshed entries replace the old
     * ones in the metadata map.
     */
    private Object getRuntimeInterfaceMetadata(){
    	if(!isInterface()){
    		return null;
    	}
		Map metaData = (Map)page.getMetadata();
    	Map extendsMap = (Map)metaData.get("extends");
    	long interfaceLastCompileTime = TemplateClassLoader.getLastModifiedTime(page.getPagePath());
    	if( extendsMap == null )
    		return metaData;
    	
    	Iterator it = extendsMap.keySet().iterator();
    	
	while(it.hasNext()){
    		String iName = it.next().toString();
    		if(iName.equalsIgnoreCase("WEB-INF.cftags.interface")){
    			continue;
    		}
    		Map parentMetaInfo = (Map)extendsMap.get(iName);
    		long parentCreationTime = TemplateClassLoader.getLastModifiedTime(parentMetaInfo.get("path").toString());
    		if(parentCreationTime <= interfaceLastCompileTime){
    			if(!isParentInterfaceChanged((Map)parentMetaInfo.get("extends"), interfaceLastCompileTime)){
    				continue;
    			}
			}
    		 String fullName = parentMetaInfo.get("name").toString();
    		 try
    		 {
    			 extendsMap.put(iName, page.GetComponentMetaData(fullName));
    		 }
    		 catch (Throwable t)
    		 {
    			 CFLogs.APPLICATION_LOG.error(t);
    		 }
    	}
    	return metaData;
    }
    
    public String toString()
	{
		// getName may trigger the rebuild, so printing a deserialized instance can load its page.
		return "[(Component=" + getName() + ")]";
	}
    
    /**
     * Reads in the same order writeExternal writes: variables map, this map, name. The page is not
     * bound here.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        tempVariableScopeTable = (HashMap)in.readObject();
        tempThisScopeTable = (HashMap)in.readObject();
    	cfcFullyQualifiedName = (String)in.readObject();
    }
    
    public void writeExternal(ObjectOutput out) throws IOException{        
    	// The order must match readExternal; only the filtered, serializable scope values are
    	// written.
    	HashMap varscopemap=  filterScope(this.varScope.getBacking());
    	out.writeObject(varscopemap);
    	HashMap  thisscopemap = filterScope(this.getBacking());
    	out.writeObject(thisscopemap);
    	out.writeObject(cfcFullyQualifiedName);
    }
    
    /**
     * Serialization writes a TemplateProxyWrapper in place of this object. An instance still
     * waiting for its rebuild passes on its captured tables unchanged, so it can be serialized
     * again without ever loading its page; a live instance sends filtered snapshots of both
     * scopes.
     */
    public Object writeReplace(){
    	TemplateProxyWrapper templateProxyWrapper = new TemplateProxyWrapper();
    	//if cfc is deserialized and not initialized , then write cfcFullyQualifiedName
        //tempThisScopeTable ,tempVariableScopeTable
    	if (cfcFullyQualifiedName!=null && page == null && !initialized)
    	{
    		templateProxyWrapper.setCfcFullyQualifiedName(cfcFullyQualifiedName);
            templateProxyWrapper.setTempThisScopeMap(tempThisScopeTable);
            templateProxyWrapper.setTempVarScopeMap(tempVariableScopeTable);	
            return templateProxyWrapper;
    	}
    	
    	HashMap varscopemap=  filterScope(this.varScope.getBacking());
    	HashMap  thisscopemap = filterScope(this.getBacking());
    	templateProxyWrapper.setCfcFullyQualifiedName(this.cfcFullyQualifiedName);
        templateProxyWrapper.setTempThisScopeMap(thisscopemap);
        templateProxyWrapper.setTempVarScopeMap(varscopemap);
    	return(templateProxyWrapper);
    	
    }
    
    /**
     * Copies raw values and drops null keys, THIS, null variables or values, methods (they come
     * back with the page) and values that are not Serializable. A scope holding THIS, count = 3
     * and a method doIt gives {count=3}; the values themselves are not copied.
     */
    private HashMap filterScope(Map scope){
    	HashMap retScope = new HashMap();
        Set scopeentryset = scope.entrySet();
        Iterator it = scopeentryset.iterator();
        while(it.hasNext()){
        	Map.Entry entry = (Map.Entry)it.next();
        	if(entry.getKey()!=null && !(entry.getKey().equals("THIS"))){
        		Variable val = (Variable)entry.getValue();
        			if(val!=null && val.value!=null){
        				Object varVal = val.value;
        				if(!(varVal instanceof UDFMethod)){
        					if(val.value instanceof Serializable){
        			retScope.put(entry.getKey(), val.value);
        				}
        			}
        		}
        	}
        }
        return(retScope);
    }
    
	/**
	 * Returns the shared static map itself, so entries added through it affect every instance.
	 */
	public WeakHashMap getCfcWrapperMap() {
		return cfcWrapperMap;
	}

	
    public void setCfcFullyQualifiedName(String cfcFullyQualifiedName) {
        this.cfcFullyQualifiedName = cfcFullyQualifiedName;
    }
    
	/**
	 * Requires equal sizes of both scopes, equal fully qualified names and matching entries in
	 * both scopes. A null name on the other instance causes a NullPointerException that is caught
	 * and returns false.
	 */
	public boolean equals(Object o)
	{
		if (o == this) { return true; }
		if (!(o instanceof TemplateProxy)) { return false; }
		TemplateProxy t = (TemplateProxy)o;
		if (t.size() != size()) return false;
		VariableScope v = t.varScope;
		if(v.size() != varScope.size()) return false;
		try
		{
			if(!t.cfcFullyQualifiedName.equals(cfcFullyQualifiedName))
			{
				return false;
			}
			Iterator i = entrySet().iterator();
			if(!checkEqualityOfKeyValue(i,t, false))
			{
				return false;
			}
		} catch (ClassCastException unused) 
		{
			return false;
		} catch (NullPointerException unused) 
		{
			return false;
		}
		
		try 
		{
			Iterator iv = varScope.entrySet().iterator();
			if(!(checkEqualityOfKeyValue(iv, v, true))) return false;
			return true;
		} catch (ClassCastException unused) 
		{
			return false;
		} catch (NullPointerException unused) 
		{
			return false;
		}
	}
	
	/**
	 * A null value matches only a key that is present with a null value on the other side. A value
	 * that is this proxy itself is accepted without comparison, which stops endless recursion
	 * through self-references. THIS is skipped for variables scopes.
	 */
	private boolean checkEqualityOfKeyValue(Iterator i, Scope t, boolean varScope)
	{
		while (i.hasNext()) {
	          Map.Entry e = (Map.Entry) i.next();
	          Object key = e.getKey();
	          if(varScope && "THIS".equalsIgnoreCase(key.toString()))
	        	  continue;
	          Object value = e.getValue();
	          if (value == null) {
	                if (!(t.get(key)==null && t.containsKey(key)))
	                      return false;
	          } else {
	                  if (!value.equals(t.get(key))&& value != this)
	                       return false;
	          }
	    }
		return true;
	}
	
	/**
	 * Sums the entry hashes of both scopes and skips the same self-referencing entries and THIS
	 * key that equals ignores.
	 */
	public int hashCode()
	{
	    int h = 0;
	
	    Iterator i = entrySet().iterator();
	    while (i.hasNext()) {
		Object elem = i.next();
		if (((Map.Entry)elem).getValue() == this)
		    continue;
		h += elem.hashCode();
	    }
	    i = varScope.entrySet().iterator();
	    while (i.hasNext()) {
		Object elem = i.next();
		if ("THIS".equalsIgnoreCase(String.valueOf(((Map.Entry)elem).getKey()))
		        || ((Map.Entry)elem).getValue() == this)
		    continue;
		h += elem.hashCode();
	    }
		return h;
	}
	    
	/**
	 * Registers the copy in refCache before copying any values, so a value that refers back to
	 * this proxy duplicates to the copy instead of recursing. A current FusionContext is needed to
	 * rebuild the page for the copy. Any failure is wrapped in UnableToDuplicateCFCException.
	 */
	public TemplateProxy duplicate(IdentityHashMap refCache)
	{
	    	try	
	    	{
    			TemplateProxy copy = new TemplateProxy();
	    		
	    		if( refCache == null )
	    			refCache = new IdentityHashMap();
	    		
	    		refCache.put(this, copy);
	    		
	    		copy.cfcFullyQualifiedName = cfcFullyQualifiedName;
	    		
	    		copy.page = (CfJspPage)page.getClass().newInstance();
	    		
	    		HashMap properties = new HashMap();
		    	properties.put("pageContext", FusionContext.getCurrent().pageContext);
		    	properties.put("cfcReference", copy);
	    		ProxyFactory.getProxy("COMPONENT", cfcFullyQualifiedName, properties);
	    		
	    		// The rebuild runs first and the duplicated values are then written over the fresh
	    		// scopes, so the copy keeps the original's state.
	    		duplicateScope(this.getBacking(), copy.getBacking(), refCache);
	    		
	    		duplicateScope(this.varScope.getBacking(), copy.varScope.getBacking(), refCache);
	    		
	    		return copy;
	    	}
	    	catch(Throwable th)
	    	{
	        	throw new ObjectDuplicator.UnableToDuplicateCFCException(th);
	    	}
	}
	
	/**
	 * Each entry gets a new Variable holding a deep copy of its value, and null stays null. THIS
	 * in the variables scope points to the original, which refCache maps to the copy, so the
	 * copy's THIS points to itself.
	 */
	private void duplicateScope(Map source, Map destination, IdentityHashMap refCache) throws IllegalAccessException
	{
		Iterator keys = source.entrySet().iterator();
		while(keys.hasNext())
		{
			Map.Entry nextEntry = (Map.Entry)keys.next();
			String nextKey = (String)nextEntry.getKey();
			Variable var = (Variable)nextEntry.getValue();
			Object val = ((var != null) ? var.getValue() : null);
			if( val != null )
				val = ObjectDuplicator.duplicate(val, refCache);
			var = new Variable(nextKey);
			var.setValue(val);
			destination.put(nextKey, var);
		}
	}
}

package coldfusion.filter;

import coldfusion.eventgateway.EventContext;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CgiScope;
import coldfusion.runtime.CookieScope;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoJspWriter;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.NoOperClientScope;
import coldfusion.runtime.RequestScope;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.VariableScope;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.thread.HttpServletRequestWrapper;
import coldfusion.thread.Task;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.tagext.Tag;

/*
 <p>This class contains the current thread's Fusion context. It is
 initialized during each CFM request.</p>
 */
public class FusionContext
		implements Cloneable {

	private static ThreadLocal current = new ThreadLocal();

	public final boolean getApplicationEventEnableStatus() {
		return this.EventEnabled;
	}

	public final void setApplicationEventEnableStatus(boolean enable) {
		this.EventEnabled = enable;
	}

	private boolean isRemoting = false;

	/**
	 * The previous value is returned so the caller can restore it afterwards.
	 */
	public boolean setIsRemoting(boolean isRemoting) {
		boolean oldVal = this.isRemoting;
		this.isRemoting = isRemoting;
		return oldVal;
	}

	public boolean isRemoting() {
		return isRemoting;
	}

	public static FusionContext setCurrent(FusionContext context) {
		// The previous context is returned so the caller can restore it. Each install also resets
		// startTime.
		FusionContext oldContext = (FusionContext)current.get();
		current.set(context);
		if (context != null) {
			context.startTime = System.currentTimeMillis();
		}
		return oldContext;
	}

	public static FusionContext getCurrent() {
		return (FusionContext)current.get();
	}

	// ******************************************************************
	// Symbol table scope handling
	// We maintain references to scopes rather than symbol tables
	// ******************************************************************

	private Stack SymTab_activeScopesStack/*<Scope>*/ = new Stack();
	private Scope[] SymTab_implicitScopeList;

	// Indices into SymTab_implicitScopeList
	public static final int SymTab_orderCGI = 0;
	private static final int SymTab_orderFILE = 1;
	private static final int SymTab_orderURL = 2;
	private static final int SymTab_orderFORM = 3;
	private static final int SymTab_orderCOOKIE = 4;
	private static final int SymTab_orderCLIENT = 5;
	private static final int SymTab_order_size = 6;

	public static void SymTab_setApplicationScope(Object o) {
		FusionContext context = FusionContext.getCurrent();
		// we currently replace the APPLICATION entry for each pushed symtable
		context.SymTab_setBuiltinScopeGlobally("APPLICATION", o);
	}

	public static void SymTab_setSessionScope(Object o) {
		FusionContext context = FusionContext.getCurrent();
		// we currently replace the SESSION entry for each pushed symtable
		context.SymTab_setBuiltinScopeGlobally("SESSION", o);
	}

	public static void SymTab_setClientScope(Object o) {
		FusionContext context = FusionContext.getCurrent();
		// we currently replace the CLIENT entry for each pushed symtable
		context.SymTab_setBuiltinScopeGlobally("CLIENT", o);
		// This replaces the NoOperClientScope placeholder from SymTab_initForRequest, so implicit
		// lookups see the real client scope. A non-Scope argument throws ClassCastException, and
		// with no current context it throws NullPointerException.
		context.SymTab_implicitScopeList[SymTab_orderCLIENT] = (Scope)o;
	}

	private void SymTab_setBuiltinScopeGlobally(String name, Object container) {
		int count = SymTab_activeScopesStack.size();
		// Only scopes on the stack at the time of the call get the entry. Scopes pushed later are
		// not updated by this call.
		for (int i = 0; i < count; i++) {
			Scope s = (Scope)SymTab_activeScopesStack.elementAt(i);
			s.putCanonicalKey(name, container);
		}
	}

	/**
	 * Push a scope that will be active in subsequent pageContext operations. 
	 * Callable from the generated code.
	 * 
	 * This is supplied a VariableScope.
	 */
	public final void SymTab_pushActiveScope(VariableScope variableScope) {
		// create a new symboltable and install the variables scope in it under
		// the key VARIABLES. We then push the symboltable on the active stack
		// and update hiddenScope.
		Scope newlyActiveSymTab = new LocalScope(hiddenScope);
		newlyActiveSymTab.putCanonicalKey("VARIABLES", variableScope);
		SymTab_pushActiveScope(newlyActiveSymTab);
		// The new scope is created over the previous hiddenScope, and hiddenScope then moves to
		// it.
		hiddenScope = newlyActiveSymTab;
		//MemoryMonitor
		if (rmd != null) {
			MemoryTrackerProxy requestScopeMTProxy = rmd.getRequestMTProxy();
			if (requestScopeMTProxy != null) {
				requestScopeMTProxy.onAddObject(variableScope);
			}
		}
	}

		/**
	 * Push a scope that will be active in subsequent pageContext operations. 
	 * Callable from the generated code.
	 */
	public final void SymTab_pushActiveScope(Scope newlyActiveSymTab) {
		SymTab_activeScopesStack.push(newlyActiveSymTab);
	}

	/**
	 * Pop the innermost active scope. Callable from the generated code. 
	 */
	public final void SymTab_popActiveScope() {
		SymTab_activeScopesStack.pop();
		// Need to set this to the next scope, or null if the stack is empty.
		Scope formerSymTab = null;
		if (!SymTab_activeScopesStack.empty()) {
			formerSymTab = (Scope)SymTab_activeScopesStack.peek();
		}
		// Popping the last pushed scope leaves hiddenScope null, not the builtin scope the first
		// push was created over. Popping an empty stack throws EmptyStackException.
		hiddenScope = formerSymTab;
	}

	/**
	 * Initialize the builtin scopes, the implicit scope list and the page
	 * context for the current request.
	 */
	public void SymTab_initForRequest(boolean formScopeUsed) throws Throwable {
		// the servlet context may change in the course of the request
		if (servlet != null) {
			// The context is refreshed from the servlet at the start of each request.
			config = servlet.getServletConfig();
			application = config.getServletContext();
		}
		// REQUEST scope
		RequestScope requestScope = new RequestScope(request);

		Scope builtinScopes = hiddenScope = new LocalScope();
		builtinScopes.putCanonicalKey("REQUEST", requestScope);

		CgiScope cgiScope = new CgiScope();
		builtinScopes.putCanonicalKey("CGI", cgiScope);
		// HTTP and CGI refer to the same object.
		builtinScopes.putCanonicalKey("HTTP", cgiScope);

		Scope cfthreadScope = new LocalScope();
		builtinScopes.putCanonicalKey("CFTHREAD", cfthreadScope);

		fileScope = new LocalScope();
		builtinScopes.putCanonicalKey("FILE", fileScope);
		// FILE and CFFILE refer to the same scope, which is also held in fileScope.
		builtinScopes.putCanonicalKey("CFFILE", fileScope);

		CookieScope cookieScope = new CookieScope();
		builtinScopes.putCanonicalKey("COOKIE", cookieScope);

		Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
		builtinScopes.putCanonicalKey("SERVER", serverScope);

		NoOperClientScope clientScope = new NoOperClientScope("CLIENT");
		builtinScopes.putCanonicalKey("CLIENT", clientScope);

		// FORM should be the last scope, possibly empty if no form fields
		Scope implicitFormScope = null;

		boolean processFormScope = true;
		if (formScopeUsed) {
			// reuse the current context's form scope if it was already created
			FusionContext ctx = FusionContext.getCurrent();
			if (ctx != null) {
				this.formScope = ctx.getFormScope();
				if (this.formScope != null) {
					implicitFormScope = this.formScope;
					builtinScopes.putCanonicalKey("FORM", this.formScope);
					processFormScope = false;
				}
			}
			if (processFormScope) {
				this.formScope = new FormScope();
				implicitFormScope = this.formScope;
				builtinScopes.putCanonicalKey("FORM", this.formScope);

				// get multipart form before standard form
				if ("post".equalsIgnoreCase(request.getMethod())) {
					this.formScope.fillMultipart(request);
				}
				this.formScope.fillForm(request, application);
			}
		} else {
			// The slot at SymTab_orderFORM is never null. The builtin scope simply has no FORM key
			// in this case.
			implicitFormScope = new LocalScope(); // placeholder if FORM not present
			this.formScope = null;
		}

		UrlScope urlScope = new UrlScope();
		urlScope.fillUrl(request);
		builtinScopes.put("URL", urlScope);

		// This only happens for requests with an Acrobat-Version header and a PDF or XML content
		// type. The whole body is read into memory and cached, so later getRequestContent calls
		// return the same bytes.
		if (request.getHeader("Acrobat-Version") != null && request.getContentType() != null
				&& (request.getContentType().equals("application/pdf") || request.getContentType().indexOf(
						"application/vnd.adobe.xdp+xml") != -1 || request.getContentType().indexOf("application/xm") != -1)) {
			Scope PDFScope = new LocalScope();
			byte contentbytes[] = getRequestContent();
			PDFScope.put("CONTENT", contentbytes);
			builtinScopes.putCanonicalKey("PDF", PDFScope);
		}

		// The array size must match the SymTab_order* indices, which run 0 to 5.
		SymTab_implicitScopeList = new Scope[SymTab_order_size];

		SymTab_implicitScopeList[SymTab_orderCGI] = cgiScope;
		SymTab_implicitScopeList[SymTab_orderFILE] = fileScope;
		SymTab_implicitScopeList[SymTab_orderURL] = urlScope;
		SymTab_implicitScopeList[SymTab_orderFORM] = implicitFormScope;
		SymTab_implicitScopeList[SymTab_orderCOOKIE] = cookieScope;
		SymTab_implicitScopeList[SymTab_orderCLIENT] = clientScope;

		// the VARIABLES scope is made active, referencing our empty variable table
		VariableScope variableScope = new VariableScope();
		// The VARIABLES scope must be pushed before the page context is built, since the page
		// context gets the same variableScope.
		SymTab_pushActiveScope(variableScope);
		NeoPageContext newPageContext = new NeoPageContext(application, servlet, variableScope, this);
		pageContext = newPageContext;
		// JSP initialize arguments: no error page, no session required, an 8192-byte buffer, and
		// autoflush on.
		newPageContext.initialize(servlet, request, response, null, false, // errorpage 
		8192, true);
		newPageContext.setImplicitCFScopes(SymTab_implicitScopeList);

		// The JSP exception attribute takes precedence over the servlet error attribute.
		Throwable ex = (Throwable)request.getAttribute("javax.servlet.jsp.jspException");
		if (ex == null) {
			ex = (Throwable)request.getAttribute("javax.servlet.error.exception");
		}
		if (ex != null) {
			pageContext.setAttribute("ERROR", ex);
			pageContext.setAttribute("CFERROR", ex);
		}

		RuntimeService rs = ServiceFactory.getRuntimeService();
		setSecureJSON(rs.isSecureJSON());
		setSecureJSONPrefix(rs.getSecureJSONPrefix());
	}

	/**
	 * Called to cleanup memory that is held by the active FusionContext after a 
	 * request is complete. Clears the form scope if formScopeUsed is true, 
	 * clears the URL and VARIABLES scopes, and releases the pageContext. 
	 * Deferred while spawned threads are still running.
	 */
	public void SymTab_finalizeAfterRequest(boolean formScopeUsed) {
		// request wrapper no longer needed
		if (requestWrapper != null) {
			requestWrapper.onRequestEnd();
			requestWrapper = null;
		}

		// This expects hiddenScope to be the scope pushed by SymTab_initForRequest, with any
		// nested pushes already popped, since VARIABLES and the pop below rely on it.
		Scope builtinScopes = hiddenScope;

		// clean up request scope
		RequestScope reqScope = (RequestScope)builtinScopes.get("REQUEST");
		if (reqScope != null) {
			reqScope.clearRequest();
		}
		// Cleanup is deferred while threads registered through putUserThreadTask are still
		// running. The REQUEST scope and request wrapper above are already released by then; the
		// rest runs later from threadEnd once the count reaches zero.
		synchronized(this) {
			if (spawnedThreadCount != 0) {
					finalizeRequested = true;
					return;
			}
		}

		builtinScopes.remove("CLIENT");
		builtinScopes.remove("APPLICATION");
		builtinScopes.remove("SESSION");

		if (formScopeUsed) {
			FormScope formScope = (FormScope)builtinScopes.get("FORM");
			if (formScope != null) {
				formScope.clear();
			}
		}

		UrlScope urlScope = (UrlScope)builtinScopes.get("URL");
		urlScope.clear();
		pageContext.release();
		// do final once check for cf style variables scope
		VariableScope varScope = (VariableScope)builtinScopes.get("VARIABLES");
		if (varScope != null) {
			varScope.clear();
		}
		CFOutput out = pageContext.getCFOutput();
		if (out != null) {
			out.clearAll();

			if (out instanceof NeoJspWriter) {
				((NeoJspWriter)out).deleteBuffer();
			}
		}
		// This pops the VARIABLES scope pushed in SymTab_initForRequest. release() then nulls the
		// stack, so this context cannot serve another request.
		SymTab_popActiveScope();

		release();
	}

	public ServletContext getServletContext() {
		if (application == null) {
			if (config != null) {
				application = config.getServletContext();
			} else if (servlet != null) {
				config = servlet.getServletConfig();
				application = config.getServletContext();
			}
		}

		return application;
	}

	public Servlet getServlet() {
		return servlet;
	}

	public void setServletObjects(Servlet servlet, ServletRequest request, ServletResponse response) {
		this.servlet = servlet;
		this.request = (HttpServletRequest)request;
		this.response = (HttpServletResponse)response;
	}

	// Sets the servlet objects along with request content that was already read
	// and buffered before this request is accessed by the servlet api.
	public void setServletObjects(Servlet servlet, ServletRequest request, byte[] requestContent,
			ServletResponse response) {
		setServletObjects(servlet, request, response);
		this.requestContent = requestContent;
	}

	private boolean useMappings;

	/**
	 * The previous value is returned so the caller can restore it afterwards.
	 */
	public boolean setUseMappings(boolean b) {
		boolean oldVal = useMappings;
		useMappings = b;
		return oldVal;
	}

	public boolean getUseMappings() {
		return useMappings;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setSecureTable(SecurityTable stab) {
		this.secureTab = stab;
	}

	public SecurityTable getSecureTable() {
		return secureTab;
	}

	public String getSecureUsername() {
		return secureUsername;
	}

	public String getSecurePassword() {
		return securePassword;
	}

	public void setSecureCredentials(String username, String password) {
		this.secureUsername = username;
		this.securePassword = password;
	}

	public FormScope getFormScope() {
		return formScope;
	}

	// ******************************************************************
	// Symbol table data.
	// ******************************************************************
	public ServletContext application; // Servlet App Context
	public ServletConfig config;
	private List scriptProtect = null;

	public Scope hiddenScope; // a scope holding the builtin scopes and the active variables scope
	public FormScope formScope; // raw form fields
	public LocalScope fileScope;
	public SecurityTable secureTab;

	private String secureUsername;
	private String securePassword;

	public HttpServletRequest request; // Raw HttpServletRequest
	private String applicationName = ""; // app name specified with CFAPPLICATION
	private String applicationToken = null; // defaults to
	// applicationName
	public HttpServletResponse response; // HttpServletResponse
	public Servlet servlet;
	private HttpSession session;
	// Current pageContext
	public NeoPageContext pageContext;
	// Component instance for current request
	public Object instance;
	public CFPage parent; // current component CFPage
	public Tag parentTag;

	// User provided arguments collection for current request
	public ArgumentCollection args; // argumentCollection
	public Object returnValue;

	private byte[] requestContent;
	// Exception handlers for the application
	public Vector/*<ExceptionHandler>*/exceptionHandlers;
	public ExceptionHandler requestExceptionHandler;
	public ExceptionHandler validationExceptionHandler;
	public EventContext eventContext = null;

	//MemoryMonitor
	private RequestMonitorData rmd = null;

	private String pagePath;

	private String cfcPath;
	
	private boolean missingTemplate = false;

	public static class ExceptionHandler {
		String template;
		Class type;
		String mailto;
	}

	public void setRequestErrorHandler(String template, String mailto) {
		if (requestExceptionHandler == null)
			requestExceptionHandler = new ExceptionHandler();

		requestExceptionHandler.template = template;
		requestExceptionHandler.mailto = mailto;

	}

	public void setValidationErrorHandler(String template) {
		if (validationExceptionHandler == null)
			validationExceptionHandler = new ExceptionHandler();
		validationExceptionHandler.template = template;
	}

	public void addExceptionHandler(String template, Class type, String mailto) {
		if (exceptionHandlers == null)
			exceptionHandlers = new Vector();

		ExceptionHandler h = new ExceptionHandler();
		h.template = template;
		h.mailto = mailto;
		h.type = type;

		int count = exceptionHandlers.size();
		for (int i = 0; i < count; i++) {
			ExceptionHandler h2 = (ExceptionHandler)exceptionHandlers.elementAt(i);
			// The same type replaces the existing handler in place. A subtype is inserted before
			// its first registered supertype, so the more specific handler comes first. Example:
			// with [Exception], adding IOException gives [IOException, Exception]. With
			// [IOException], adding Exception appends it, giving [IOException, Exception].
			if (h2.type.equals(type)) {
				exceptionHandlers.setElementAt(h, i);
				return;
			}
			if (h2.type.isAssignableFrom(type)) {
				// more derived, put ahead of
				exceptionHandlers.insertElementAt(h, i);
				return;
			}
		}
		exceptionHandlers.addElement(h);

	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		// A null page path is rejected, because createContextData copies it into a new context.
		if (pagePath == null) {
			throw new IllegalStateException("cant set pagepath to null");
		}
		this.pagePath = pagePath;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	// Reads and caches the raw request content
	public byte[] getRequestContent() throws IOException {
		if (requestContent == null) {
			// The body is read once. If the stream is unavailable, an empty array is cached and
			// returned from then on.
			try {
				// read raw request content
				InputStream sis = request.getInputStream();
				requestContent = IOUtils.toByteArray(sis);
			} catch (IllegalStateException e) {
				// input stream not available; use empty content
				requestContent = new byte[0];
			}
		}
		return requestContent;
	}

	public boolean isBufferedRequestContent() {
		// This is true once the content came in through setServletObjects or was read by
		// getRequestContent.
		return requestContent != null;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * @param template path to resolve
	 * @return the real path of the template
	 */
	public String getRealPath(String template) {
		String rpath;

		if (useMappings) {
			RuntimeService runtimeService = null;
			// A failure to get the runtime service is ignored, and the plain servlet context
			// mapping is used instead.
			try {
				runtimeService = ServiceFactory.getRuntimeService();
			} catch (Exception e) {
			}

			if (runtimeService != null) {
				rpath = runtimeService.getRealPath(getServletContext(), template);
			} else {
				rpath = getServletContext().getRealPath(template);
			}
		} else {
			rpath = getServletContext().getRealPath(template);
		}
		if (rpath == null) {

			String rootDir = getServletContext().getRealPath("/");
			// a servlet mapping can result is a null value on getRealPath
			if (!template.startsWith("/")) {
				rpath = "/" + template;
			} else
				rpath = template;
			rpath = rootDir + rpath;
			rpath = Utils.getCanonicalPath(rpath);
		}

		return rpath;
	}

	public String getApplicationName() {
		return applicationName;

	}

	/**
	 * Returns the application token, or the application name if no token is set.
	 */
	public String getApplicationToken() {
		// The application name is used until a token is set.
		return (applicationToken != null) ? applicationToken : applicationName;
	}

	public void setApplicationToken(String token) {
		applicationToken = token;
	}

	private String secureJSONPrefix;
	private boolean isSecureJSON;

	public boolean isSecureJSON() {
		return isSecureJSON;
	}

	public void setSecureJSON(boolean isSecureJSON) {
		this.isSecureJSON = isSecureJSON;
	}

	public String getSecureJSONPrefix() {
		return secureJSONPrefix;
	}

	public void setSecureJSONPrefix(String secureJSONPrefix) {
		this.secureJSONPrefix = secureJSONPrefix;
	}

	private HtmlAssembler htmlAssembler;

	public HtmlAssembler getHtmlAssembler() {
		return this.htmlAssembler;
	}

	public void setHtmlAssembler(HtmlAssembler assembler) {
		this.htmlAssembler = assembler;
	}

	private long startTime = -1;

	/**
	 * get start time.
	 * @return Date returns start time.
	 */
	public Date getStartTime() {
		// A value of -1 means this context was never installed through setCurrent.
		if (startTime != -1)
			return new Date(startTime);
		else
			return null;
	}

	public HttpSession getSession() {
		if (session == null) {
			// getSession(false) never creates a session. A null result is not kept, so the lookup
			// is retried on the next call.
			session = getRequest().getSession(false);
		}
		return session;
	}

	public void setEventContext(EventContext context) {
		this.eventContext = context;
	}

	public EventContext getEventContext() {
		return eventContext;
	}

	public FusionContextData createContextData(HttpServletRequest hReq, HttpServletResponse hResp, OutputStream out)
			throws Throwable {
		// This uses the thread's current context, not this. The new context only gets that
		// context's page path, request and response, and it is not installed here.
		FusionContext ftx = FusionContext.getCurrent();
		HttpServletRequest oldRequest = ftx.getRequest();
		HttpServletResponse oldResponse = ftx.getResponse();
		Servlet cfmServlet = ftx.servlet;

		FusionContext newFtx = new FusionContext();
		newFtx.setPagePath(ftx.getPagePath());

		return new FusionContextData(newFtx, ftx, cfmServlet, oldRequest, oldResponse);
	}
	
	/*
	 threadName is an id given to every cfthread.
	 name is given by the user in case of named threads otherwise, internal id.s are given
	 */
	private Map userThreadMap = null; // for Thread to name

	public String getUserThreadName(Thread t) {
		return userThreadMap == null ? null : (String)userThreadMap.get(t);
	}

	public synchronized void putUserThreadName(Thread t, String name) {
		userThreadMap.put(t, name);
	}

	public void removeUserThread(Thread t) {
		userThreadMap.remove(t);
	}

	public String getCurrentUserThreadName() {
		if (userThreadMap != null) {
			Thread t = Thread.currentThread();
			return (String)userThreadMap.get(t);
		}
		return null;
	}

	public Map getUserThreadMap() {
		return userThreadMap;
	}

	private Map userThreadTaskMap = null; // for name to Task map

	public Task getUserThreadTask(String name) {
		return userThreadTaskMap == null ? null : (Task)userThreadTaskMap.get(name);
	}

	public String[] getAllCFthreadNames() {
		// This returns an empty array when no thread was ever registered.
		return userThreadTaskMap == null ? new String[0] : (String[])userThreadTaskMap.keySet().toArray(
				new String[userThreadTaskMap.size()]);
	}

	public void putUserThreadTask(String name, Task task) {
		// Both maps are created together on the first task, so userThreadMap stays null until at
		// least one cfthread is registered.
		if (userThreadTaskMap == null) {
			userThreadTaskMap = new HashMap();
			userThreadMap = new Hashtable();
		}
		this.userThreadTaskMap.put(name, task);
		synchronized(this) {
			// Each registration adds one to the count that threadEnd subtracts from, so
			// registering the same name twice needs two threadEnd calls.
			spawnedThreadCount++;
		}
	}

	public void removeUserThreadTask(String name) {
		if (userThreadTaskMap != null) {
			userThreadTaskMap.remove(name);
		}
	}

	private int spawnedThreadCount = 0;
	private boolean finalizeRequested = false;
	private int moduleTagCounter = 0;

	public void threadEnd() {
		boolean doFinalize = false;
		
		synchronized(this) {
			--spawnedThreadCount;
			// Only the thread that brings the count to zero after a deferred finalize runs it. It
			// runs outside the lock and always passes formScopeUsed as true.
			if (finalizeRequested && 0 == spawnedThreadCount) {
				doFinalize= true;
			}
		}
		
		if (doFinalize) {
			this.SymTab_finalizeAfterRequest(true);
		}
	}

	public void moduleTagStarted() {
		moduleTagCounter++;
	}

	public void moduleTagEnded() {
		moduleTagCounter--;
	}

	public boolean isUnderModuleTag() {
		// This counts the nesting depth of started module tags. Any depth above zero means a
		// module tag is active.
		return moduleTagCounter != 0;
	}

	public class FusionContextData {
		private FusionContext oldContext, context;
		private Servlet servlet;
		private HttpServletRequest request;
		private HttpServletResponse response;

		public FusionContextData(FusionContext context, FusionContext oldContext, Servlet servlet,
				HttpServletRequest request, HttpServletResponse response) {
			this.context = context;
			// The new context shares the old context's request and response. resetContext puts
			// these captured objects back onto the old context.
			this.context.request = request;
			this.context.response = response;
			this.oldContext = oldContext;
			this.servlet = servlet;
			this.request = request;
			this.response = response;
		}

		public FusionContext getOldContext() {
			return oldContext;
		}

		public FusionContext getContext() {
			return context;
		}

		public void resetContext() {
			if (oldContext != null) {
				oldContext.setServletObjects(this.servlet, this.request, this.response);
			}
		}
	}

	public String getCfcPath() {
		return cfcPath;
	}

	public void setCfcPath(String cfcPath) {
		this.cfcPath = cfcPath;
	}

	private HttpServletRequestWrapper requestWrapper;

	public Object clone()
			throws CloneNotSupportedException {
		// This is a shallow copy. The stack is copied so pushes and pops in the clone leave this
		// context's stack alone, but the scopes on it are shared.
		FusionContext cloned = (FusionContext)super.clone();

		cloned.instance = null;
		cloned.parent = null;
		cloned.args = null;
		cloned.returnValue = null;

		// clone our stack
		cloned.SymTab_activeScopesStack = (Stack)SymTab_activeScopesStack.clone();
		cloned.moduleTagCounter = 0;

		// The wrapper is created once on this context and given to every clone as its request.
		// SymTab_finalizeAfterRequest calls onRequestEnd on it.
		if (requestWrapper == null){
			requestWrapper = new HttpServletRequestWrapper(this.request);
		}

		cloned.request = requestWrapper;

		return cloned;
	}

	public Map getApplicationCustomMappings() {
		Map custom_mappings = null;
		RuntimeService runtime = ServiceFactory.getRuntimeService();
		if (runtime.isPerAppSettingsEnabled()) {
			if (hiddenScope != null && runtime.isApplicationEnabled()) {
				// This returns null unless per-app settings and application scope are enabled and
				// an application scope with settings is present.
				ApplicationScope appScope = (ApplicationScope)hiddenScope.get("Application");
				if (appScope != null) {
					Map appSettings = appScope.getApplicationSettings();
					if (appSettings != null) {
						custom_mappings = (Map)appSettings.get("mappings");
					}
				}
			}
		}
		return custom_mappings;
	}
	
	/**
	 * After this nearly every reference is null. The context must not be used again.
	 */
	private void release() {
		SymTab_activeScopesStack = null;
		SymTab_implicitScopeList= null;
		pageContext = null;
		application = null;
		config =null;
		hiddenScope=null;
		formScope=null;
		fileScope=null;
		secureTab=null;
		request = null;
		response =null;
		servlet=null;
		instance=null;
		parent=null;
		parentTag=null;
		exceptionHandlers = null;
		requestExceptionHandler=null;
		validationExceptionHandler=null;
		eventContext=null;
		secureUsername=null;
		securePassword=null;
		session=null;
		requestContent =null;
		rmd=null;
		userThreadMap=null;
		userThreadTaskMap=null;
		applicationName=null;
		applicationToken = null;
	}

	public FusionContext() {
		// The monitor data is captured only at construction. SymTab_pushActiveScope reports each
		// VARIABLES scope to it.
		if (RequestMonitorData.isMemoryMonitoringEnabled()) {
			rmd = RequestMonitorData.getCurrent();
		}
	}

	boolean isMissingTemplate() {
		return missingTemplate;
	}

	void setMissingTemplate(boolean missingTemplate) {
		this.missingTemplate = missingTemplate;
	}

	public List getScriptProtect() {
		return scriptProtect;
	}

	public void setScriptProtect(List scriptProtect) {
		this.scriptProtect = scriptProtect;
	}
	
	public int formCounter = 1;
	public boolean includeJavascriptLib = true;

	/**
	 * Cache settings of the request: applicationName names the application whose caches are used
	 * when the request itself has no application name.
	 */
	public static class CacheSettings {
		public String applicationName;
	}

	public CacheSettings cacheConfig = new CacheSettings();

	/**
	 * The APPLICATION scope of the current thread's request, or null when there is no request or
	 * it is connected to no application.
	 */
	public static ApplicationScope getApplicationScope() {
		FusionContext ctx = getCurrent();
		if (ctx == null || ctx.hiddenScope == null) {
			return null;
		}
		Object app = ctx.hiddenScope.get("APPLICATION");
		return (app instanceof ApplicationScope) ? (ApplicationScope) app : null;
	}
	
	private boolean EventEnabled = false;
}

/*
 * Serves as the JSP page context for CF pages and as the symbol table that reads and writes CF
 * variables. The constructor or initializeWith binds a variables scope and the builtin scopes
 * taken from the FusionContext. Nested pages take their response, writer, active function local
 * scope, random generator and FusionContext from an initializer, and route output, forward and
 * include calls through the top page context. Reads go through searchScopes or
 * SymTab_findReadScope, which probe the function local, thread, query, builtin, variables, super
 * and implicit scopes in a set order. Writes land in the active function local scope, the thread
 * local scope or the variables scope. Body contents, function local scopes, query scopes, super
 * scopes and whitespace settings are kept on stacks whose pops must follow matching pushes.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.compiler.Token;
import coldfusion.compiler.UndottedCFMLLexer;
import coldfusion.filter.FusionContext;
import coldfusion.jsp.HttpServletResponseWrapper;
import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.license.JspLicenseServlet;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.thread.ThreadScope;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

/**
 * PageContext implementation for CF pages.
 * <p>
 * Besides the JSP page context duties (output buffers, attributes, forward
 * and include), this class holds the variable symbol table of a page: it
 * resolves and sets CF variables across the function local, thread, query,
 * builtin, variables, super and implicit scopes.
 */
public final class NeoPageContext extends javax.servlet.jsp.PageContext implements
		Cloneable {

	/**
	 * Current writer; pushBody and popBody swap it between the page writer and nested body
	 * contents, and getOut hands out its underlying JspWriter.
	 */
	protected CFOutput out;
	protected NeoBodyContent bodyContent; // Reference to a bodyContent at the
											// top of stack.
	private boolean bFlushOutput = true;
	protected Object page;
	private HttpServletResponse response;
	protected String errorPage;
	protected TagSet tagSet;
	/**
	 * Line number set by setCurrentLineNo and read back by getCurrentLineNo.
	 */
	private int currentLineNo;

	/**
	 * Null means this context is the top page; otherwise output, forward, response and body stack
	 * calls are delegated to it.
	 */
	private PageContext topPageContext = null;
	private FusionContext fusContext = null;

	/**
	 * Thread attribute scope, bound as ATTRIBUTES in the thread local scope and searched after the
	 * function local scope inside a CF thread.
	 */
	private Scope threadAttributeScope;
	private String debugSessionId = null;
	public static final String THREADSCOPE_NAME = "CFTHREAD";

	// CMP/Symbol Table section.

	private Scope[] SymTab_implicitCFScopes;
	private Scope SymTab_builtinCFScopes; // "Special scopes"
	/**
	 * Stack of QueryVector; only the top entry is searched by searchScopes and
	 * SymTab_findReadScope.
	 */
	private Stack SymTab_default_query_stack; // 'default' query stack
	/**
	 * The top entry is the active function local scope; created lazily by the first push.
	 */
	private Stack SymTab_functionLocalScopes; // Function local scopes
	/**
	 * Scope written to for simple names inside a CF thread, except under a module tag;
	 * setupThreadLocalScope also pushes it as a function local scope.
	 */
	private LocalScope threadLocalScope;

	/**
	 * Created lazily; only the top entry is searched, after the variables scope.
	 */
	private Stack SymTab_superScopes; // Super scopes
	private VariableScope SymTab_varScope; // Variables accessable without a
											// name or prefix ie "count" or
											// "mystruct.arrayofstruct[1].z" etc.

	static public class InvalidVariableNameException extends
			ExpressionException {
		private String varName;

		public InvalidVariableNameException(String varName) {
			this.varName = varName;
		}

		public String getVarName() {
			return this.varName;
		}
	}

	/**
	 * Thrown by setArrayAttribute when a bracket is missing: expected is "[" or "]", encountered
	 * is the token image found instead.
	 */
	static public class InvalidArraySymbolException extends ExpressionException {
		public String expected;
		public String encountered;

		public InvalidArraySymbolException(String expected, String encountered) {
			this.encountered = encountered;
			this.expected = expected;
		}
	}

	/**
	 * Thrown when the root variable of an indexed name does not resolve to a List.
	 */
	static public class InvalidArrayTypeException extends ExpressionException {
		public String encountered;

		public InvalidArrayTypeException(String encountered) {
			this.encountered = encountered;
		}
	}

	/**
	 * Thrown when the token inside the brackets is not an unsigned integer.
	 */
	static public class InvalidArrayIndexException extends ExpressionException {
		public String encountered;

		public InvalidArrayIndexException(String encountered) {
			this.encountered = encountered;
		}
	}

	/**
	 * Thrown when an indexed name does not start with a variable token.
	 */
	static public class InvalidArrayVariableException extends
			ExpressionException {
		public String encountered;

		public InvalidArrayVariableException(String encountered) {
			this.encountered = encountered;
		}
	}

	/**
	 * Thrown when a missing element of an Array must be created as a nested Array but the Array
	 * has fewer than two dimensions.
	 */
	static public class InvalidArrayDimensionException extends
			ExpressionException {
		public int dims;

		public InvalidArrayDimensionException(int dims) {
			this.dims = dims;
		}
	}

	/**
	 * The application is stored on the given FusionContext, which later code reads back through
	 * fusContext.
	 */
	public NeoPageContext(ServletContext application, Object page, VariableScope varScope,
			FusionContext fc) {
		fusContext = fc;
		fusContext.application = application;
		this.page = page;
		// rmd must be captured before SymTab_initializeForPage, because setVariableScope registers
		// the variables scope with the request memory tracker only when rmd is non-null.
		if (RequestMonitorData.isMemoryMonitoringEnabled()) {
			rmd = RequestMonitorData.getCurrent();
		}
		SymTab_initializeForPage(varScope);
	}

	public String getDebugSessionId() {
		return debugSessionId;
	}

	public void setDebugSessionId(String id) {
		debugSessionId = id;
	}

	public FusionContext getFusionContext() {
		return fusContext;
	}

	public void setFusionContext(FusionContext fctxt) {
		fusContext = fctxt;
	}

	/**
	 * Called by the JSP runtime; the writer is set up on the raw response first, and then the
	 * response is wrapped so that the response and out refer to the same writer.
	 */
	public void initialize(Servlet servlet, ServletRequest req,
			ServletResponse res, String errorPageURL, boolean needsSession,
			int buffer, boolean autoFlush) throws IOException {
		response = (HttpServletResponse) res;
		if (servlet != null) {
			fusContext.config = servlet.getServletConfig();
			// The servlet's context is used only when the constructor left no application on the
			// FusionContext.
			if (fusContext.config != null && fusContext.application == null)
				fusContext.application = fusContext.config.getServletContext();
		}

		// release sets tagSet to null, so a reused context gets a new TagSet here.
		if (tagSet == null)
			tagSet = new TagSet();

		this.errorPage = errorPageURL;
		initWriter(buffer, autoFlush);
		// Must follow initWriter, since out is null until initWriter creates it on a first
		// initialization.
		response = new JspWriterIncludeResponse(response, out.getWriter());
		bFlushOutput = true;
	}

	/**
	 * Rebinds this context to another page and variables scope, taking output and the rest from
	 * the initializer as a nested page.
	 */
	public void initializeWith(Object page, PageContext initializer, VariableScope varScope) {
		this.page = page;
		this.errorPage = null;
		initializeWith(initializer);
		SymTab_initializeForPage(varScope);
	}

	/**
	 * Same as initializeWith, but this context becomes its own top page and takes the current
	 * thread's FusionContext.
	 */
	public void initializeForMultiThread(Object page, PageContext initializer, VariableScope varScope) {
		this.page = page;
		this.errorPage = null;
		initializeWith(initializer, true);
		SymTab_initializeForPage(varScope);
	}

	public void initializeWith(PageContext initializer) {
		this.initializeWith(initializer, false);
	}

	/**
	 * A context passed itself returns at once, which leaves its state unchanged.
	 */
	public void initializeWith(PageContext initializer, boolean makeThisTopPage) {
		if (initializer == this) {
			return;
		}

		if (tagSet == null) {
			tagSet = new TagSet();
		}

		// The response and writer are shared with the initializer, so output from this page lands
		// in the initializer's current buffer.
		response = (HttpServletResponse) initializer.getResponse();
		out = (CFOutput) initializer.getOut();
		// When the shared writer is a body content, it is tracked as bodyContent so popBody can
		// unwind it.
		if (out instanceof NeoBodyContent) {
			bodyContent = (NeoBodyContent) out;
		}

		// With makeThisTopPage, topPageContext is null, so pushBody, getOut, forward and the rest
		// act on this context rather than on a caller.
		if (makeThisTopPage) {
			topPageContext = null;
			fusContext = FusionContext.getCurrent();
		} else if (initializer instanceof NeoPageContext) {
			topPageContext = ((NeoPageContext) initializer).getTopPageContext();
			// The caller's active function local scope is pushed here too, so function locals stay
			// visible to the nested page; random generator and FusionContext are shared.
			LocalScope functionScope = ((NeoPageContext) initializer).getActiveFunctionLocalScope();
			if (functionScope != null) {
				pushNewFunctionLocalScope(functionScope);
			}
			randGen = ((NeoPageContext) initializer).getRandomNumberGenerator();
			fusContext = ((NeoPageContext) initializer).getFusionContext();
		} else {
			// A plain JSP initializer becomes the top page itself.
			topPageContext = initializer;
		}
	}

	public CFOutput getCFOutput() {
		return out;
	};

	/**
	 * With onlyBody, only the current buffer is returned; otherwise a NeoJspWriter gives its full
	 * output, and any exception from it falls back to the current buffer.
	 */
	public String getOutput(boolean onlyBody) {
		if (onlyBody)
			return getCFOutput().getBuffer().toString();
		if (out instanceof NeoJspWriter) {
			try {
				return ((NeoJspWriter) out).getOutput();
			} catch (Exception ignored) {
			}
		}
		return getCFOutput().getBuffer().toString();
	}

	/**
	 * Returns this when no top page is set, so callers always get a non-null context.
	 */
	PageContext getTopPageContext() {
		return (topPageContext == null ? this : topPageContext);
	}

	//
	// For special scoping of query tables and cursors.
	//
	public void propagateDefaultQueryScope(NeoPageContext callerContext) {
		// Shares the caller's Stack object itself, so query scopes pushed or popped by either
		// context are seen by both.
		SymTab_default_query_stack = callerContext.SymTab_default_query_stack;
	}

	public void setAttribute(String name, Object value) {
		// Throws InvalidVariableNameException before anything is written.
		SymTab_validateName(name);
		setValidatedAttribute(name, value);
	}

	/**
	 * Token kinds compared against Token.kind values from UndottedCFMLLexer in setArrayAttribute.
	 */
	static private final int EOF = 0;
	static private final int OPENBRACKET = 100;
	static private final int CLOSEBRACKET = 101;
	static private final int UINT = 120;
	static private final int VARIABLE = 122;

	/**
	 * Sets one element of a nested List from a name such as "a[2][3]", with one-based indices
	 * turned into zero-based ones. For "a[2][3]": "a" must resolve to a List; the first bracket
	 * sets index 1; the second bracket first descends to element 1, then sets index 2; finally
	 * element 2 of that inner list is set. Names without "[" go through setAttribute.
	 */
	public void setArrayAttribute(String name, Object value) {
		if (name.indexOf('[') == -1) {
			setAttribute(name, value);
			return;
		}
		UndottedCFMLLexer lex = new UndottedCFMLLexer(name);
		Token currentToken = lex.getNextToken();
		if (currentToken.kind != VARIABLE) {
			throw new InvalidArrayVariableException(currentToken.image);
		}
		int index = -1;
		String varName = currentToken.image;
		// The root is looked up through all scopes, so the List is changed in place wherever it
		// was found.
		Object obj = findAttribute(varName);
		if (!(obj instanceof List)) {
			throw new InvalidArrayTypeException(varName);
		}
		List stem = (List) obj;
		for (currentToken = lex.getNextToken(); currentToken.kind != EOF; currentToken = lex
				.getNextToken()) {
			if (currentToken.kind != OPENBRACKET) {
				throw new InvalidArraySymbolException("[", currentToken.image);
			}
			// Descending is delayed by one bracket, so the last index is left for the set after
			// the loop.
			if (index != -1) {
				try {
					stem = (List) stem.get(index);
				} catch (ArrayIndexOutOfBoundsException e) {
					// A Vector is grown to index + 1 so the new child can be stored at index.
					if (stem instanceof Vector) {
						((Vector) stem).setSize(index + 1);
					}
					// A child of a multidimensional Array is an Array with one dimension fewer;
					// for two dimensions the child has one.
					if (stem instanceof Array) {
						int dims = ((Array) stem).getDimension();
						if (dims < 2) {
							throw new InvalidArrayDimensionException(dims);
						}
						Array a = new Array(dims - 1);
						stem.set(index, a);
						stem = a;
					} else {
						Vector v = new Vector();
						stem.set(index, v);
						stem = v;
					}
				}
			}
			currentToken = lex.getNextToken();
			if (currentToken.kind != UINT) {
				throw new InvalidArrayIndexException(currentToken.image);
			}
			// Source indices start at 1; for "[1]" index becomes 0.
			index = Integer.parseInt(currentToken.image) - 1;
			currentToken = lex.getNextToken();
			if (currentToken.kind != CLOSEBRACKET) {
				throw new InvalidArraySymbolException("]", currentToken.image);
			}
		}
		// Only a Vector is grown for the final element; other List types must already be large
		// enough.
		if (stem.size() < index + 1) {
			if (stem instanceof Vector) {
				Vector vStem = (Vector) stem;
				vStem.setSize(index + 1);
			}
		}
		stem.set(index, value);
	}

	/**
	 * PageContext.setAttribute declares no checked exceptions, so IllegalAccessException is
	 * reported as IllegalStructAccessException, as CfJspPage._set does.
	 */
	private void setValidatedAttribute(String name, Object value) {
		try {
			SymTab_setValidatedDottedName(name, value);
		} catch (IllegalAccessException ex) {
			throw new IllegalStructAccessException(name);
		}
	}

	/**
	 * Names are validated for every scope. Session writes may create a session through
	 * getSessionScope; an unknown scope value is ignored.
	 */
	public void setAttribute(String name, Object o, int scope) {
		SymTab_validateName(name);
		switch (scope) {
		case PageContext.REQUEST_SCOPE:
			fusContext.getRequest().setAttribute(name, o);
			break;
		case PageContext.PAGE_SCOPE:
			setValidatedAttribute(name, o);
			break;
		case PageContext.SESSION_SCOPE:
			getSessionScope().setAttribute(name, o);
			break;
		case PageContext.APPLICATION_SCOPE:
			fusContext.getServletContext().setAttribute(name, o);
			break;
		default:
			break;
		}
	}

	/**
	 * An empty name yields null. A simple name is searched in upper case through searchScopes; a
	 * dotted name is resolved through SymTab_resolveDottedName.
	 */
	public Object findAttribute(String name) {
		if (name.length() == 0) {
			return null;
		}
		if (name.indexOf(".") == -1) {
			ScopeSearchResult sr = new ScopeSearchResult(name.toUpperCase());
			if (searchScopes(sr)) {
				return sr.get();

			}
			return null;
		} else
			return SymTab_resolveDottedName(name);
	}

	/**
	 * Probes scopes in this order and stops at the first hit: the current thread scope container;
	 * the active function local scope, then the thread attribute scope inside a CF thread; the
	 * thread local scope unless under a module tag; the top query; the CFTHREAD builtin entry; the
	 * builtin scopes; the variables scope; the super scope; and the implicit scopes.
	 */
	public boolean searchScopes(ScopeSearchResult sr) {
		Scope t = ThreadScope.getCurrentScopeContainer();
		if (t != null)
			t.search(sr);
		if (sr.found())
			return true;

		Scope functionScope = getActiveFunctionLocalScope();
		if (functionScope != null) {
			functionScope.search(sr);
			// The thread attribute scope is searched only when a function local scope is active
			// and the name was not found in it.
			if (!sr.found() && isUnderCFThread()
					&& threadAttributeScope != null) {
				threadAttributeScope.search(sr);
			}
		}
		if (sr.found())
			return true;

		if (!fusContext.isUnderModuleTag()) {
			if (threadLocalScope != null)
				threadLocalScope.search(sr);
			if (sr.found())
				return true;
		}
		// SmartScopes
		if (SymTab_default_query_stack != null
				&& !SymTab_default_query_stack.empty()) {
			// Only the innermost query on the stack is searched; outer queries are not.
			sr.search((Map) SymTab_default_query_stack.peek(), false);
		}
		if (sr.found())
			return true;

		// other CF builtin scopes
		Scope scr = (Scope) SymTab_builtinCFScopes.get(THREADSCOPE_NAME);
		if (scr != null) {
			scr.search(sr);
			if (sr.found())
				return true;
		}

		SymTab_builtinCFScopes.search(sr);
		if (sr.found())
			return true;

		// Regular scopes.
		SymTab_varScope.search(sr);
		if (sr.found()) {
			// Only a hit in the variables scope marks the result as PAGE_SCOPE.
			sr.setScope(PAGE_SCOPE);
			return true;
		}
		Scope ss = getSuperScope();
		if (ss != null)
			ss.search(sr);

		if (sr.found())
			return true;
		// Implicit scopes last.
		for (int i = 0; !sr.found() && i < SymTab_implicitCFScopes.length; i++) {
			Scope st = SymTab_implicitCFScopes[i];
			st.search(sr);

		}
		return sr.found();
	}

	public Object getAttribute(String name, int scope) {
		switch (scope) {
		case PageContext.REQUEST_SCOPE:
			return fusContext.getRequest().getAttribute(name);
		case PageContext.PAGE_SCOPE:
			return getAttribute(name);
		case PageContext.SESSION_SCOPE:
			return getSessionScope().getAttribute(name);
		case PageContext.APPLICATION_SCOPE:
			return fusContext.getServletContext().getAttribute(name);
		default:
			return null;
		}
	}

	/**
	 * Looks only in the variables scope, unlike findAttribute; a dotted name is resolved inside
	 * that scope.
	 */
	public Object getAttribute(String name) {
		int dot = name.indexOf('.');
		if (dot != -1)
			return DotResolver.resolve(SymTab_varScope,name);

		return SymTab_varScope.get(name);
	}

	public Enumeration getAttributeNamesInScope(int scope) {
		if (scope == PageContext.PAGE_SCOPE)
			return SymTab_varScope.getNames();

		switch (scope) {
		case PageContext.REQUEST_SCOPE:
			return fusContext.getRequest().getAttributeNames();
		case PageContext.SESSION_SCOPE:
			return getSessionScope().getAttributeNames();
		case PageContext.APPLICATION_SCOPE:
			return fusContext.getServletContext().getAttributeNames();
		default:
			return null;
		}

	}

	/**
	 * Checks page, request, session and application in that order; 0, which is not one of the
	 * PageContext scope constants, means not found.
	 */
	public int getAttributesScope(String name) {
		if (SymTab_varScope.containsName(name))
			return PageContext.PAGE_SCOPE;
		else if (fusContext.getRequest().getAttribute(name) != null)
			return PageContext.REQUEST_SCOPE;
		else if (getSession() != null && getSession().getAttribute(name) != null)
			return PageContext.SESSION_SCOPE;
		else if (fusContext.getServletContext().getAttribute(name) != null)
			return PageContext.APPLICATION_SCOPE;
		return 0;
	}

	/**
	 * Removes from the variables scope only.
	 */
	public void removeAttribute(String name) {
		SymTab_varScope.remove(name);
	}

	public void removeAttribute(String name, int scope) {
		if (scope == PageContext.PAGE_SCOPE) {
			removeAttribute(name);
			return;
		}
		switch (scope) {
		case PageContext.REQUEST_SCOPE:
			fusContext.getRequest().removeAttribute(name);
			break;
		case PageContext.SESSION_SCOPE:
			getSessionScope().removeAttribute(name);
			break;
		case PageContext.APPLICATION_SCOPE:
			fusContext.getServletContext().removeAttribute(name);
			break;
		default:
			break;
		}
	}

	/**
	 * Falls back to the request's getSession(), which under the servlet API creates a session when
	 * none exists.
	 */
	private HttpSession getSessionScope() {
		if (getSession() != null)
			return getSession();
		return fusContext.getRequest().getSession();
	}

	/**
	 * Drops the whole function local scope stack at once.
	 */
	public void resetLocalScopes() {
		SymTab_functionLocalScopes = null;
	}

	private void SymTab_initializeForPage(VariableScope varScope) {
		setVariableScope(varScope);
		// The builtin scopes come from the FusionContext; without them an empty LocalScope is
		// used, so later lookups never see null here.
		SymTab_builtinCFScopes = fusContext.hiddenScope;
		if (SymTab_builtinCFScopes == null) {
			SymTab_builtinCFScopes = new LocalScope();
		}
	}

	//
	// Symbol Table Implementation.
	//
	private static class SymTab_ScopeInArray {
		public boolean isFirstArrayElement;
		public Map foundScope;

		public SymTab_ScopeInArray(Map scope_param,
				boolean isFirstArrayElement_param) {
			foundScope = scope_param;
			isFirstArrayElement = isFirstArrayElement_param;
		}
	}

	public Object SymTab_resolveDottedName(String dottedName) {
		return SymTab_resolveSplitName(DotResolver.split(dottedName));
	}

	/**
	 * For ["S","x"], where S names a builtin scope, the scope is returned with isFirstArrayElement
	 * set, so only "x" is resolved inside it.
	 */
	public Object SymTab_resolveSplitName(String splitName[]) {
		int startIndex = 0;
		SymTab_ScopeInArray foundScope = SymTab_findReadScope(splitName);
		if (foundScope.isFirstArrayElement) {
			startIndex = 1;
		}
		return DotResolver.resolve(foundScope.foundScope, splitName,
				startIndex);
	}

	public Object SymTab_findSimpleName(String simpleName) {
		ScopeSearchResult sr = new ScopeSearchResult(simpleName.toUpperCase());
		if (searchScopes(sr))
			return sr.get();

		return null;
	}

	/**
	 * Picks the scope in which a split name is read. Order: the active function local scope, the
	 * thread local scope unless under a module tag, the thread scope container, the top query, a
	 * builtin scope named by names[0], the CFTHREAD entry, the variables scope, the implicit
	 * scopes; the variables scope is the default when nothing matches.
	 */
	private SymTab_ScopeInArray SymTab_findReadScope(String[] names) {
		boolean scopeIsFirstName = false;
		Map foundScope = null;
		Map localScope = getActiveFunctionLocalScope();

		if (localScope != null && SymTab_symbolPartiallyExists(localScope, names)) {
			return new SymTab_ScopeInArray(localScope, false);
		}
		if (!fusContext.isUnderModuleTag() && threadLocalScope != null
				&& SymTab_symbolPartiallyExists(threadLocalScope, names)) {
			return new SymTab_ScopeInArray(threadLocalScope, false);
		}

		Scope t = ThreadScope.getCurrentScopeContainer();
		if (t != null && SymTab_symbolPartiallyExists(t, names))
			return new SymTab_ScopeInArray(t, false);

		// SmartScopes
		if (SymTab_default_query_stack != null
				&& !SymTab_default_query_stack.empty()) {
			Map default_query = (Map) SymTab_default_query_stack.peek();
			if (SymTab_symbolPartiallyExists(default_query, names)) {
				foundScope = default_query;
			}
		}

		if (foundScope == null) {
			foundScope = SymTab_findBuiltinScope(names[0]);
			if (foundScope != null) {
				// A lone name that names a builtin scope resolves as a key of the builtin scopes
				// map itself, so startIndex stays 0.
				if (names.length == 1) {
					foundScope = SymTab_builtinCFScopes;
				} else {
					scopeIsFirstName = true;
				}
			}
			if (foundScope == null) {
				Scope scr = (Scope) SymTab_builtinCFScopes.get(THREADSCOPE_NAME);
				if (scr != null && SymTab_symbolPartiallyExists(scr, names)) {
					foundScope = scr;
				} else if (SymTab_symbolPartiallyExists(SymTab_varScope, names)) {
					foundScope = SymTab_varScope;
				}
				if (foundScope == null) {
					int size = SymTab_implicitCFScopes.length;
					for (int i = 0; i < size; i++) {
						Map st = SymTab_implicitCFScopes[i];
						// CGI keys are matched as one joined name: ["A","B"] is tested as "A.B".
						if (st instanceof CgiScope) {
							// Need to search for entire name in CGI scope.
							StringBuffer sb = new StringBuffer(names[0]);
							for (int q = 1; q < names.length; q++) {
								sb.append('.').append(names[q]);
							}
							if (st.containsKey(sb.toString())) {
								foundScope = st;
								break;
							}

						} else if (SymTab_symbolPartiallyExists(st, names)) {
							foundScope = st;
							break;
						}
					}
					if (foundScope == null) {
						foundScope = SymTab_varScope;
					}
				}

			}
		}
		return new SymTab_ScopeInArray(foundScope, scopeIsFirstName);
	}

	/**
	 * A builtin entry that is not a Map is converted through Cast._Map; an absent name yields
	 * null.
	 */
	public Map SymTab_findBuiltinScope(String name) {
		Map resultMap;
		Object foundScope = null;
		try {
			foundScope = SymTab_builtinCFScopes.get(name);
			resultMap = (Map) foundScope;
		} catch (ClassCastException ex) {
			resultMap = Cast._Map(foundScope);
		}
		return resultMap;
	}

	// Complete case and partial case:
	private boolean SymTab_symbolPartiallyExists(Map Scope, String[] splitName) {
		int found = DotResolver.containsKey(Scope, splitName);
		boolean result = (found == 2 || found == 1);
		DotResolver.revertKeys(splitName, 0);
		return result;
	}

	/**
	 * Returns the Map for a simple name, creating and storing an empty Struct when the name
	 * resolves to null.
	 */
	Map SymTab_getMapFromSimpleValidName(String stemName) {
		return SymTab_setValidSimpleNameIfNonexistent(stemName,
				SymTab_findSimpleName(stemName));
	}

	Map SymTab_setValidSimpleNameIfNonexistent(String name, Object container) {
		if (container == null) {
			container = new Struct();
			SymTab_setValidatedSimpleName(name, container);
		}
		return Cast._Map(container);
	}

	public void SymTab_setDottedName(String dottedName, Object value) throws IllegalAccessException {
		SymTab_validateName(dottedName);
		SymTab_setValidatedDottedName(dottedName, value);
	}

	/**
	 * The container named by containerName is found or created first, then the keys are set inside
	 * it.
	 */
	public void SymTab_setValidatedSplitNameInString(String containerName, Object[] keys, Object value)
		throws IllegalAccessException {
			SymTab_setSplitNameInMap(SymTab_getMapFromSimpleValidName(containerName), keys, value);
	}
	/**
	 * For keys ["a","b","c"] outside a FlatScope, the first two are walked or created with
	 * DotResolver.LhsResolve and the value is stored under "c" by CfJspPage._arrayset. All keys
	 * except the last must be Strings. A FlatScope binds the whole key list itself.
	 */
	public void SymTab_setSplitNameInMap(Map container, Object[] indices, Object value)
			throws IllegalAccessException {
		if (!(container instanceof FlatScope)) {
			Object stem = container;
			if (indices.length > 1) {
				String[] keys = new String[indices.length - 1];
				for (int i=0; i < keys.length; i++)
					keys[i] = (String)indices[i];
			stem = DotResolver.LhsResolve(
					container,keys,0);
			}
			CfJspPage._arrayset(stem, indices[indices.length-1], value,false);
		} else {
			((FlatScope)container).bindAsScaler(indices, value);
		}
	}


	/**
	 * For "s.a.b", the root is "s" and the keys are split from the text after the first dot.
	 */
	private void SymTab_setValidatedDottedName(String dottedName, Object value)
			throws IllegalAccessException {
		int firstDot = dottedName.indexOf('.');
		if (firstDot == -1) {
			SymTab_setValidatedSimpleName(dottedName, value);
		} else {
			String rootName = dottedName.substring(0, firstDot);
			String[] keys = DotResolver.splitStartingAt(dottedName,firstDot+1);
			SymTab_setValidatedSplitNameInString(rootName, keys, value);
		}
	}

	/**
	 * The active function local scope gets the value when it already holds the name, or inside a
	 * CF thread the thread local scope gets it; otherwise it goes into the variables scope.
	 */
	private void SymTab_setValidatedSimpleName(String Name, Object value) {
		if (!SymTab_setValidSimpleFunctionLocalVariable(Name, value))
			SymTab_varScope.put(Name, value);
	}

	public void SymTab_setSimpleName(String Name, Object Value) {
		SymTab_validateName(Name);
		SymTab_setValidatedSimpleName(Name, Value);
	}

	private void SymTab_validateName(String Name) {
		if (!CFVariableLexer.isValidVariableName(Name)) {
			throw new InvalidVariableNameException(Name);
		}
	}

	public VariableScope getVariableScope() {
		return SymTab_varScope;
	}

	/**
	 * Marks the scope with type 3 and registers it with the request memory tracker when memory
	 * monitoring captured rmd.
	 */
	public void setVariableScope(VariableScope newVS) {
		SymTab_varScope = newVS;
		if (SymTab_varScope != null) {
			SymTab_varScope.setScopeType(3);
			if (rmd != null) {
				MemoryTrackerProxy requestScopeMTProxy = rmd.getRequestMTProxy();
				if (requestScopeMTProxy != null) {
					requestScopeMTProxy.onAddObject(SymTab_varScope);
				}
			}
		}
	}

	public Scope getBuiltInScopes() {
		return SymTab_builtinCFScopes;
	}

	/**
	 * Pushes a QueryVector for the table and binds each column name plus CURRENTROW, RECORDCOUNT
	 * and COLUMNLIST in the variables scope, setting inScope to false while the query is on the
	 * stack.
	 */
	public void pushQueryScope(QueryTable table) {
		if (SymTab_default_query_stack == null)
			SymTab_default_query_stack = new Stack();
		QueryVector qv = new QueryVector("", table);
		SymTab_default_query_stack.push(qv);
		String[] columns = qv.getColumns();
		for (int i = 0; i < columns.length; i++) {
			Variable v = (Variable) SymTab_varScope.bind(columns[i]);
			v.inScope = false;
		}
		Variable v = (Variable) SymTab_varScope.bind("CURRENTROW");
		v.inScope = false;
		v = (Variable) SymTab_varScope.bind("RECORDCOUNT");
		v.inScope = false;
		v = (Variable) SymTab_varScope.bind("COLUMNLIST");
		v.inScope = false;
	}

	/**
	 * Must follow a matching pushQueryScope; on an empty or never-created stack the pop throws.
	 * The same names are bound again with inScope restored to true.
	 */
	public void popQueryScope() {
		QueryVector qv = (QueryVector) SymTab_default_query_stack.pop();
		String[] columns = qv.getColumns();
		for (int i = 0; i < columns.length; i++) {
			Variable v = (Variable) SymTab_varScope.bind(columns[i]);
			v.inScope = true;
		}
		Variable v = (Variable) SymTab_varScope.bind("currentrow");
		v.inScope = true;
		v = (Variable) SymTab_varScope.bind("recordcount");
		v.inScope = true;
		v = (Variable) SymTab_varScope.bind("columnlist");
		v.inScope = true;
	}

	/**
	 * Walks from the innermost query outward and returns the stacked table equal to the given one,
	 * or null when none matches or no stack exists.
	 */
	public QueryTable checkForQueryTable(QueryTable queryTable) {
		QueryTable resTable = null;
		QueryTable qTable;
		QueryVector qVector;
		if (SymTab_default_query_stack != null) {
			int size = SymTab_default_query_stack.size();
			for (int x = (size - 1); x >= 0; x--) {
				qVector = (QueryVector) SymTab_default_query_stack.get(x);
				qTable = qVector.getQuery();
				if (qTable.equals(queryTable)) {
					resTable = qTable;
					break;
				}
			}
		}
		return resTable;
	}

	public Scope[] getCFScopes() {
		return SymTab_implicitCFScopes;
	}

	public void setImplicitCFScopes(Scope[] scopes) {
		SymTab_implicitCFScopes = scopes;
	}

	public void SymTab_setBuiltinCFScopes(Scope scopes) {
		SymTab_builtinCFScopes = scopes;
	}

	public void pushSuperScope(Scope scope) {
		if (SymTab_superScopes == null)
			SymTab_superScopes = new Stack();
		SymTab_superScopes.push(scope);
	}

	/**
	 * Must follow a matching pushSuperScope.
	 */
	public void popSuperScope() {
		SymTab_superScopes.pop();
	}

	public LocalScope getSuperScope() {
		LocalScope result = null;
		if (SymTab_superScopes != null && !SymTab_superScopes.empty())
			result = (LocalScope) SymTab_superScopes.peek();
		return result;
	}

	// By default we will now create a new function local scope
	// Sometimes (in multi-threading) we need to push a pre-existing
	// LocalScope instead (by calling pushNewFunctionLocalScope(LocalScope)
	public LocalScope pushNewFunctionLocalScope() {
		LocalScope newScope = new LocalScope();
		pushNewFunctionLocalScope(newScope);
		return newScope;
	}

	/**
	 * Sets up the scope a CF thread writes to. ATTRIBUTES is bound only when
	 * setThreadAttributeScope was called first. The scope is also pushed as the active function
	 * local scope.
	 */
	public LocalScope setupThreadLocalScope() {
		threadLocalScope = new LocalScope();
		if (threadAttributeScope != null) {
			threadLocalScope.bindInternal("ATTRIBUTES", threadAttributeScope);
		}
		pushNewFunctionLocalScope(threadLocalScope);
		return threadLocalScope;
	}

	public void setThreadLocalScope(LocalScope scope) {
		threadLocalScope = scope;
	}

	public LocalScope getThreadLocalScope() {
		return threadLocalScope;
	}

	/**
	 * Marks the scope with type 0 and registers it with the request memory tracker when rmd is
	 * set.
	 */
	public void pushNewFunctionLocalScope(LocalScope scope) {
		scope.setScopeType(0);
		if (SymTab_functionLocalScopes == null)
			SymTab_functionLocalScopes = new Stack();
		SymTab_functionLocalScopes.push(scope);
		if (rmd != null) {
			MemoryTrackerProxy requestScopeMTProxy = rmd.getRequestMTProxy();
			if (requestScopeMTProxy != null) {
				requestScopeMTProxy.onAddObject(scope);
			}
		}
	}

	/**
	 * Must follow a matching push; the popped scope is removed from the memory tracker.
	 */
	public void popFunctionLocalScope() {
		Scope poppedScope = (Scope)SymTab_functionLocalScopes.pop();
		if (rmd != null) {
			MemoryTrackerProxy requestScopeMTProxy = rmd.getRequestMTProxy();
			if (requestScopeMTProxy != null) {
				requestScopeMTProxy.onRemoveObject(poppedScope);
			}
		}
	}

	public LocalScope getActiveFunctionLocalScope() {
		LocalScope result = null;
		if (SymTab_functionLocalScopes != null
				&& !SymTab_functionLocalScopes.empty())
			result = (LocalScope) SymTab_functionLocalScopes.peek();

		return result;
	}

	/**
	 * Returns true when the value was stored in the function local or thread local scope. The
	 * thread local branch needs an active function local scope, which setupThreadLocalScope
	 * provides.
	 */
	private boolean SymTab_setValidSimpleFunctionLocalVariable(
			String simpleName, Object value) {
		boolean result = false;
		Scope localScope = getActiveFunctionLocalScope();
		if (localScope != null) {
			if (localScope.containsKey(simpleName)) {
				localScope.put(simpleName, value);
				result = true;
			} else {
				if (isUnderCFThread() && threadLocalScope != null
						&& !fusContext.isUnderModuleTag()) {
					threadLocalScope.put(simpleName, value);
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Checks the current thread's FusionContext, not the field: the thread counts as a CF thread
	 * when that context has a user thread name.
	 */
	private boolean isUnderCFThread() {
		FusionContext fusContext = FusionContext.getCurrent();
		if (fusContext == null)
			return false;
		else
			return (fusContext.getCurrentUserThreadName() == null) ? false
					: true;
	}

	/**
	 * The first call creates a NeoJspWriter on the response; later calls re-initialize an existing
	 * NeoJspWriter and leave other writer types as they are.
	 */
	protected void initWriter(int buffer, boolean autoFlush) throws IOException {
		if (out == null) {
			out = new NeoJspWriter(response, buffer, autoFlush);
		} else if (out instanceof NeoJspWriter) {
			((NeoJspWriter) out).init(response, buffer, autoFlush);
		}
	}

	/**
	 * Each push makes a new top buffer: the first reuses or creates bodyContent over the current
	 * writer, a push while out is already the body content nests one more level. The response is
	 * wrapped so that includes write into the new body.
	 */
	public BodyContent pushBody() {
		if (topPageContext != null) {
			return topPageContext.pushBody();
		}
		if (out instanceof CFOutput) {
			out.setIsTopBuffer(false);
		}
		if (out != bodyContent) {
			if (bodyContent == null) {
				out = bodyContent = new NeoBodyContent(out.getWriter());
			} else {
				bodyContent.reset(out);
				out = bodyContent;
			}
		} else {
			out = bodyContent = bodyContent.pushBody();
		}

		out.setIsTopBuffer(true);
		response = new JspWriterIncludeResponse(response, bodyContent);
		return bodyContent;
	}

	public JspWriter popBody() {
		if (topPageContext != null) {
			return topPageContext.popBody();
		}
		// Undoes one response wrapper added by pushBody.
		if (response instanceof JspWriterIncludeResponse) {
			response = (HttpServletResponse) ((HttpServletResponseWrapper) response)
					.getResponse();
		}
		bodyContent.setIsTopBuffer(false);
		// The enclosing writer becomes current again, and stays tracked as bodyContent when it is
		// itself a body content.
		out = (CFOutput) bodyContent.getEnclosingWriter();
		if (out instanceof NeoBodyContent) {
			bodyContent = (NeoBodyContent) out;
		}
		if (out instanceof CFOutput) {
			out.setIsTopBuffer(true);
		}
		return out.getWriter();
	}

	public JspWriter getOut() {
		if (topPageContext != null)
			return topPageContext.getOut();
		return out.getWriter();
	}

	/**
	 * Pops body contents until out is no longer a NeoBodyContent, leaving the page writer on top.
	 */
	protected void resetWriter() {
		if (topPageContext != null) {
			((NeoPageContext) topPageContext).resetWriter();
		} else {
			for (; out instanceof NeoBodyContent && bodyContent != null;) {
				popBody();
			}
		}
	}

	/**
	 * Only the page writer can flush; while body contents are still pushed nothing is flushed and,
	 * with debugging on, an IllegalStateException is handed to the debugger.
	 */
	public void flushOutput() throws IOException {
		if (bFlushOutput) {
			if (out instanceof NeoJspWriter) {
				((NeoJspWriter) out).flush();
			}
			else if (ServiceFactory.getDebuggingService().isEnabled()) {
					ServiceFactory.getDebuggingService().getDebugger().unexpected(new IllegalStateException( "Unable to flush output.  There are still multiple buffers on the output stack."));
			}

		}
	}

	public void emitWhitespace(Writer out, String ws) throws java.io.IOException {
		/*
		 * Emits template text "ws" to the writer. While whitespace is being
		 * suppressed, only a whitespace terminator (or a single space for
		 * other writers) is emitted instead.
		 */
		if (suppressWhitespace) {
			if (out instanceof CFOutput) {
				((CFOutput) out).whitespaceTerminated();
			} else {
				out.write(" ");
			}

		} else {
			out.write(ws);
		}
	}

	private boolean suppressWhitespace = false;
	private Stack wsManagementSettings;

	/**
	 * suppressWhitespace always mirrors the top setting on the stack.
	 */
	public void pushWSManagementSetting(Boolean newSetting) {
		if (wsManagementSettings == null)
			wsManagementSettings = new Stack();
		wsManagementSettings.push(newSetting);
		suppressWhitespace = newSetting.booleanValue();
	}

	/**
	 * Popping an empty or missing stack does nothing; popping the last setting turns suppression
	 * off.
	 */
	public void popWSManagementSetting() {
		if (wsManagementSettings != null && wsManagementSettings.size() > 0) {
			wsManagementSettings.pop();
			if (wsManagementSettings.size() > 0) {
				suppressWhitespace = ((Boolean) wsManagementSettings.peek())
						.booleanValue();
			} else {
				suppressWhitespace = false;
			}
		}
	}

	public void setFlushOutput(boolean b) {
		if (topPageContext != null) {
			((NeoPageContext) topPageContext).setFlushOutput(b);
		} else {
			bFlushOutput = b;
		}
	}

	private Random randGen;
	private SecureRandom srandGen;

	/**
	 * Created lazily and seeded with the current time; nested pages share the generator of their
	 * initializer.
	 */
	public Random getRandomNumberGenerator() {
		if (randGen == null) {
			randGen = new Random(System.currentTimeMillis());
		}
		return randGen;
	}

	/**
	 * The first successful call fixes the algorithm; later calls return that generator whatever
	 * algorithm they name. An unknown algorithm throws Encryptor.InvalidAlgorithmException.
	 */
	public SecureRandom getRandomNumberGenerator(String algorithm) {
		if (srandGen == null) {
			try {
				srandGen = SecureRandom
						.getInstance(algorithm);
			} catch (NoSuchAlgorithmException nsae) {
				throw new Encryptor.InvalidAlgorithmException(algorithm);
			}
		}
		return srandGen;
	}

	/**
	 * Releases the tag handlers in use and unwinds the body stack before dropping the memory
	 * tracker reference and the implicit scopes.
	 */
	public void release() {
		if (tagSet != null) {
			tagSet.release();
		}
		tagSet = null;
		resetWriter();
		rmd = null;

		SymTab_implicitCFScopes = null;
	}

	public ServletResponse getResponse() {
		if (topPageContext != null)
			return topPageContext.getResponse();
		return response;
	}

	/**
	 * A relative uri is resolved against the current page's directory and made relative to the
	 * context root. With separator "/", page path "/web/app/sub/page.cfm", real path "/web/app/"
	 * and uri "inc.cfm", the result is "/sub/inc.cfm". If the page is not under the context root,
	 * the uri is returned unchanged.
	 */
	private String getCanonicalPath(String uri) {
		if (!uri.startsWith("/")) {
			String baseDir = null;
			String pagePath = fusContext.getPagePath();
			int lastslash = pagePath.lastIndexOf(File.separator);
			if (lastslash > 0) {
				baseDir = pagePath.substring(0, lastslash + 1);
			}
			String contextpath = fusContext.getServletContext().getRealPath(
					"/");
			String fullpath = null;
			if (baseDir != null && baseDir.startsWith(contextpath)) {
				fullpath = baseDir.substring(contextpath.length(), baseDir
						.length())
						+ uri;
				StringBuffer fullpathbuffer = new StringBuffer();
				fullpathbuffer.append('/');
				fullpathbuffer.append(fullpath.replace('\\', '/'));
				uri = fullpathbuffer.toString();
			}
			;
		};
		return uri;
	}

	public void forward(String uri) throws ServletException, IOException {
		if (topPageContext != null)
			topPageContext.forward(uri);
		else {
			// The path is resolved with the top page's page path, since a nested page delegates
			// before this.
			uri = getCanonicalPath(uri);
			RequestDispatcher rd = fusContext.getRequest()
					.getRequestDispatcher(uri);
			if (rd == null)
				throw new TemplateNotFoundException(uri);
			// Every include wrapper added by pushBody is removed, so the dispatcher gets the
			// underlying response.
			while (response instanceof JspWriterIncludeResponse) {
				response = (HttpServletResponse) ((HttpServletResponseWrapper) response)
						.getResponse();
			}
			rd.forward(fusContext.getRequest(), response);
		}
	}

	public void include(String uri) throws ServletException, IOException {
		JspLicenseServlet.inInclude(Boolean.TRUE);
		// Resolved against this page's path before delegating, so the top page receives an already
		// rooted uri.
		uri = getCanonicalPath(uri);
		if (topPageContext != null) {
			topPageContext.include(uri);
		} else {
			HttpServletResponse origResponse = response;
			// On these app server types, include into the unwrapped response.
			if (AppServerUtils.getAppServerType() == AppServerUtils.WEBSPHERE
					|| AppServerUtils.getAppServerType() == AppServerUtils.WEBLOGIC) {
				while (origResponse instanceof JspWriterIncludeResponse) {
					origResponse = (HttpServletResponse) ((HttpServletResponseWrapper) origResponse)
							.getResponse();
				}
			}
			RequestDispatcher rd = fusContext.getRequest().getRequestDispatcher(uri);
			if (rd != null) {
				rd.include(fusContext.getRequest(), origResponse);
			} else {
				throw new TemplateNotFoundException(uri);
			}
		}
	}

	public Object getPage() {
		return page;
	}

	public ServletRequest getRequest() {
		return fusContext.getRequest();
	}

	public ServletConfig getServletConfig() {
		return fusContext.config;
	}

	public ServletContext getServletContext() {
		return fusContext.getServletContext();
	}

	public HttpSession getSession() {
		return fusContext.getSession();
	}

	/*
	 * On a nested page only the output is reset; on the top page the
	 * exception is stored in the request and the error page is included or
	 * forwarded to, depending on whether the response is already committed.
	 */
	public void handlePageException(Exception e) throws ServletException,
			IOException {
		if (topPageContext != null) {
			((NeoPageContext) topPageContext).resetWriter();
		} else {
			// The exception is stored under the standard JSP error attribute so the error page can
			// read it.
			fusContext.getRequest().setAttribute("javax.servlet.jsp.jspException", e);
			while (response instanceof JspWriterIncludeResponse) {
				response = (HttpServletResponse) ((HttpServletResponseWrapper) response)
						.getResponse();
			}
			// A committed response can no longer be forwarded, so the error page is included
			// instead.
			if (response.isCommitted()) {
				include(errorPage);
			} else {
				forward(errorPage);
			}
		}
	}

	public void handlePageException(Throwable ex) {
	}

	public Exception getException() {
		return null;
	}

	/*
	 * JSP 2.x members. A flush before the include sends the output so far, which only the
	 * request's own writer can do; inside a tag body the output stays buffered.
	 */
	public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
		if (flush) {
			PageContext top = getTopPageContext();
			if (!(top instanceof NeoPageContext)) {
				// A plain JSP top page is flushed through its JspWriter; a CF top page is flushed
				// only while its page writer, not a body content, is current.
				top.getOut().flush();
			} else if (((NeoPageContext) top).getCFOutput() instanceof NeoJspWriter) {
				((NeoPageContext) top).getCFOutput().flush();
			}
		}
		include(relativeUrlPath);
	}

	/*
	 * CF pages have no JSP expression language: there is no EL context and no evaluator. The
	 * variable resolver finds a name the way findAttribute does, through the CF scopes.
	 */
	public javax.el.ELContext getELContext() {
		return null;
	}

	public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() {
		return null;
	}

	public javax.servlet.jsp.el.VariableResolver getVariableResolver() {
		return new javax.servlet.jsp.el.VariableResolver() {
			public Object resolveVariable(String name) {
				if ("pageContext".equals(name)) {
					return NeoPageContext.this;
				}
				return findAttribute(name);
			}
		};
	}

	/*
	 * Tag handlers are cached per slot and reused while the cached handler is
	 * of the requested type.
	 */

	public Object getTagHandlerInstance(Class type)
			throws ClassNotFoundException, IOException, InstantiationException,
			IllegalAccessException {
		return (tagSet == null) ? null : tagSet.getTagHandlerInstance(type);
	}

	public Object getTagHandlerInstance(Class type, int slot)
			throws ClassNotFoundException, IOException, InstantiationException,
			IllegalAccessException {
		return (tagSet == null) ? null : tagSet.getTagHandlerInstance(type,
				slot);
	}

	/**
	 * Pools tag handlers by slot; a slot's handler is reused while it has the requested class and
	 * is replaced by a new instance otherwise.
	 */
	protected static class TagSet {
		private Vector tags = new Vector();
		private BitSet used = new BitSet();

		public TagSet() {
		}

		Object getTagHandlerInstance(Class type) throws ClassNotFoundException,
				IOException, InstantiationException, IllegalAccessException {
			// Picks the lowest slot not marked used, or the next slot past the end.
			int slot, size = tags.size();
			for (slot = 0; slot < size && used.get(slot); slot++)
				;
			return getTagHandlerInstance(type, slot);
		}

		Object getTagHandlerInstance(Class type, int slot)
				throws ClassNotFoundException, IOException,
				InstantiationException, IllegalAccessException {
			Tag tag = null;
			// A slot past the end grows the vector, leaving a null that forces a new instance.
			if (slot >= tags.size())
				tags.setSize(slot + 1);
			else
				tag = (Tag) tags.elementAt(slot);
			if (tag == null || !type.equals(tag.getClass())) {
				tag = (Tag) type.newInstance();
				tags.setElementAt(tag, slot);
			}
			used.set(slot);
			return tag;
		}

		/**
		 * Releases each used handler and clears its used bit; tags is then null, so this TagSet
		 * cannot serve again and release in NeoPageContext drops it.
		 */
		void release() {
			int count = tags.size();
			for (int i = 0; i < count; i++) {
				Tag tag = null;
				if ((tag = (Tag) tags.elementAt(i)) != null && used.get(i)) {
					tag.release();
					used.clear(i);
				}
			}
			tags = null;
		}
	};

	public int getCurrentLineNo() {
		return currentLineNo;
	}

	public void setCurrentLineNo(int lineNo) {
		currentLineNo = lineNo;
	}

	// At the end of the thread
	public void cleanupForCFThread() {
		threadLocalScope = null;
		threadAttributeScope = null;
	}

	public void setThreadAttributeScope(Scope threadAttrs) {
		threadAttributeScope = threadAttrs;
	}

	public Scope getThreadAttributeScope() {
		return threadAttributeScope;
	}

	private RequestMonitorData rmd = null;

	/**
	 * A shallow copy: scopes, FusionContext and other references are shared with the original, but
	 * top page, function local stack and query stack are cleared, and the clone writes to its own
	 * body content over a NoResponseJspWriter with a 4096 buffer.
	 */
	public Object clone() throws CloneNotSupportedException {
		NeoPageContext ctx = (NeoPageContext) super.clone();
		ctx.topPageContext = null;
		ctx.SymTab_functionLocalScopes = null;
		ctx.SymTab_default_query_stack = null;
		ctx.bodyContent = new NeoBodyContent(new NoResponseJspWriter(4096));
		ctx.out = ctx.bodyContent;
		return ctx;
	}
}

/*
 * Base tag handler that captures the servlet request, response, writer and engine context when a
 * page context is set, checks the tag's permission, and applies attribute maps to the tag.
 * _setArguments takes a map of attributes and merges in pairs recorded by
 * _setExplicitAttrInAttrColl. It validates the map against a tag validator or the tag library
 * info, then strips the explicit pairs again. For attributecollection it calls the tag's
 * one-argument set methods by reflection and hands leftovers to setAttributecollection. doFinally
 * clears per-use state after each use, while releaseTag also drops the servlet objects; tag names
 * and reflected classes are cached in static fields shared by all instances.
 */
package coldfusion.tagext;

import coldfusion.compiler.validation.CFMLCodeValidator;
import coldfusion.filter.FusionContext;
import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.validation.CFMLTagValidator;
import coldfusion.tagext.validation.IllegalAttributeValueException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;

public abstract class GenericTag extends javax.servlet.jsp.tagext.TagSupport
		implements javax.servlet.jsp.tagext.TryCatchFinally {
	/**
	 * Key checked in the argument map and in the application settings; an entry in the arguments
	 * overrides the server and application setting for that call and is removed before validation.
	 */
	private static final String ALLOW_EXTRA_ATTRIBUTES = "ALLOWEXTRAATTRIBUTES";

	protected JspWriter out;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected ServletContext application;
	protected FusionContext fContext;
	protected long tagStartTime;

	/**
	 * Pairs added by _setExplicitAttrInAttrColl; null until the first pair, and reset to null by
	 * release and after _setArguments has merged and stripped them.
	 */
	private java.util.Map explicitAttrMap;

	/**
	 * Set by _setArguments to the name used for validation and errors, which is "CFMODULE" for
	 * module tags that are not imported tags.
	 */
	private String tagName;

	private Logger logger = null;

	protected String getLoggerName() {
		return "coldfusion.application";
	}

	protected BodyContent bodyContent = null;

	/**
	 * Cache from class name to derived tag name, shared by all instances and guarded by
	 * synchronizing on the map itself.
	 */
	private static HashMap tagNames = new HashMap();

	private static final char DOT = '.';
	private static final String TAG = "Tag";
	private static final String CF = "cf";
	/**
	 * Filled by onTagStart from the page context's current line.
	 */
	protected int lineNo;

	/**
	 * Default is null; subclasses may return a permission, which setPageContext passes to check.
	 */
	protected java.security.Permission getPermission() {
		return null;
	}

	protected void checkFilePermission(String actions, String file) {
		// The FilePermission check runs only when a file is given and both sandbox and JVM
		// security are enabled; otherwise nothing is checked.
		if ((file != null) && (ServiceFactory.getSecurityService().isSandboxSecurityEnabled())
				&& (ServiceFactory.getSecurityService().isJvmSecurityEnabled())) {
			java.security.AccessController.checkPermission(new java.io.FilePermission(file, actions));
		}
	}

	protected void check(java.security.Permission permission) {
		ServiceFactory.getSecurityService().checkPermission(permission);
	}

	public void setPageContext(PageContext pageContext) {
		super.setPageContext(pageContext);
		out = pageContext.getOut();
		request = (HttpServletRequest) pageContext.getRequest();
		response = (HttpServletResponse) pageContext.getResponse();
		application = pageContext.getServletContext();
		// Engine page contexts carry their own FusionContext; any other page context falls back to
		// FusionContext.getCurrent().
		if (pageContext instanceof NeoPageContext) {
			fContext = ((NeoPageContext) pageContext).getFusionContext();
		} else {
			fContext = FusionContext.getCurrent();
		}
		// Runs after all fields are set, so a denied permission throws out of setPageContext
		// itself.
		check(getPermission());
	}

	public void doInitBody() throws JspException {
	}

	public int doAfterBody() throws JspException {
		return SKIP_BODY;
	}

	public void setBodyContent(BodyContent b) {
		bodyContent = b;
	}

	// javax.servlet.jsp.tagext.TryCatchFinally methods.
	public void doCatch(Throwable throwable) throws Throwable {
		// Rethrows so the exception reaches the page; the container still calls doFinally
		// afterwards.
		throw throwable;
	}

	public void doFinally() {
		// Clears explicit attributes and tagName after every use, even when the body threw, so
		// they cannot carry over to the next use of a pooled instance.
		release();
	}

	public void release() {
		explicitAttrMap = null;
		tagName = null;
	}
	
	/**
	 * Full reset: per-use state, the cached servlet objects and the engine context, then
	 * TagSupport's own state via super.release().
	 */
	public void releaseTag() {
		release();
		out=null;
		request=null;
		response=null;
		application=null;
		bodyContent=null;
		fContext=null;
		super.release();
	}

	/** With reset, as releaseTag(); otherwise only the per-use state is cleared. */
	public void releaseTag(boolean reset) {
		if (reset) releaseTag(); else release();
	}

	/**
	 * Takes the text between the last dot and the last "Tag" and prefixes "cf", e.g.
	 * coldfusion.tagext.io.OutputTag gives "Output", lowercased to "cfoutput". Lookup and insert
	 * are separate synchronized blocks, so two threads may both compute a name, but both store the
	 * same value.
	 */
	protected String tagNameFromClass(Class c) {
		String tagName;
		String classname = c.getName();
		synchronized (tagNames) {
			tagName = (String) tagNames.get(classname);
		}
		if (tagName == null) {
			int dot = classname.lastIndexOf(DOT);
			int tag = classname.lastIndexOf(TAG);
			tagName = CF + classname.substring(dot + 1, tag).toLowerCase();
			synchronized (tagNames) {
				tagNames.put(classname, tagName);
			}
		}
		return tagName;
	}

	protected String tagNameFromClass() {
		return tagNameFromClass(this.getClass());
	}

	public String getTagPublicName() {
		return tagNameFromClass();
	}

	/**
	 * Resolved once and then reused; if the logging service returns null, warning and debug fall
	 * back to the servlet context log.
	 */
	private void initLogger() {
		if (logger == null) {
			logger = ServiceFactory.getLoggingService().getLogger(getLoggerName());
		}
	}

	protected final void warning(String s) {
		initLogger();
		if (logger == null) {
			application.log(s);
		} else {
			logger.warn(s);
		}
	}

	protected final void debug(String s) {
		initLogger();
		if (logger == null) {
			application.log(s);
		} else {
			// Text reaches the logger only when debug is enabled, whereas the servlet context
			// fallback writes it every time.
			if (logger.isDebugEnabled())
				logger.debug(s);
		}
	}

	public boolean isChildOf(Class cls) {
		// Walks the parent chain and matches any ancestor that is an instance of cls.
		Tag tag = findAncestorWithClass(this, cls);
		return ((tag != null) ? true : false);
	}

	protected void onTagEnd() {
		coldfusion.monitor.event.RequestMonitorEventProcessor.onTagEnd(this);
	}

	protected void onTagStart() {
		// Assumes an engine page context; the line number is recorded before the start event so
		// the monitor can read it.
		lineNo = ((coldfusion.runtime.NeoPageContext) pageContext).getCurrentLineNo();
		coldfusion.monitor.event.RequestMonitorEventProcessor.onTagStart(this);
	}

	/**
	 * Loaded lazily by loadClass and shared across instances without locking; a second load by a
	 * racing thread yields the same Class object.
	 */
	static Class moduleTagClass;
	static Class importedTagClass;
	static Class mapClass;
	static Class tagSupportClass;

	/**
	 * Processes all the attributes that are defined as part of
	 * ATTRIBUTECOLLECTION If validate parameter is true, it also validates all the
	 * attributes that are part of ATTRIBUTECOLLECTION attribute. If validation
	 * fails, an exception is being thrown by the validator. If validate parameter
	 * is false, the assumption is that processing is deferred (that is ,
	 * validation is already being done). In this case, the purpose of this method
	 * is only to process ATTRIBUTECOLLECTION attributes.
	 *
	 */

	public void _setArguments(String attrName, Object arguments, boolean validate) {
		// Starts from the server and application settings; an ALLOWEXTRAATTRIBUTES entry in the
		// arguments below replaces it for this call.
		boolean allowSuperfluous = isAllowExtraAttributesInAttrColl();
		if (moduleTagClass == null)
			moduleTagClass = loadClass("coldfusion.tagext.lang.ModuleTag");
		// Module tags validate as CFMODULE, except imported tags, which use their own
		// class-derived name.
		if (moduleTagClass.isAssignableFrom(this.getClass())) {
			if (importedTagClass == null)
				importedTagClass = loadClass("coldfusion.tagext.lang.ImportedTag");
			if (importedTagClass.isAssignableFrom(this.getClass()))
				tagName = getTagPublicName();
			else
				tagName = "CFMODULE";
		} else {
			tagName = getTagPublicName();
		}
		java.util.Map args = null;
		if (mapClass == null)
			mapClass = loadClass("java.util.Map");

		// Only maps are accepted; any other value raises ArgumentAttributeIllegalvalueException in
		// the final else branch.
		if (mapClass.isAssignableFrom( arguments.getClass() )) {
			args = (java.util.Map) arguments;
			// Work on a copy so that the caller's map is left unchanged
			try {
				// Only these three map types are cloned; for any other map, and when cloning
				// fails, args stays the caller's map and the removals below change it.
				if (arguments instanceof coldfusion.util.CaseInsensitiveMap) {
					args = (java.util.Map) ((coldfusion.util.CaseInsensitiveMap) args).clone();
				} else if (arguments instanceof java.util.Hashtable) {
					args = (java.util.Hashtable) ((java.util.Hashtable) args).clone();
				} else if (arguments instanceof java.util.HashMap) {
					args = (java.util.HashMap) ((java.util.HashMap) args).clone();
				}
			} catch (CloneNotSupportedException clne) {
			} catch (InternalError internalError) {
			}

			// Try to search for the presence of the attribute
			// ALLOWEXTRAATTRIBUTES in the argument list.
			if (args.containsKey(ALLOW_EXTRA_ATTRIBUTES)) {
				allowSuperfluous = coldfusion.runtime.Cast._boolean(args.get(ALLOW_EXTRA_ATTRIBUTES));
				args.remove(ALLOW_EXTRA_ATTRIBUTES);
			}
			// Explicit pairs overwrite entries with the same key so that validation sees their
			// values.
			if ((explicitAttrMap != null) && (explicitAttrMap.size() > 0)) {
				java.util.Iterator iter = explicitAttrMap.entrySet().iterator();
				while (iter.hasNext()) {
					java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
					args.put(entry.getKey(), entry.getValue());
				}
			}
			JRunTagLibraryInfo cftaglibInfo = coldfusion.compiler.NeoTranslator.getCftaglibInfo();
			CFMLCodeValidator validator = new CFMLCodeValidator();
			CFMLTagValidator _tagValidator = CFMLTagLibrary.lookup(tagName);
			// Without a registered validator the tag library info is used instead, with the "cf"
			// prefix stripped ("cfoutput" gives "output"); an unknown tag throws. This path
			// validates whatever the validate flag says, wrapping non-Hashtable maps in a
			// case-insensitive Hashtable for TagData.
			if (_tagValidator == null) {
				TagInfo tagInfo = cftaglibInfo.getTag(tagName.substring(2));
				if (tagInfo == null) {
					throw new coldfusion.compiler.validation.TagAttributeInvalidExcpetion(tagName, attrName);
				}
				Hashtable argsTable = null;
				if (args instanceof Hashtable)
					argsTable = (Hashtable) args;
				else
					argsTable = new coldfusion.util.CaseInsensitiveHashtable(args);
				TagData tagData = new TagData(argsTable);
				tagInfo.isValid(tagData);
			} else {
				// With a registered validator, checks run only when validate is true, and
				// allowSuperfluous is passed as the final flag.
				if (validate) {
					if (allowSuperfluous) {
						_tagValidator.validateAttrConfiguration(
								new coldfusion.runtime.TagNodeWrapper(args, tagName, fContext.pageContext.getCurrentLineNo(),
										fContext.getPagePath()),
								validator, true);
					} else {
						_tagValidator.validateAttrConfiguration(
								new coldfusion.runtime.TagNodeWrapper(args, tagName, fContext.pageContext.getCurrentLineNo(),
										fContext.getPagePath()),
								validator, false);
					}
				}
			}
			// Explicit pairs are taken out again so they are not applied through the setters
			// below.
			if ((explicitAttrMap != null) && (explicitAttrMap.size() > 0)) {
				java.util.Iterator iter = explicitAttrMap.keySet().iterator();
				while (iter.hasNext()) {
					args.remove(iter.next());
				}
			}
			explicitAttrMap = null;
			try {
				// Setters are applied only for the attributecollection attribute; for any other
				// attrName the method ends after validation.
				if (attrName.equalsIgnoreCase("attributecollection")) {
					Map setMethods = getSetMethodMap();
					ArrayList attrCollectionList = null;
					Object attrCollectionAttr = null;
					TagInfo tagInfo = null;
					if (moduleTagClass == null)
						moduleTagClass = loadClass("coldfusion.tagext.lang.ModuleTag");
					// Module tags read their attribute info from the "module" tag entry.
					if (moduleTagClass.isAssignableFrom(this.getClass()))
						tagInfo = cftaglibInfo.getTag("module");
					else
						tagInfo = cftaglibInfo.getTag(tagName.substring(2));
					// Create Attribute Collection
					Iterator iter = args.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry attr = (Map.Entry) iter.next();
						String attrCollKey = (String) attr.getKey();
						// The attributecollection entry itself is set aside and applied after all
						// other entries.
						if (attrCollKey.equalsIgnoreCase("attributecollection")) {
							attrCollectionAttr = attr.getValue();
							continue;
						} else {
							// The key is normalized to match setter names, e.g. "maxRows" gives
							// "Maxrows" and the lookup "setMaxrows".
							String name = new StringBuffer().append(Character.toUpperCase(attrCollKey.charAt(0)))
									.append(attrCollKey.substring(1).toLowerCase()).toString();

							Object attrValue = attr.getValue();
							// Validate attribute value
							coldfusion.runtime.CfJspPage._validateTagAttrValue(tagName, name, attrValue);
							String setMethodToSearch = new StringBuffer().append("set").append(name).toString();
							// Look up the matching setter
							java.lang.reflect.Method setMethod = (java.lang.reflect.Method) setMethods
									.get(setMethodToSearch);
							// With no setter, the pair goes into a flat name, value list for
							// setAttributecollection if the tag declares that attribute; otherwise
							// it throws, unless extra attributes are allowed, in which case it is
							// dropped.
							if (setMethod == null) {
								// Check if this is part of the "ATTRIBUTECOLLECTION" attribute
								TagAttributeInfo attrInfo = getAttributeInfo(tagInfo, "attributecollection");
								if (attrInfo == null) {
									if (!allowSuperfluous)
										throw new coldfusion.compiler.TagAttributeNotFoundException(tagInfo, name);
								} else {
									/*
									 * Collect name/value pairs to pass to setAttributecollection
									 */
									if (attrCollectionList == null)
										attrCollectionList = new ArrayList();
									attrCollectionList.add(name);
									attrCollectionList.add(attrValue);
								}
								continue;
							}
							Class attrClass = getAttributeClass(tagInfo, setMethod, name, tagName);
							// The value is cast to the setter's parameter type, and the entry is
							// removed from args once applied.
							setMethod.invoke(this, new Object[]{coldfusion.runtime.Cast._cast(attrValue, attrClass)});
							iter.remove();
						}
					}
					java.lang.reflect.Method setAttributecollection = null;
					// setAttributecollection is looked up only when there is something to pass; if
					// it is missing, the method returns quietly when extras are allowed and
					// otherwise throws NoSuchMethodError.
					if (attrCollectionList != null || attrCollectionAttr != null) {
						try {
							setAttributecollection = this.getClass().getMethod("setAttributecollection", new Class[]{mapClass == null ? mapClass=loadClass("java.util.Map") : mapClass });
						} catch (NoSuchMethodException e) {
							if (allowSuperfluous) {
								return;
							}
							throw new NoSuchMethodError(
									(new StringBuffer()).append(this.getClass().getName()).append(".setAttributecollection()").toString());
						}
					}

					// Leftover pairs and an attributecollection value are combined into one
					// AttributeCollection; a collection alone is cast to the setter's parameter
					// type.
					if (attrCollectionList != null) {
						if (attrCollectionAttr != null) {
							// Invoke using list of attr pair , and ATTRIBUTECOLLECTION
							setAttributecollection.invoke(this, new Object[]{new AttributeCollection(attrCollectionList.toArray(),
									(java.util.Map) (coldfusion.runtime.Cast._cast(attrCollectionAttr, mapClass == null ? mapClass=loadClass("java.util.Map") : mapClass)))});
						} else {
							// Invoke using list of attr pair
							setAttributecollection.invoke(this,
									new Object[]{new AttributeCollection(attrCollectionList.toArray())});
						}
					} else {
						if (attrCollectionAttr != null) {
							Class attrClass = getAttributeClass(tagInfo, setAttributecollection, "attributecollection",
									tagName);
							setAttributecollection.invoke(this,
									new Object[]{coldfusion.runtime.Cast._cast(attrCollectionAttr, attrClass)});
						}
					}
				}
			} catch (IllegalAttributeValueException illegalAttrEx) {
				// Attribute value errors pass through unchanged; other reflection failures are
				// wrapped in RuntimeWrapper, with the setter's own exception unwrapped from
				// InvocationTargetException.
				throw illegalAttrEx;
			} catch (IllegalArgumentException ex) {
				throw new coldfusion.util.RuntimeWrapper(ex);
			} catch (IllegalAccessException ex) {
				throw new coldfusion.util.RuntimeWrapper(ex);
			} catch (java.lang.reflect.InvocationTargetException ex) {
				if (ex.getTargetException() != null) {
					throw new coldfusion.util.RuntimeWrapper(ex.getTargetException());
				} else {
					throw new coldfusion.util.RuntimeWrapper(ex);
				}
			}
		} else {
			throw new coldfusion.compiler.validation.ArgumentAttributeIllegalvalueException(tagName);
		}
	}

	/**
	 * Every method reaching here takes one parameter, because the setter map keeps only such
	 * methods and setAttributecollection is looked up with one Map parameter.
	 */
	private final Class getAttributeClass(TagInfo tagInfo, java.lang.reflect.Method method, String attrName, String tagName) {
		Class[] types = method.getParameterTypes();
		if (types.length == 1) {
			return types[0];
		} else {
			throw new coldfusion.compiler.TagAttributeNotFoundException(tagInfo, attrName);
		}
	}

	/**
	 * Case-insensitive match on the attribute name; null when the tag lists no such attribute or
	 * no attributes at all.
	 */
	private final TagAttributeInfo getAttributeInfo(TagInfo tagInfo, String attrName) {
		TagAttributeInfo[] attrs = tagInfo.getAttributes();
		for (int i = 0; (attrs != null) && (i < attrs.length); i++) {
			if (attrs[i].getName().equalsIgnoreCase(attrName)) {
				return attrs[i];
			}
		}
		return null;
	}

	/**
	 * Collects public methods whose names start with "set" in any case and take exactly one
	 * parameter. Methods declared by TagSupport or its supertypes are left out, but those declared
	 * in GenericTag or subclasses, such as setPageContext, stay in. For overloaded names, the last
	 * one in getMethods() order wins.
	 */
	private final Map getSetMethodMap() {
		Map setMethodMap = new coldfusion.util.FastHashtable();
		java.lang.reflect.Method[] methods = this.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			java.lang.reflect.Method method = methods[i];
			String name = method.getName();
			if (name.toLowerCase().startsWith("set")) {
				if (!method.getDeclaringClass()
						.isAssignableFrom(tagSupportClass == null ? tagSupportClass = loadClass("javax.servlet.jsp.tagext.TagSupport")
								: tagSupportClass)) {
					Class params[] = method.getParameterTypes();
					int count = params.length;
					if (count != 1)
						continue;
					setMethodMap.put(name, method);
				}
			}
		}

		return setMethodMap;
	}

	/**
	 * Records an attribute name/value pair in the explicit attribute map. The
	 * pairs are merged into the arguments on the next call to _setArguments,
	 * take part in validation there, and are removed again before the setters
	 * are invoked.
	 */

	public final void _setExplicitAttrInAttrColl(String attrName, Object attrVal) {
		// The map is created on first use; recording the same name again replaces its value.
		if (explicitAttrMap == null) {
			explicitAttrMap = new java.util.HashMap(5);
		}
		explicitAttrMap.put(attrName, attrVal);
	}

	private boolean isAllowExtraAttributesInAttrColl() {
		// The initial value is always replaced by the server setting, which an
		// ALLOWEXTRAATTRIBUTES entry in the application's settings then overrides.
		boolean superfluous = true;

		coldfusion.server.RuntimeService runtimeSvc = coldfusion.server.ServiceFactory
				.getRuntimeService();
		superfluous = runtimeSvc.isAllowExtraAttributesInAttrColl();

		Scope scope = (Scope) fContext.hiddenScope.get("Application");

		if ((scope instanceof ApplicationScope)) {
			ApplicationScope appScope = (ApplicationScope) scope;
			Map appSpecificSettings = appScope.getApplicationSettings();
			if (appSpecificSettings != null) {
				Object allowExtraAttr = appSpecificSettings.get(ALLOW_EXTRA_ATTRIBUTES);
				if (allowExtraAttr != null) {
					superfluous = coldfusion.runtime.Cast._boolean(allowExtraAttr);
				}
			}
		}

		return superfluous;
	}

	static Class loadClass(String className) {
		try {
			// A missing class surfaces as NoClassDefFoundError, an Error rather than an exception.
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}

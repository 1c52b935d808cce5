/*
 * Turns component and interface templates into TemplateProxy objects. Each resolution starts from
 * a path, a dotted name or a file, finds the canonical file, loads the compiled page through
 * TemplateClassLoader, fills the page metadata once and then builds the proxy by first resolving
 * the extends target, recursively. Components without an extends value get the base component
 * under WEB-INF/cftags as their parent, and interfaces without one get the base interface;
 * interfaces also merge and check the method signatures of every parent. A set of derived files or
 * paths is passed down the recursion to detect cycles, and under a security manager file lookups
 * and class loading run as privileged actions.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

public final class TemplateProxyFactory
{
  /**
   * Canonical file of the base component. It is set lazily from the servlet real path in
   * resolveComponentHelper, or by getResolvedFile when the base name is looked up, and once set
   * getResolvedFile returns it directly for the base name.
   */
  private static File baseComponentCanonicalFile = null;
  /**
   * Cached byte length of the base component file, with -1 meaning not yet read; a length of zero
   * makes resolveComponentHelper return the base proxy without running its body.
   */
  private static long baseComponentLength = -1;
  /**
   * Time in milliseconds when the base component length was last re-read; it starts at zero, so
   * the first check with an untrusted cache re-reads the length.
   */
  private static long baseCoponentLastVerifiedTime;

  public static final String BASE_COMPONENT = "/WEB-INF/cftags/component.cfc";
  public static final String BASE_COMPONENT_NAME = "WEB-INF.cftags.component";
  public static final String BASE_COMPONENT_SHORT_NAME = "component";
  public static final String BASE_INTERFACE_NAME = "WEB-INF.cftags.interface";

  /**
   * Resolves a web-relative template path, deriving the dotted name from the path itself:
   * "/app/model/user.cfc" gives "app.model.user". A path the runtime cannot map to a file raises
   * NoSuchTemplateException before any class is loaded.
   */
  public static TemplateProxy resolvePath(String path, NeoPageContext pageContext)
    throws Throwable
  {
    File resolvedFile = null;
    RuntimeService runtime = ServiceFactory.getRuntimeService();
    // With no security manager the runtime is called directly; otherwise the lookup runs through
    // doPrivileged, so the permissions of less privileged callers on the stack do not apply to the
    // file access.
    if (System.getSecurityManager() == null)
      resolvedFile = runtime.resolveTemplatePath(path);
    else
      resolvedFile = (File)AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, path));

    if (resolvedFile == null)
      throw new CfJspPage.NoSuchTemplateException(path);

    // origCFC is true, so the public methods of the whole chain are bound into the returned this
    // scope.
    return resolveName(null, pageContext, resolvedFile, componentizePath(path), true, null, null);
  }

  public static TemplateProxy resolveFile(NeoPageContext pageContext, File resolvedFile)
    throws Throwable
  {
    return resolveFile(pageContext, resolvedFile, null);
  }

  /**
   * Reaches the overload that canonicalizes the file, with a null name, so the name comes from
   * metadata or from getFullName.
   */
  public static TemplateProxy resolveFile(NeoPageContext pageContext, File resolvedFile, TemplateProxy proxyInstance)
    throws Throwable
  {
    return resolveName(proxyInstance, pageContext, resolvedFile, null, true);
  }

  public static TemplateProxy resolveFile(NeoPageContext pageContext, File resolvedFile, Map initialThis)
    throws Throwable
  {
    return resolveFile(pageContext, resolvedFile, initialThis, null);
  }

  /**
   * Canonicalizes the file before resolution so that the PATH metadata and the cycle checks use
   * canonical paths; entries of initialThis are copied only into the proxy at the root of the
   * inheritance chain.
   */
  public static TemplateProxy resolveFile(NeoPageContext pageContext, File resolvedFile, Map initialThis, TemplateProxy proxyInstance)
    throws Throwable
  {
    return resolveName(proxyInstance, pageContext, Utils.getCanonicalFile(resolvedFile), null, true, initialThis, null);
  }

  public static TemplateProxy resolveName(NeoPageContext pageContext, File resolvedFile, String fullName, boolean origCFC)
    throws Throwable
  {
    return resolveName(null, pageContext, resolvedFile, fullName, origCFC);
  }

  public static TemplateProxy resolveName(TemplateProxy proxyInstance, NeoPageContext pageContext, File resolvedFile, String fullName, boolean origCFC)
    throws Throwable
  {
    return resolveName(proxyInstance, pageContext, resolvedFile, fullName, origCFC, null);
  }

  public static TemplateProxy resolveName(NeoPageContext pageContext, File resolvedFile, String fullName, boolean origCFC, HashSet derivedClasses)
    throws Throwable
  {
    // The null proxy instance means a new TemplateProxy is created at the root of the chain, and
    // the given derivedClasses set carries the files already on the chain.
    return resolveName(null, pageContext, Utils.getCanonicalFile(resolvedFile), fullName, origCFC, null, derivedClasses);
  }

  public static TemplateProxy resolveName(TemplateProxy proxyInstance, NeoPageContext pageContext, File resolvedFile, String fullName, boolean origCFC, HashSet derivedClasses)
    throws Throwable
  {
    return resolveName(proxyInstance, pageContext, Utils.getCanonicalFile(resolvedFile), fullName, origCFC, null, derivedClasses);
  }

  private static TemplateProxy resolveName(TemplateProxy proxyInstance, NeoPageContext pageContext, File canonicalFile, String fullName, boolean origCFC, Map initialThisVars, HashSet derivedClasses)
    throws Throwable
  {
    return resolveName(proxyInstance, pageContext, canonicalFile, fullName, origCFC, initialThisVars, derivedClasses, true);
  }

  /**
   * Rebuilds the proxy of an existing instance from its own page, without loading the class again
   * or reinitializing metadata. origCFC and initializeCFC are both true, so the component body
   * runs again against the given proxy.
   */
  public static TemplateProxy resolveNameForDuplicate(TemplateProxy proxyInstance, NeoPageContext pageContext)
    throws Throwable
  {
    CfJspPage page = proxyInstance.page;
    return resolveComponentHelper(page, pageContext, new File(page.getPagePath()), null, null, true, proxyInstance, true);
  }

  /**
   * Loads the page for the canonical file, settles its dotted name and writes NAME, PATH, TYPE and
   * fullname into its metadata only once. It then hands off to the interface or component helper,
   * which recursively resolves the parents. initializeCFC false builds the chain without running
   * component bodies.
   */
  private static TemplateProxy resolveName(TemplateProxy proxyInstance, NeoPageContext pageContext, File canonicalFile, String fullName, boolean origCFC, Map initialThisVars, HashSet derivedClasses, boolean initializeCFC)
    throws Throwable
  {
    ServletContext servletContext = pageContext.getServletContext();
    CfJspPage page = getCFCInstance(servletContext, canonicalFile, fullName);
    AttributeCollection metadata = (AttributeCollection)page.getMetadata();
    // Name precedence is the argument, then metadata NAME, then the path. A name without a dot,
    // such as "user", is treated as unqualified and replaced by the name derived from the file
    // location.
    if (fullName == null)
      fullName = (String)metadata.get("NAME");
    if ((fullName == null) || (fullName.indexOf('.') == -1))
      fullName = getFullName(canonicalFile, pageContext, false);

    TemplateProxy thisScope = null;
    // Double-checked initialization. The outer test avoids locking once metadata is marked
    // initialized, and the inner test under the metadata lock lets only one thread write the
    // entries. The helpers run inside the lock on first resolution because they also write EXTENDS
    // while the metadata is still uninitialized.
    if (!metadata.isMetaDataInitialized())
    {
      synchronized (metadata)
      {
        if (!metadata.isMetaDataInitialized())
        {
          metadata.put("NAME", fullName);
          metadata.put("PATH", canonicalFile.getPath());
          if ((page instanceof CFInterface))
          {
            metadata.put("TYPE", "interface");
            thisScope = resolveInterfaceHelper(page, pageContext, canonicalFile, derivedClasses, proxyInstance);
          }
          else
          {
            metadata.put("TYPE", "component");
            thisScope = resolveComponentHelper(page, pageContext, canonicalFile, initialThisVars, derivedClasses, origCFC, proxyInstance, initializeCFC);
          }
          metadata.put("fullname", fullName);
          // After this call later resolutions of the same page skip the locked block and the
          // helpers stop writing EXTENDS.
          metadata.metadataInitialized();
        }
      }
    }
    // thisScope is still null when the metadata was already initialized, either before the outer
    // test or by another thread between the two tests; the helper then runs without the lock.
    if (thisScope == null)
    {
      if ((page instanceof CFInterface))
        thisScope = resolveInterfaceHelper(page, pageContext, canonicalFile, derivedClasses, proxyInstance);
      else
        thisScope = resolveComponentHelper(page, pageContext, canonicalFile, initialThisVars, derivedClasses, origCFC, proxyInstance, initializeCFC);
    }
    // The fully qualified name is set on every resolution, including the first.
    thisScope.setCfcFullyQualifiedName(fullName);
    return thisScope;
  }

  /**
   * Under a security manager the class is loaded with privileges, and then an execute
   * FilePermission on the file is checked against the caller's context. The check is skipped when
   * the name is null or is the base component name.
   */
  private static CfJspPage getCFCInstance(ServletContext servletContext, File canonicalFile, String fullName)
    throws Exception
  {
    CfJspPage page = null;
    if (System.getSecurityManager() != null)
    {
      page = (CfJspPage)AccessController.doPrivileged(new TemplateClassLoaderPrivilege(servletContext, canonicalFile, null));

      if ((fullName != null) && (!fullName.equals("WEB-INF.cftags.component")))
        AccessController.checkPermission(new FilePermission(canonicalFile.getPath(), "execute"));
    }
    else
    {
      page = TemplateClassLoader.newInstance(servletContext, canonicalFile.getPath(), null);
    }
    return page;
  }

  /**
   * Builds the component proxy parent first. The recursive resolveName for the parent returns a
   * proxy that already holds every ancestor's methods, then this page is set on it and its body
   * runs. There are three cases: an explicit extends, the implicit base component, or the root of
   * the chain, where a proxy is reused or created.
   */
  private static TemplateProxy resolveComponentHelper(CfJspPage page, NeoPageContext pageContext, File resolvedFile, Map initialThisVars, HashSet derivedClasses, boolean origCFC, TemplateProxy proxyInstance, boolean initializeCFC)
    throws Throwable
  {
    TemplateProxy thisScope = null;
    AttributeCollection metadata = (AttributeCollection)page.getMetadata();
    String fullName = (String)metadata.get("NAME");
    String superPage = page.getExtends();
    boolean checkModified = true;
    TemplateProxyDependencyCache depCache = TemplateProxyDependencyCache.getInstance();
    Map superMeta = null;
    boolean superReloaded = false;
    // A component whose short name equals its extends value, compared case-insensitively, extends
    // itself: "app.Foo" extending "foo" raises RecursiveDefinitionException.
    if (fullName != null)
    {
      String shortName = fullName;
      int dot = fullName.lastIndexOf('.');
      if (dot != -1)
        shortName = fullName.substring(dot + 1);
      if (shortName.equalsIgnoreCase(superPage))
        throw new RecursiveDefinitionException(fullName);
    }
    if (superPage != null)
    {
      if (derivedClasses == null)
        derivedClasses = new HashSet();
      // The set is shared by the whole recursive component chain and records each file on it, so a
      // parent file already present means a cycle such as A extends B extends A.
      derivedClasses.add(resolvedFile);
      File superFile = null;
      // Once metadata is initialized, EXTENDS holds the parent's metadata map, whose PATH and NAME
      // let later resolutions skip the path lookup. superReloaded records that this shortcut was
      // taken, which drives the method snapshot further down.
      Object extendsMeta = metadata.get("EXTENDS");
      if ((extendsMeta instanceof Map))
      {
        superMeta = (Map)extendsMeta;
        String metaPath = (String)superMeta.get("PATH");
        String metaName = (String)superMeta.get("NAME");
        if (metaPath != null)
        {
          superFile = new File(metaPath);
          superPage = metaName;
          superReloaded = true;
        }
      }
      if (superFile == null)
      {
        Object[] superInfo = null;
        try
        {
          superInfo = resolveSuperPath(resolvedFile, superPage, fullName, pageContext);
        }
        catch (InvalidComponentNameException e)
        {
          // A dotted name that starts or ends with a dot is reported as an invalid super name for
          // this component.
          InterfaceRuntimeExceptions.throwInvalidSuperNameException(superPage, fullName);
        }
        superFile = (File)superInfo[0];
        // The qualified name from resolveSuperPath is used only when it could be built from the
        // child's package; otherwise the extends value is kept as written.
        superPage = superInfo[1] == null ? superPage : (String)superInfo[1];
      }
      if (derivedClasses.contains(superFile))
        throw new RecursiveDefinitionException(superPage);

      // The parent is resolved into the same proxyInstance with origCFC true, so the whole chain
      // fills one proxy object and initialThisVars reach the root.
      thisScope = resolveName(proxyInstance, pageContext, Utils.getCanonicalFile(superFile), superPage, true, initialThisVars, derivedClasses, initializeCFC);

      // A component may only extend a component; a parent page that is a CFInterface raises the
      // extends-interface error.
      if ((thisScope.page instanceof CFInterface))
        InterfaceRuntimeExceptions.throwComponentExtendsInterfaceException(fullName, superPage);
      String pagePath = page.getPagePath();
      String superPagePath = thisScope.page.getPagePath();
      // The first time this child and parent pair is seen, the parent is flagged as changed and
      // the pair is recorded with a verified time of 0.
      if (!depCache.hasDepedencyInfo(pagePath, superPagePath))
      {
        thisScope.setParentComponentChanged(true);
        depCache.setDependencyInfo(pagePath, superPagePath, 0L);
      }
      // A change in the interfaces implemented along the chain also flags the parent, and the
      // interface implementation is then verified against the current methods.
      if (thisScope.implementedInterfacesChanged(pageContext))
        thisScope.setParentComponentChanged(true);
      thisScope.verifyInterfacesImpl(pageContext);
      // On the lookup path the parent's metadata is stored as EXTENDS, but only while this page's
      // metadata is still being built.
      if (superMeta == null)
      {
        superMeta = (Map)thisScope.page.getMetadata();
        if (!metadata.isMetaDataInitialized())
          metadata.put("EXTENDS", superMeta);
      }
    } else if (((page instanceof CFComponent)) && (!"WEB-INF.cftags.component".equals(fullName)))
    {
      // Implicit parent: every CFComponent except the base itself gets the base component as
      // parent. Its canonical file is computed once from the servlet real path and kept in the
      // static field.
      if (baseComponentCanonicalFile == null)
      {
        baseComponentCanonicalFile = new File(pageContext.getServletContext().getRealPath("/WEB-INF/cftags/component.cfc")).getCanonicalFile();
      }
      // The base is resolved with origCFC false and a fresh cycle set; its public methods still
      // reach this, because the child's own setup pass iterates every variable of the shared
      // scope.
      thisScope = resolveName(proxyInstance, pageContext, baseComponentCanonicalFile, "WEB-INF.cftags.component", false, initialThisVars, null, initializeCFC);

      if (!metadata.isMetaDataInitialized())
        metadata.put("EXTENDS", thisScope.page.getMetadata());
    }
    else
    {
      // Root of the chain: the caller's proxy is reused when given, so duplicates and preset
      // proxies keep the same object, and initialThisVars are copied in only here.
      if (proxyInstance != null)
        thisScope = proxyInstance;
      else {
        thisScope = new TemplateProxy();
      }
      if (initialThisVars != null)
        thisScope.putAll(initialThisVars);
      if (!metadata.isMetaDataInitialized())
        if ((page instanceof CFComponent))
          metadata.put("NAME", "WEB-INF.cftags.component");
      // No modification check is done for the root of the chain.
      checkModified = false;
    }
    thisScope.setPage(page);
    // An empty base component file is not run: the proxy is returned with only the page set,
    // skipping the super scope, the initialization and the dependency checks.
    if (("WEB-INF.cftags.component".equals(fullName)) && (isBaseComponentEmpty()))
    {
      return thisScope;
    }
    // The parent's methods are copied into the SUPER struct before this page registers its own, so
    // super.foo() still reaches the parent's foo after this page replaces it.
    VariableScope superScope = new VariableScope();
    SuperScope superStruct = new SuperScope();
    Variable superVar = superScope.bind("SUPER");
    superVar.setValue(superStruct);
    HashMap excludeReload = null;
    Iterator iterator = thisScope.varScope.getBacking().values().iterator();
    while (iterator.hasNext())
    {
      Variable variable = (Variable)iterator.next();
      Object value = variable.getValue();
      if ((value instanceof UDFMethod))
      {
        superStruct.put(variable.name, value);
        // On the cached-metadata path, every method already present before this page registers is
        // remembered by hashCode; setupThisAndSuper then keeps the existing super scope of those
        // methods and gives the new one to methods that appear later.
        if (superReloaded)
        {
          if (excludeReload == null)
            excludeReload = new HashMap();
          excludeReload.put(new Integer(value.hashCode()), value);
        }
      }
    }
    // initialize and registerUDFs come before the first setup pass, so methods present in the
    // variables scope at that point get their super scope before the body runs.
    thisScope.page.initialize(pageContext, null);
    thisScope.page.registerUDFs();
    VariableScope scope = thisScope.page.pageContext.getVariableScope();
    FusionContext ctx = FusionContext.getCurrent();
    // forIncluded false: every variable in the scope is examined.
    setupThisAndSuper(thisScope, excludeReload, superScope, origCFC, false);

    // The page's variables scope becomes the active scope for the body, with the builtin scopes
    // set on the page context before and after the push.
    if (scope != null)
    {
      thisScope.page.pageContext.SymTab_setBuiltinCFScopes(ctx.hiddenScope);
      ctx.SymTab_pushActiveScope(scope);
      thisScope.page.pageContext.SymTab_setBuiltinCFScopes(ctx.hiddenScope);
    }
    // Each push here is undone in the finally block in reverse order; without it, a failing body
    // would leave this page's super, local and whitespace settings on the stacks of the shared
    // context.
    page.pageContext.pushSuperScope(superScope);
    page.pageContext.pushNewFunctionLocalScope();
    RuntimeService runtime = ServiceFactory.getRuntimeService();
    thisScope.page.pageContext.pushWSManagementSetting(runtime.getWhitespace());
    try
    {
      // With initializeCFC false, as in createTemplateProxyForMetaData, the scopes are set up but
      // the component body is not run.
      if (initializeCFC)
        thisScope.filterChain.invoke(ctx);
    }
    finally
    {
      page.pageContext.popFunctionLocalScope();
      page.pageContext.popSuperScope();
      if (scope != null)
        ctx.SymTab_popActiveScope();
      thisScope.page.pageContext.popWSManagementSetting();
    }
    // Second pass with forIncluded true: it skips variables whose names are already keys of this,
    // and handles the rest, which gives a super scope and this binding to methods the body added.
    setupThisAndSuper(thisScope, excludeReload, superScope, origCFC, true);
    // The modification check only matters when the chain implements an interface, and a trusted
    // cache turns it off.
    if ((runtime.isTrustedCache()) || (!thisScope.doesThisOrParentImplementAnyInterface()))
    {
      checkModified = false;
    }
    // A never-seen page is flagged and recorded. Otherwise a modification time of zero or less, or
    // one after the last verification, flags a change: verified at 1000 and modified at 2000 flags
    // it.
    if (checkModified)
    {
      String pagePath = page.getPagePath();
      if (!depCache.hasDepedencyInfo(pagePath, pagePath))
      {
        thisScope.setParentComponentChanged(true);
        depCache.setDependencyInfo(pagePath, pagePath, 0L);
      }
      else
      {
        long lastVerifiedTime = depCache.getSuperLastVerifiedTime(pagePath, pagePath);
        long lastModifiedTime = TemplateClassLoader.getLastModifiedTime(pagePath);
        if ((lastModifiedTime <= 0L) || (lastVerifiedTime < lastModifiedTime))
          thisScope.setParentComponentChanged(true);
      }
    }
    return thisScope;
  }

  /**
   * Reading the file length may need file permission, so under a security manager the check runs
   * as a privileged action.
   */
  private static boolean isBaseComponentEmpty()
  {
    if (System.getSecurityManager() == null) {
      return _isBaseComponentEmpty();
    }
    Boolean isEmpty = (Boolean)AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run() {
        return TemplateProxyFactory._isBaseComponentEmpty() ? Boolean.TRUE : Boolean.FALSE;
      }
    });
    return isEmpty.booleanValue();
  }

  /**
   * The first call reads the length. With a trusted cache the length is never read again, so
   * emptiness is decided once.
   */
  private static boolean _isBaseComponentEmpty()
  {
    if (baseComponentLength == -1L)
      baseComponentLength = baseComponentCanonicalFile.length();
    if (ServiceFactory.getRuntimeService().isTrustedCache())
    {
      return baseComponentLength == 0L;
    }
    // re-read the file length at most every three seconds
    if (System.currentTimeMillis() - baseCoponentLastVerifiedTime > 3000L)
    {
      if (baseComponentLength != -1L)
        baseComponentLength = baseComponentCanonicalFile.length();
      baseCoponentLastVerifiedTime = System.currentTimeMillis();
    }
    return baseComponentLength == 0L;
  }

  /**
   * Finds the parent of a child file. An unqualified name first looks for "<name>.cfc" next to the
   * child: "app.model.User" extending "Base" gives "app.model.Base". If the child has no package
   * or no name, the second element is null and the caller keeps the name as written. Dotted names,
   * and names with no sibling file, go through getResolvedFile.
   */
  private static Object[] resolveSuperPath(File childFile, String superName, String childFullName, NeoPageContext pageContext)
    throws Throwable
  {
    String superFullName = null;
    File superFile;
    if (superName.indexOf('.') == -1)
    {
      superFile = new File(childFile.getParentFile(), new StringBuffer().append(superName).append(".cfc").toString());
      if (superFile.exists())
      {
        superFile = Utils.getCanonicalFile(superFile);
        int dot = childFullName != null ? childFullName.lastIndexOf('.') : -1;
        if (dot != -1)
          superFullName = new StringBuffer().append(childFullName.substring(0, dot)).append('.').append(superName).toString();
      }
      else {
        superFile = getResolvedFile(superName, pageContext);
      }
    }
    else
    {
      superFile = getResolvedFile(superName, pageContext);
    }
    return new Object[] { superFile, superFullName };
  }

  /**
   * Builds an interface proxy by copying in the non-private methods of every parent interface.
   * Methods defined by more than one interface must match, or a mismatch error is raised. The
   * parents are resolved through InterfaceTemplateProxyCache, and each one's metadata replaces its
   * entry in the EXTENDS collection.
   */
  private static TemplateProxy resolveInterfaceHelper(CfJspPage page, NeoPageContext pageContext, File resolvedFile, HashSet derivedClasses, TemplateProxy proxyInstance)
    throws Throwable
  {
    TemplateProxy thisProxy = null;
    TemplateProxyDependencyCache depCache = TemplateProxyDependencyCache.getInstance();
    AttributeCollection metadata = (AttributeCollection)page.getMetadata();
    String fullName = (String)metadata.get("NAME");
    String superPage = page.getExtends();
    // The short name is used in the self-extension check further down.
    String shortName = fullName;
    if (fullName != null)
    {
      int dot = fullName.lastIndexOf('.');
      if (dot != -1)
        shortName = fullName.substring(dot + 1);
    }
    if (proxyInstance != null)
      thisProxy = proxyInstance;
    else
      thisProxy = new TemplateProxy();
    thisProxy.setPage(page);
    // The interface's own methods are registered before the method list is read for the signature
    // map.
    thisProxy.page.registerUDFs();
    // Every interface except the base one implicitly extends the base interface, so this branch is
    // taken for all of them.
    if ((superPage == null) && (!"WEB-INF.cftags.interface".equals(fullName)))
    {
      superPage = "WEB-INF.cftags.interface";
      if (!metadata.isMetaDataInitialized())
        metadata.put("EXTENDS", superPage);
    }

    if (superPage != null)
    {
      if (derivedClasses == null)
        derivedClasses = new HashSet();
      // Here the cycle set holds path strings, and each parent gets its own copy, so two parents
      // that share an ancestor are not mistaken for a cycle.
      derivedClasses.add(resolvedFile.getPath());
      // upper-cased method name -> { method, list of interfaces defining it }
      HashMap methodsMap = new HashMap();
      ArrayList pageMethods = thisProxy.getMethods();
      Iterator methodIterator = pageMethods.iterator();
      while (methodIterator.hasNext())
      {
        UDFMethod method = (UDFMethod)methodIterator.next();
        ArrayList definingInterfaces = new ArrayList();
        definingInterfaces.add(fullName);
        methodsMap.put(method.getName().toUpperCase(), new Object[] { method, definingInterfaces });
      }

      // EXTENDS is a comma list string on first resolution; it becomes an AttributeCollection
      // keyed by parent name, with Boolean.FALSE as a placeholder until the parent is resolved.
      Object parentInfo = metadata.get("EXTENDS");
      if (!(parentInfo instanceof AttributeCollection))
      {
        String extendsList = (String)parentInfo;
        // "IA, IB" gives the keys "IA" and "IB" after trimming; a value with no tokens is reported
        // as an invalid super name.
        StringTokenizer tokenizer = new StringTokenizer(extendsList, ",");
        if (tokenizer.countTokens() == 0)
          InterfaceRuntimeExceptions.throwInvalidSuperNameException("", fullName);
        parentInfo = new AttributeCollection();
        if (!metadata.isMetaDataInitialized())
          metadata.put("EXTENDS", parentInfo);
        while (tokenizer.hasMoreTokens())
        {
          String superName = tokenizer.nextToken();
          if ((superName.equalsIgnoreCase("WEB-INF.cftags.component")) || (superName.equalsIgnoreCase("component")))
            InterfaceRuntimeExceptions.throwInterfaceExtendsComponentException(fullName, superName);

          ((AttributeCollection)parentInfo).put(superName.trim(), Boolean.FALSE);
        }
      }
      InterfaceTemplateProxyCache proxyCache = InterfaceTemplateProxyCache.getInstance();
      AttributeCollection superAttributes = (AttributeCollection)parentInfo;
      Enumeration superNames = superAttributes.keys();
      while (superNames.hasMoreElements())
      {
        String superName = (String)superNames.nextElement();
        if (shortName.equalsIgnoreCase(superName))
          throw new RecursiveDefinitionException(fullName);
        Object value = superAttributes.get(superName);
        HashSet parentDerivedClasses = new HashSet();
        parentDerivedClasses.addAll(derivedClasses);
        File superFile;
        String superFullName;
        String superFullPath;
        // A Boolean placeholder means the parent still needs a path lookup; otherwise the value is
        // parent metadata already holding PATH and NAME.
        if ((value instanceof Boolean))
        {
          Object[] superInfo = null;
          try
          {
            superInfo = resolveSuperPath(resolvedFile, superName, fullName, pageContext);
          }
          catch (InvalidComponentNameException e)
          {
            InterfaceRuntimeExceptions.throwInvalidSuperNameException(superName, fullName);
          }
          catch (CfJspPage.NoSuchTemplateException e)
          {
            InterfaceRuntimeExceptions.throwInvalidSuperNameException(superName, fullName);
          }

          superFile = (File)superInfo[0];
          superFullName = superInfo[1] == null ? superName : (String)superInfo[1];

          superFullPath = superFile.getPath();
        }
        else
        {
          AttributeCollection superMeta = (AttributeCollection)value;
          superFullPath = (String)superMeta.get("PATH");
          superFullName = (String)superMeta.get("NAME");
          superFile = new File(superFullPath);
        }
        if (parentDerivedClasses.contains(superFile.getPath()))
          throw new RecursiveDefinitionException(superFullPath);

        // A cached parent proxy is discarded only when its template is reported unchanged and one
        // of its own parents reports a change; otherwise the cached proxy is used when present.
        TemplateProxy superProxy = proxyCache.getTemplateProxy(superFullPath);
        if ((superProxy != null) && (!proxyCache.isTemplateChanged(superFullPath)) && (superProxy.isParentInterfaceChanged(pageContext, parentDerivedClasses)))
        {
          superProxy = null;
        }
        if (superProxy == null)
        {
          // A missing or discarded parent is resolved with origCFC false and cached under its path
          // with the current time.
          superProxy = resolveName(null, pageContext, superFile, superFullName, false, null, parentDerivedClasses);

          proxyCache.setTemplateProxy(superFullPath, superProxy, Calendar.getInstance().getTime().getTime());
        }
        if ((superProxy.page instanceof CFComponent))
          InterfaceRuntimeExceptions.throwInterfaceExtendsComponentException(fullName, superFullName);

        // Records the child and parent dependency with a verified time of 0 the first time the
        // pair is seen.
        if (!depCache.hasDepedencyInfo(page.getPagePath(), superProxy.page.getPagePath()))
        {
          depCache.setDependencyInfo(page.getPagePath(), superProxy.page.getPagePath(), 0L);
        }

        // For each non-private parent method: a name already in the map must match its recorded
        // signature, and a new name is recorded with this parent as its definer. Either way the
        // parent's method is then bound into this proxy, replacing any entry with the same name.
        Enumeration names = superProxy.varScope.getNames();
        while (names.hasMoreElements())
        {
          String name = (String)names.nextElement();
          Object varValue = superProxy.varScope.get(name);
          if ((varValue instanceof UDFMethod))
          {
            UDFMethod function = (UDFMethod)varValue;
            if (!"private".equalsIgnoreCase(function.getAccess()))
            {
              String functionName = function.getName().toUpperCase();
              if (methodsMap.containsKey(functionName))
              {
                Object[] methodInfo = (Object[])methodsMap.get(functionName);
                UDFMethod interfaceMethod = (UDFMethod)methodInfo[0];
                try
                {
                  interfaceMethod.verifyInterfaceMethodImpl(function, superProxy.getName(), thisProxy.getName());
                }
                catch (Throwable e)
                {
                  // The error lists the interfaces that declared the method, joined with commas,
                  // for example "app.IA,app.IB".
                  ArrayList interfaceNames = (ArrayList)methodInfo[1];
                  StringBuffer interfaces = new StringBuffer();
                  for (int k = 0; k < interfaceNames.size(); k++)
                  {
                    if (k != 0)
                      interfaces.append(',');
                    interfaces.append(interfaceNames.get(k).toString());
                  }

                  InterfaceRuntimeExceptions.throwInterfaceMethodsMismatch(functionName, interfaces.toString(), superName);
                }
              }
              else
              {
                ArrayList interfaceList = new ArrayList();
                interfaceList.add(superName);
                methodsMap.put(functionName.toUpperCase(), new Object[] { function, interfaceList });
              }
              Variable variable = thisProxy.varScope.bind(name);
              variable.setValue(varValue);
            }
          }
        }

        // Replaces the placeholder with the parent's metadata, so resolutions after metadata
        // initialization take the PATH and NAME branch.
        superAttributes.put(superName, superProxy.getMetadata());
      }
    }

    thisProxy.page.initialize(pageContext, null);
    return thisProxy;
  }

  /**
   * Resolves a named parent relative to a child proxy, using the child's metadata for the
   * directory and package. Interfaces come from InterfaceTemplateProxyCache by path; components
   * are resolved with a fresh cycle set.
   */
  public static TemplateProxy resolveSuperName(String superName, TemplateProxy childProxy, NeoPageContext pageContext, boolean origCFC, boolean isInterface)
    throws Throwable
  {
    String fullSuperName = superName;
    TemplateProxy superProxy = null;
    File superFile;
    if (fullSuperName.indexOf('.') == -1)
    {
      Map childMeta = (Map)childProxy.page.getMetadata();
      String childName = (String)childMeta.get("NAME");
      String childPath = (String)childMeta.get("PATH");
      File childFile = new File(childPath);
      superFile = new File(childFile.getParentFile(), new StringBuffer().append(fullSuperName).append(".cfc").toString());
      if (superFile.exists())
      {
        superFile = Utils.getCanonicalFile(superFile);
        int dot = childName.lastIndexOf('.');
        if (dot != -1)
          fullSuperName = new StringBuffer().append(childName.substring(0, dot)).append('.').append(fullSuperName).toString();
      }
      else {
        superFile = getResolvedFile(fullSuperName, pageContext);
      }
    }
    else {
      superFile = getResolvedFile(fullSuperName, pageContext);
    }
    if (isInterface) {
      superProxy = InterfaceTemplateProxyCache.getInstance().getTemplateProxyFromPath(superFile.getPath(), pageContext, null);
    }
    else
    {
      superProxy = resolveName(null, pageContext, superFile, fullSuperName, origCFC, null, null);
    }return superProxy;
  }

  /**
   * Sets the super scope of methods in the proxy's variables scope and, when origCFC is set, binds
   * the non-private ones into this. With forIncluded true, names already present in this are
   * skipped.
   */
  private static void setupThisAndSuper(TemplateProxy thisScope, HashMap excludeReload, VariableScope superScope, boolean origCFC, boolean forIncluded)
  {
    Iterator iterator = thisScope.varScope.getBacking().values().iterator();
    while (iterator.hasNext())
    {
      Variable variable = (Variable)iterator.next();
      if ((!forIncluded) || (!thisScope.containsKey(variable.name)))
      {
        Object value = variable.getValue();
        if ((value instanceof UDFMethod))
        {
          UDFMethod function = (UDFMethod)value;
          // A method gets this super scope when it has none, or when a snapshot exists and the
          // method was not in it.
          if ((function.getSuperScope() == null) || ((excludeReload != null) && (!excludeReload.containsKey(new Integer(function.hashCode())))))
          {
            function.setSuperScope(superScope);
          }
          // Private methods never reach this, and with origCFC false no binding happens at all.
          if ((origCFC) && (!"private".equalsIgnoreCase(function.getAccess())))
          {
            Variable thisVar = thisScope.bindInternal(variable.name);
            thisVar.set(function);
          }
        }
      }
    }
  }

  /**
   * Converts a slash path to a dotted name. On Windows "\app\model\" becomes "app/model/", the
   * leading and trailing slashes are removed and the result is "app.model". A trailing ".cfc" is
   * stripped, and repeated slashes are collapsed first, so "a//b.cfc" gives "a.b".
   */
  private static String componentizePath(String path)
  {
    String result = path;
    if (File.separatorChar == '\\')
      result = result.replace('\\', '/');
    if (result.startsWith("/"))
      result = result.substring(1);
    if (result.endsWith("/"))
      result = result.substring(0, result.length() - 1);
    else if (result.endsWith(".cfc"))
      result = result.substring(0, result.length() - 4);
    while (result.indexOf("//") != -1)
      result = Utils.substitute(result, "//", "/");
    return result.replace('/', '.');
  }

  /**
   * Derives a dotted name from a physical path, first relative to the web root and then through
   * mappings. Application mappings are checked first, and server mappings only when none matched.
   * With the root "/var/www", "/var/www/app/User.cfc" gives "app.User"; with the mapping "/lib" to
   * "/opt/lib", "/opt/lib/util/Str.cfc" gives "lib.util.Str".
   */
  public static String getFullName(File cfcCanonicalFile, PageContext pageContext, boolean ignoreMappings)
    throws IOException
  {
    String canonicalPath = cfcCanonicalFile.getPath();
    String canonicalPathLower = canonicalPath.toLowerCase().replace('\\', '/');
    RuntimeService runtime = ServiceFactory.getRuntimeService();

    Map mappings = runtime.getMappings();
    Map appMappings = FusionContext.getCurrent().getApplicationCustomMappings();

    boolean found = false;
    String virtPath = "/";
    String relPath = "";
    ServletContext servletContext = pageContext.getServletContext();
    String root = servletContext.getRealPath(virtPath);
    String comparePath = canonicalPath;
    String compareRoot = root;
    // On Windows the web root prefix is compared case-insensitively; mapping prefixes are always
    // compared lowercased with forward slashes.
    if (SystemInfo.isWindows()) {
      comparePath = canonicalPath.toLowerCase();
      compareRoot = root.toLowerCase();
    }

    if (comparePath.startsWith(compareRoot))
    {
      found = true;
      relPath = canonicalPath.substring(root.length());
    }

    boolean appMappingFound = false;
    if (!ignoreMappings)
    {
      if (appMappings != null)
      {
        Iterator iterator = appMappings.keySet().iterator();
        while (iterator.hasNext())
        {
          String mappedVirtPath = (String)iterator.next();
          String mappedPhysPath = (String)appMappings.get(mappedVirtPath);
          // virtPath starts as "/", so any non-empty mapping can match, and a later match needs a
          // virtual path at least as long as the current one; among equal lengths, the last one
          // iterated wins.
          if ((canonicalPathLower.startsWith(mappedPhysPath.toLowerCase().replace('\\', '/'))) && (mappedVirtPath.length() >= virtPath.length()))
          {
            appMappingFound = true;
            virtPath = mappedVirtPath;
            relPath = canonicalPath.substring(mappedPhysPath.length());
          }
        }

      }

      if (!appMappingFound)
      {
        Iterator iterator = mappings.keySet().iterator();
        while (iterator.hasNext())
        {
          String mappedVirtPath = (String)iterator.next();
          String mappedPhysPath = (String)mappings.get(mappedVirtPath);
          if ((canonicalPathLower.startsWith(mappedPhysPath.toLowerCase().replace('\\', '/'))) && (mappedVirtPath.length() >= virtPath.length()))
          {
            found = true;
            virtPath = mappedVirtPath;
            relPath = canonicalPath.substring(mappedPhysPath.length());
          }
        }
      }
    }

    String fullName = null;
    if ((found) || (appMappingFound))
    {
      virtPath = componentizePath(virtPath);
      relPath = componentizePath(relPath);
      // The root maps to an empty virtual path, so no leading dot is added.
      fullName = new StringBuffer().append(virtPath).append(virtPath.length() == 0 ? "" : ".").append(relPath).toString();
    } else {
      // Outside the root and every mapping, the runtime's tag name is used, and failing that the
      // file name alone: "User.cfc" gives "User".
      fullName = runtime.getFullTagName(servletContext, canonicalPath);
      if (fullName == null) {
        fullName = componentizePath(cfcCanonicalFile.getName());
      }
    }
    return fullName;
  }

  /**
   * Maps a dotted name to a file, rejecting names that start or end with a dot, such as ".a" or
   * "a.". It tries "/a/b/c.cfc" as a template path first and then a name lookup with the ".cfc"
   * extension. The bare name "component", in any case, falls back to the base component, and a
   * resolved base file is cached in the static field.
   */
  public static File getResolvedFile(String fullName, NeoPageContext pageContext) throws Throwable
  {
    if (("WEB-INF.cftags.component".equals(fullName)) && (baseComponentCanonicalFile != null))
      return baseComponentCanonicalFile;
    File path;
    if ((fullName.indexOf('.') != 0) && (fullName.lastIndexOf('.') != fullName.length() - 1))
    {
      RuntimeService runtime = ServiceFactory.getRuntimeService();
      if (System.getSecurityManager() == null)
      {
        path = runtime.resolveTemplatePath(new StringBuffer().append('/').append(fullName.replace('.', '/')).append(".cfc").toString());
        if (path == null)
          path = runtime.resolveTemplateName(fullName, ".cfc");
      }
      else {
        path = (File)AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, new StringBuffer().append('/').append(fullName.replace('.', '/')).append(".cfc").toString()));

        if (path == null) {
          path = (File)AccessController.doPrivileged(new ResolveTemplateNamePrivilege(runtime, pageContext, fullName, ".cfc"));
        }
      }

      if (path == null)
      {
        if (!fullName.equalsIgnoreCase("component"))
          throw new CfJspPage.NoSuchTemplateException(fullName);
        path = getResolvedFile("WEB-INF.cftags.component", pageContext);
      }
      if ("WEB-INF.cftags.component".equals(fullName))
      {
        baseComponentCanonicalFile = path;
      }
    }
    else
    {
      throw new InvalidComponentNameException(fullName);
    }
    return path;
  }

  /**
   * Resolves a name relative to a referencing proxy. Without a dot, the lowercased file name is
   * tried next to the referencing file, and then, except on Windows, the exact case. The package
   * comes from the referencing name: "app.model.Order" with "Item" gives "app.model.item" when
   * item.cfc exists, and "app.model.Item" when only Item.cfc does.
   */
  public static TemplateProxy resolveName(String name, TemplateProxy ref, NeoPageContext pageContext) throws Throwable
  {
    File path = null;
    File refFile;
    String refFullName;
    if (name.indexOf('.') == -1)
    {
      Map refMetadata = (Map)ref.getMetadata();
      refFile = new File((String)refMetadata.get("path"));
      boolean usingRealName = false;
      path = new File(refFile.getParentFile(), new StringBuffer().append(name.toLowerCase()).append(".cfc").toString());
      if ((!path.exists()) && (!SystemInfo.isWindows()))
      {
        usingRealName = true;
        path = new File(refFile.getParentFile(), new StringBuffer().append(name).append(".cfc").toString());
      }
      if (path.exists())
      {
        refFullName = (String)refMetadata.get("name");
        if (SystemInfo.isWindows())
        {
          // On Windows the real case of the name is taken from the canonical file.
          name = Utils.getCanonicalFile(path).getName();
          name = name.substring(0, name.lastIndexOf('.'));
          usingRealName = true;
        }
        int dot = refFullName.lastIndexOf('.');
        if (dot != -1)
          name = new StringBuffer().append(refFullName.substring(0, dot)).append('.').append(usingRealName ? name : name.toLowerCase()).toString();
        return resolveName(pageContext, path, name, true);
      }
    }

    // Dotted names, and unqualified names with no sibling file, are resolved globally.
    path = getResolvedFile(name, pageContext);
    return resolveName(pageContext, path, name, true);
  }

  public static TemplateProxy resolveName(String name, NeoPageContext pageContext)
    throws Throwable
  {
    return resolveName(name, pageContext, null);
  }

  /**
   * Builds a proxy for metadata only: initializeCFC false keeps the component body from running.
   */
  public static TemplateProxy createTemplateProxyForMetaData(String name, NeoPageContext pageContext)
    throws Throwable
  {
    Object[] retValue = getTemplateFileHelper(name, pageContext);
    File path = (File)retValue[0];
    Object fullNameObj = retValue[1];
    String fullName = fullNameObj == null ? null : fullNameObj.toString();
    return resolveName(null, pageContext, path, fullName, true, null, null, false);
  }

  /**
   * When the slash path lookup found the file, the name is null and comes from metadata or the
   * path; otherwise the name as given is kept, and dupProxy receives the result in either case.
   */
  public static TemplateProxy resolveName(String name, NeoPageContext pageContext, TemplateProxy dupProxy)
    throws Throwable
  {
    Object[] retValue = getTemplateFileHelper(name, pageContext);
    File path = (File)retValue[0];
    Object fullNameObj = retValue[1];
    TemplateProxy tp;

    if (fullNameObj != null)
      tp = resolveName(dupProxy, pageContext, path, fullNameObj.toString(), true, null, null);
    else
      tp = resolveFile(pageContext, path, dupProxy);

    return tp;
  }

  /**
   * Returns the file and, only when the direct lookup failed, the given name as its full name.
   * Names starting or ending with a dot raise InvalidComponentNameException. The first lookup uses
   * "a/b/c.cfc" without a leading slash, and getResolvedFile handles the fallback.
   */
  private static Object[] getTemplateFileHelper(String name, NeoPageContext pageContext)
    throws Throwable
  {
    File path = null;
    String fullName = null;
    String compName = name.replace('.', '/');
    if ((name.indexOf('.') != 0) && (name.lastIndexOf('.') != name.length() - 1))
    {
      RuntimeService runtime = ServiceFactory.getRuntimeService();
      if (System.getSecurityManager() == null)
      {
        path = runtime.resolveTemplatePath(new StringBuffer().append(compName).append(".cfc").toString());
      }
      else path = (File)AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, new StringBuffer().append(compName).append(".cfc").toString()));

      if (path == null)
      {
        path = getResolvedFile(name, pageContext);
        fullName = name;
      }
    } else {
      throw new InvalidComponentNameException(name);
    }
    return new Object[] { path, fullName };
  }

  public static File getTemplateFile(String name, NeoPageContext pageContext)
    throws Throwable
  {
    Object[] retValue = getTemplateFileHelper(name, pageContext);
    return (File)retValue[0];
  }

  /**
   * Only component proxies are verified; interface proxies pass unchanged.
   */
  public static void verifyInterfaceImplementation(TemplateProxy proxy, NeoPageContext pageContext)
    throws Throwable
  {
    if (proxy.isComponent())
      proxy.verifyInterfacesImpl(pageContext);
  }

  /**
   * Privileged action that calls the runtime's template path lookup; exceptions it throws reach
   * the caller wrapped by AccessController.
   */
  static class ResolveTemplatePathPrivilege
    implements PrivilegedExceptionAction
  {
    RuntimeService runtime;
    String path;

    ResolveTemplatePathPrivilege(RuntimeService runtime, String path)
    {
      this.runtime = runtime;
      this.path = path;
    }
    public Object run() throws Exception {
      return this.runtime.resolveTemplatePath(this.path);
    }
  }

  /**
   * Privileged action that calls the runtime's name lookup with the given extension.
   */
  static class ResolveTemplateNamePrivilege implements PrivilegedExceptionAction {
    RuntimeService runtime;
    PageContext pageContext;
    String name;
    String ext;

    ResolveTemplateNamePrivilege(RuntimeService runtime, PageContext pageContext, String name, String ext) {
      this.runtime = runtime;
      this.pageContext = pageContext;
      this.name = name;
      this.ext = ext;
    }
    public Object run() throws Exception {
      return this.runtime.resolveTemplateName(this.name, this.ext);
    }
  }

  /**
   * Privileged action that loads a page instance through TemplateClassLoader.
   */
  static class TemplateClassLoaderPrivilege implements PrivilegedExceptionAction {
    ServletContext app;
    File resolvedFile;
    VariableScope s;

    TemplateClassLoaderPrivilege(ServletContext app, File resolvedFile, VariableScope scope) {
      this.app = app;
      this.resolvedFile = resolvedFile;
      this.s = scope;
    }
    public Object run() throws Exception {
      return TemplateClassLoader.newInstance(this.app, this.resolvedFile.getPath(), this.s);
    }
  }

  /**
   * Raised for dotted names that start or end with a dot; componentName keeps the rejected name.
   */
  public static class InvalidComponentNameException extends ApplicationException
  {
    public String componentName;

    InvalidComponentNameException(String componentName)
    {
      this.componentName = componentName;
    }
  }

  /**
   * Raised on self-extension or a cycle; componentName holds the name or path at which the cycle
   * was found.
   */
  public static class RecursiveDefinitionException extends ApplicationException
  {
    public String componentName;

    RecursiveDefinitionException(String componentName)
    {
      this.componentName = componentName;
    }
  }
}

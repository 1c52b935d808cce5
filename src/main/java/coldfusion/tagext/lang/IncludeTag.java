/*
 * Runs another CFML template inside the current request as an include. setTemplate(String)
 * converts the given path to the platform separator and resolves it to a canonical file through
 * the runtime service. setTemplate(path, scope) then loads the page class, checking execute
 * permission when sandbox and JVM security are both on. It also initializes the page's own context
 * with the caller's variable, function-local, default query and thread scopes. doStartTag must
 * come after setTemplate: it registers the page's functions and invokes the page, with whitespace
 * and super-scope settings pushed around the call and popped afterwards.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.VariableScope;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;

import java.io.File;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class IncludeTag extends GenericTag {

  /**
   * Page loaded by setTemplate and run by doStartTag; releaseTag releases it but leaves this
   * reference set.
   */
  CfJspPage targetPage;
  /**
   * Context returned by targetPage.initialize; the thread scopes and whitespace settings are
   * applied to it, not to the caller's context.
   */
  NeoPageContext tagPageContext;
  RuntimeService runtime = ServiceFactory.getRuntimeService();
  /**
   * Canonical path last passed to setTemplate; reported to the debugger with each run's timing.
   */
  String canonicalLocation;

  public String getCanonicalLocation() {
    return canonicalLocation;
  }

  static public class NoSuchIncludeTemplateException extends coldfusion.runtime.MissingIncludeException {

    String tagName;

    public NoSuchIncludeTemplateException(String missingFileName, String tagName) {
      this.missingFileName = missingFileName;
      this.tagName = tagName;
    }

    public String getTagName() {
      return tagName;
    }
  }

  /**
   * Uses the current page's variable scope, so the included template shares the caller's
   * variables.
   */
  public void setTemplatePath(String canonicalPath) throws Throwable {
    setTemplate(canonicalPath, ((NeoPageContext) pageContext).getVariableScope());
  }

  /**
   * Records the path, then loads the page with the active function local scope. Unchecked
   * throwables pass through unchanged, and checked ones are wrapped in RuntimeWrapper because this
   * method declares none.
   */
  protected void setTemplate(String canonicalPath, VariableScope vs) {
      canonicalLocation = canonicalPath;
      NeoPageContext neoContext = (NeoPageContext) pageContext;
      LocalScope locscope = neoContext.getActiveFunctionLocalScope();
      try {
        // The permission check happens only when both sandbox and JVM security are enabled;
        // otherwise the page is loaded directly.
        if (ServiceFactory.getSecurityService().isSandboxSecurityEnabled() &&
            ServiceFactory.getSecurityService().isJvmSecurityEnabled()) {
          boolean access_override = false;

          //check to see if part of customtag path
          Iterator ctiterator = runtime.getCustomtags().values().iterator();
          while (ctiterator.hasNext()) {
            // This is a plain string prefix test against each registered custom tag path; the loop
            // continues after a match, and the flag stays true.
            if (canonicalPath.startsWith(ctiterator.next().toString())) {
              access_override = true;
            }
          }

          String webinf = pageContext.getServletContext().getRealPath("/WEB-INF");
          // Adds a trailing separator so the folder tests below compare whole names; for example,
          // /app/WEB-INF becomes /app/WEB-INF/, and cftags is matched as /app/WEB-INF/cftags.
          if (!webinf.endsWith(File.separator)) {
            webinf = webinf + File.separator;
          }

          //check to see if template is in /WEB-INF/cftags, /WEB-INF/debug or /WEB-INF/exception
          if (!access_override && canonicalPath.startsWith(webinf) &&
              (canonicalPath.startsWith(webinf + "exception") || canonicalPath.startsWith(webinf + "cftags") ||
               canonicalPath.startsWith(webinf + "debug"))) {
            access_override = true;
          }

          //no exceptions so check permission
          if (!access_override) {
            // Any template not exempted above must hold execute FilePermission for its canonical
            // path, or checkPermission throws an AccessControlException, which is unchecked and
            // rethrown as is.
            java.security.AccessController.checkPermission(new java.io.FilePermission(canonicalPath, "execute"));
          }

          // Loads inside doPrivileged so the loader runs with this code's permissions. A checked
          // exception from run arrives as a PrivilegedActionException and is wrapped below.
          targetPage = (CfJspPage) java.security.AccessController.doPrivileged(new TemplateClassLoaderPrivilege(application, canonicalPath, vs, locscope));
        } else {
          targetPage = TemplateClassLoader.newInstance(application, canonicalPath, vs, locscope);
        }
        // Must precede the thread-scope and whitespace steps, which all write to the context
        // returned here.
        tagPageContext = targetPage.initialize(neoContext, this);
        propagateDefaultQueryScope(tagPageContext, neoContext);
        return ;
      } catch (RuntimeException ex) {
        throw ex;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new coldfusion.util.RuntimeWrapper(ex);
      }
  }

  /**
   * Wraps TemplateClassLoader.newInstance for AccessController.doPrivileged; runtime exceptions
   * reach doPrivileged unchanged.
   */
  static class TemplateClassLoaderPrivilege implements PrivilegedExceptionAction {

    ServletContext app;
    String canonicalPath;
    VariableScope s;
    LocalScope ls;
    TemplateClassLoaderPrivilege(ServletContext app, String canonicalPath, VariableScope s, LocalScope ls) {
      this.app = app;
      this.canonicalPath = canonicalPath;
      this.s = s;
      this.ls = ls;
    }

    public Object run() throws Exception {
      try {
        return TemplateClassLoader.newInstance(app, canonicalPath, s, ls);
      } catch (RuntimeException ex) {
        throw ex;
      }
    }
  }

  /**
   * Privileged form of resolveTemplatePath, used by setTemplate(String) when a security manager is
   * installed; it returns whatever the runtime returns, including null.
   */
  static class ResolveTemplatePathPrivilege implements PrivilegedAction {

    RuntimeService runtime;
    String path;
    ResolveTemplatePathPrivilege(RuntimeService runtime, String path) {
      this.runtime = runtime;
      this.path = path;
    }

    public Object run() {
      return runtime.resolveTemplatePath(path);
    }
  }

  /**
   * Privileged form of resolveTemplateName(name, ext).
   */
  static class ResolveTemplateNamePrivilege implements PrivilegedAction {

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

    public Object run() {
      return runtime.resolveTemplateName(name, ext);
    }
  }

  /**
   * Propagates the default query scope of the parent page into
   * the page context used by the include.
   *
   * @param tagPageContext page context in the include.
   * @param pageContext    page context in the parent page.
   */
  protected void propagateDefaultQueryScope(NeoPageContext tagPageContext, NeoPageContext pageContext) {
    tagPageContext.propagateDefaultQueryScope(pageContext);
  }

  public IncludeTag() {
    super();
  }

  public void release() {
    super.release();
  }

  public void releaseTag() {
    // Does nothing when no template was ever loaded.
    if (targetPage != null) {
      targetPage.release();
      // note that the targetPage doesn't get nulled
    }
  }

  /** Clears the per-use state but leaves the included page as it is. */
  public void releaseTagWithoutReset() {
    release();
  }

  /**
   * Entry point for the template attribute. For example, with '/' as the separator, inc\head.cfm
   * becomes inc/head.cfm before resolution. A null resolution raises
   * NoSuchIncludeTemplateException with the name as given and the tag name CFINCLUDE.
   */
  public void setTemplate(String template) {

    // handle \'s the same as /'s!
    String fsTemplate = fileSystemPath(template); // normalizes separators for the platform

    File includeCanonicalFile = null;
    if (System.getSecurityManager() == null) {
      includeCanonicalFile = runtime.resolveTemplatePath(fsTemplate);
    } else {
      includeCanonicalFile = (File) java.security.AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, fsTemplate));
    }

    if (includeCanonicalFile == null) {
      throw new NoSuchIncludeTemplateException(template, "CFINCLUDE");
    }

    NeoPageContext neoContext = (NeoPageContext) pageContext;
    VariableScope vs = neoContext.getVariableScope();
    setTemplate(includeCanonicalFile.getPath(), vs);
    // Thread attribute and thread local scopes are copied only when the caller's context has them;
    // they go onto tagPageContext, which setTemplate has just assigned.
    Scope threadAttributeScope = neoContext.getThreadAttributeScope();
    if (threadAttributeScope != null) {
      tagPageContext.setThreadAttributeScope(threadAttributeScope);
    }
    LocalScope threadLocalScope = neoContext.getThreadLocalScope();
    if (threadLocalScope != null) {
      tagPageContext.setThreadLocalScope(threadLocalScope);
    }
  }

  public CfJspPage getTemplate() {
    return targetPage;
  }

  /**
   * Requires setTemplate to have run, since targetPage is used without a null check. The start
   * time is taken only when a debugger is present and check(1) passes, and the finally block
   * repeats that test before reporting the timing.
   */
  public int doStartTag() throws JspException {
    onTagStart();
    long startTime = 0;
    DebuggingService debuggingService = ServiceFactory.getDebuggingService();
    if(debuggingService.getDebugger()!=null && debuggingService.check(1))
        startTime = System.currentTimeMillis();
    try {
        intializeWhitespaceManagementSettings();
        // registerUDFs runs on every execution of the tag, before invoke.
        targetPage.registerUDFs();
        NeoPageContext neoContext = (NeoPageContext) pageContext;
        LocalScope superScope = null;
        superScope = neoContext.getSuperScope();
        // The caller's super scope is pushed onto the included page's context only for the
        // duration of invoke. The inner finally pops it, so the push and pop stay paired even when
        // invoke throws.
        if (superScope != null) {
          targetPage.pageContext.pushSuperScope(superScope);
        }
        try {
          targetPage.invoke(fContext);
        } finally {
          if (superScope != null) {
            targetPage.pageContext.popSuperScope();
          }
        }
      } catch (RuntimeException ex) {
        throw ex;
      } catch (Error ex) {
        throw ex;
      } catch (JspException ex) {
        // JspException passes through unchanged; any other checked throwable is wrapped in
        // RuntimeWrapper.
        throw ex;
      } catch (Throwable ex) {
        throw new coldfusion.util.RuntimeWrapper(ex);
      } finally {
    	  // Pops the whitespace setting pushed at the top of the try, whether or not the include
    	  // succeeded.
    	  cleanupWhitespaceManagementSettings();
    	  if(debuggingService !=null && debuggingService.getDebugger()!=null && debuggingService.check(1)) {
      		debuggingService.getDebugger().template(canonicalLocation, startTime, System.currentTimeMillis());	
      		}     
          onTagEnd();
        }
    // The tag's own body is never evaluated; the output comes from the included page.
    return Tag.SKIP_BODY;
  }
  
  /**
   * Pushes the runtime's whitespace setting onto the included page's context. If reading or
   * pushing throws, FALSE is pushed instead, so cleanup still has a value to pop.
   */
  protected void intializeWhitespaceManagementSettings() {
	  try {
	      if (tagPageContext != null) {
	    	  tagPageContext.pushWSManagementSetting(ServiceFactory.getRuntimeService().getWhitespace());
	      }
	    } catch (Exception ex) {
	        if (tagPageContext != null) {
	        	tagPageContext.pushWSManagementSetting(Boolean.FALSE);
	        }
	  }
  }
  
  protected void cleanupWhitespaceManagementSettings() {
	if (tagPageContext != null) {
		tagPageContext.popWSManagementSetting();
   }
  }
  
  /**
   * Replaces every separator with the platform's: backslashes become slashes where the separator
   * is '/', otherwise slashes become backslashes; for example, a/b\c gives a\b\c. A null path
   * throws NullPointerException.
   */
  protected String fileSystemPath(String path) {
	  String result;
      if (java.io.File.separatorChar == '/') {
              result = path.replace('\\', '/');
      } else {
              result = path.replace('/', '\\');
      }
      return result;
  }
  }

/*
 * Resolves a class name to a JavaProxy, using the current thread's context class loader. When the
 * service factory is disabled, a coldfusion.* class other than CFCProxy is allowed only if the
 * requesting page lies under the CFIDE or WEB-INF real path. Under a security manager, the
 * create-object permission is checked and the class is loaded inside a privileged block. Loading
 * failures are mapped to ColdFusion exceptions.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.ObjectException;
import coldfusion.runtime.ProxyFactory;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

public class JavaProxyFactory
  extends ProxyFactory
{
  public Invokable getProxy(String className, Map propMap)
    throws Throwable
  {
    if (className.startsWith("coldfusion.")) {
      if (ServiceFactory.getRuntimeService().isServiceFactoryDisabled()) {
        if (!className.equals("coldfusion.cfc.CFCProxy"))
        {
          boolean allowed = false;
          // Only in this branch must propMap carry the page context, as a NeoPageContext.
          NeoPageContext pageContext = (NeoPageContext)propMap.get("pageContext");
          
          FusionContext fusionContext = pageContext.getFusionContext();
          String pagepath = fusionContext.getPagePath();
          // On Windows both paths are upper-cased, so the prefix test ignores case. Elsewhere it
          // is case-sensitive.
          if (SystemInfo.isWindows()) {
            pagepath = pagepath.toUpperCase();
          }
          String cfide = fusionContext.getRealPath("/CFIDE");
          // A trailing separator stops sibling names from matching. For example, C:\web\CFIDE
          // becomes "C:\WEB\CFIDE\", which matches C:\web\CFIDE\admin.cfm but not
          // C:\web\CFIDEX\a.cfm.
          if (!cfide.endsWith(File.separator)) {
            cfide = cfide + File.separatorChar;
          }
          if (SystemInfo.isWindows()) {
            cfide = cfide.toUpperCase();
          }
          if (pagepath.startsWith(cfide)) {
            allowed = true;
          }
          if (!allowed)
          {
            String web_inf = fusionContext.getRealPath("/WEB-INF");
            if (!web_inf.endsWith(File.separator)) {
              web_inf = web_inf + File.separatorChar;
            }
            if (SystemInfo.isWindows()) {
              web_inf = web_inf.toUpperCase();
            }
            if (pagepath.startsWith(web_inf)) {
              allowed = true;
            }
          }
          // On non-Windows systems a lower-case /cfide directory is also accepted, because the
          // comparison there is case-sensitive.
          if ((!allowed) && (!SystemInfo.isWindows()))
          {
            String lowercaseCfide = fusionContext.getRealPath("/cfide");
            if (!lowercaseCfide.endsWith(File.separator)) {
              lowercaseCfide = lowercaseCfide + File.separatorChar;
            }
            if (pagepath.startsWith(lowercaseCfide)) {
              allowed = true;
            }
          }
          if (!allowed) {
            throw new ColdFusionJavaNotAllowedException(className);
          }
        }
      }
    }
    try
    {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      final String classname = className;
      if (System.getSecurityManager() == null) {
        // Without a security manager the class is loaded directly, with no permission check.
        return new JavaProxy(cl.loadClass(classname));
      }
      // The permission check runs before loading, and its AccessControlException is rethrown
      // unchanged by the catch below.
      ServiceFactory.getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_JAVA_OBJECT);
		return ((Invokable) AccessController.doPrivileged(new PrivilegedExceptionAction()
		{
			public Object run() throws Exception {
				return new JavaProxy(cl.loadClass(classname));
				}
		}));
    }
    catch (ClassNotFoundException e1)
    {
      throw new JavaObjectClassNotFoundException(className, e1);
    }
    catch (NoClassDefFoundError e)
    {
      // NoClassDefFoundError is an Error rather than an Exception, so it needs its own catch.
      throw new JavaObjectInstantiationException(e);
    }
    catch (AccessControlException ace)
    {
      throw ace;
    }
    catch (PrivilegedActionException pae)
    {
      // The privileged block wraps checked exceptions, so a ClassNotFoundException is unwrapped to
      // report the missing class by name.
      if (pae.getException() instanceof ClassNotFoundException) {
        throw new JavaObjectClassNotFoundException(className, (ClassNotFoundException) pae.getException());
      }
      throw new JavaObjectInstantiationException(pae);
    }
    catch (Exception ex)
    {
      throw new JavaObjectInstantiationException(ex);
    }
  }
  
  public static class ColdFusionJavaNotAllowedException
    extends ObjectException
  {
    public String classname;
    
    public ColdFusionJavaNotAllowedException(String classname)
    {
      this.classname = classname;
    }
  }
}

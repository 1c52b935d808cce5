/*
 * Extends JavaProxy for .NET proxy classes and remembers the class loader of the wrapped class or
 * object. Each invoke runs with that loader as the thread's context class loader and then restores
 * the previous one. A DotNetClassNotFoundException is translated into
 * DotNetAssemblyNotRegisteredException.
 */
package coldfusion.runtime.dotnet;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.java.JavaProxy;

import javax.servlet.jsp.PageContext;

public class DotNetProxy extends JavaProxy {
    public static class DotNetAssemblyNotRegisteredException extends ApplicationException {
        public DotNetAssemblyNotRegisteredException(Throwable th){
            super(th);
        }
    }

    private ClassLoader loader;
    public DotNetProxy(Class clazz) {
        super(clazz);
        // This is null for a class from the bootstrap loader, in which case invoke sets a null
        // context loader.
        loader = clazz.getClassLoader();
    }
    public DotNetProxy(Object o) {
        super(o);
        loader = o.getClass().getClassLoader();
    }

    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
        // Run the call with the proxied class's loader as context classloader.
        ClassLoader origCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return super.invoke(methodName, args, pageContext);
        } catch ( Throwable th ) {
            // The class name is compared exactly, so subclasses of that exception pass through
            // unchanged.
            if ( th.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException") ) {
                throw new DotNetAssemblyNotRegisteredException(th);
            }
            throw th;
        } finally {
            // Restoring in finally returns the thread to its previous context loader even when the
            // call throws.
            Thread.currentThread().setContextClassLoader(origCL);
        }
    }

}

package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

/**
 * Lets Java code call the methods of a component file. The component runs in the current
 * request, so an instance is used from threads that serve requests.
 */
public class CFCProxy {

    private final File file;
    private volatile TemplateProxy proxy;
    private boolean autoFlush = true;

    public CFCProxy(String path) throws Throwable {
        this(path, false);
    }

    /**
     * @param path the component file
     * @param lazy true makes the instance when a method is first called, false at once (which
     *        needs a current request)
     */
    public CFCProxy(String path, boolean lazy) throws Throwable {
        if (path == null || !new File(path).isFile()) {
            throw new TemplateNotFoundException(String.valueOf(path));
        }
        file = new File(path);
        if (!lazy) {
            proxy = create();
        }
    }

    private static NeoPageContext currentPageContext() {
        FusionContext context = FusionContext.getCurrent();
        if (context == null || context.pageContext == null) {
            throw new IllegalStateException("A component can only be used inside a request.");
        }
        return context.pageContext;
    }

    private TemplateProxy create() throws Throwable {
        return TemplateProxyFactory.resolveFile(currentPageContext(), file);
    }

    /**
     * With autoFlush (the default) what the component writes goes to the page; without, it is
     * dropped.
     */
    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    public boolean isAutoFlush() {
        return autoFlush;
    }

    public String getPath() {
        return file.getPath();
    }

    /** Calls the method with positional arguments and returns its result. */
    public Object invoke(String methodName, Object[] args) throws Throwable {
        NeoPageContext pc = currentPageContext();
        TemplateProxy p = proxy;
        if (p == null) {
            synchronized (this) {
                p = proxy;
                if (p == null) {
                    p = proxy = create();
                }
            }
        }
        if (autoFlush) {
            return p.invoke(methodName, args == null ? new Object[0] : args, pc);
        }
        pc.pushBody();
        try {
            return p.invoke(methodName, args == null ? new Object[0] : args, pc);
        } finally {
            pc.popBody();
        }
    }
}

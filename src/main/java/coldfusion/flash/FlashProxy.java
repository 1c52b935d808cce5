package coldfusion.flash;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.license.LicenseManager;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.Struct;
import coldfusion.util.RuntimeWrapper;
import coldfusion.xml.rpc.CFCServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Runs a page for a Flash remoting call. The service address names a directory and the function
 * a page in it: service "a.b", function "f" runs /a/b/f.cfm. The page sees the arguments as
 * FLASH.params (an array, or a struct of named arguments) and answers by setting FLASH.result;
 * FLASH.pagesize asks for the result query to be sent in pages. What the page writes is not
 * sent to the caller.
 */
public class FlashProxy
{
    /**
     * The page path of the call, "/a/b/f.cfm", or the service directory "/a/b" when the context
     * names no function.
     */
    public static String convertTemplateAddress(FlashContext context)
    {
        String address = context.address == null ? "" : context.address.trim();
        StringBuffer path = new StringBuffer();
        if (address.length() > 0)
        {
            path.append('/').append(address.replace('.', '/'));
        }
        if (context.functionName != null)
        {
            path.append('/').append(context.functionName).append(".cfm");
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    /**
     * The file of the page (or of the service directory) under the web root.
     */
    public static File resolveTemplatePath(FlashContext context)
    {
        String path = convertTemplateAddress(context);
        String real = context.servletContext == null ? null : context.servletContext.getRealPath(path);
        return new File(real != null ? real : path);
    }

    /**
     * Runs the page through the request filters, as a Flash remoting request, and leaves its
     * FLASH.result in context.returnValue. A page that does not exist is reported as a
     * RuntimeWrapper around a FileNotFoundException.
     */
    public void invokeTemplate(FlashContext context) throws Throwable
    {
        File page = resolveTemplatePath(context);
        String name = context.functionName;
        if (!page.isFile() || (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)))
        {
            throw new RuntimeWrapper(new FileNotFoundException(convertTemplateAddress(context)));
        }

        FusionContext old = FusionContext.getCurrent();
        FusionContext fusionContext = new FusionContext();
        CFCServlet servlet = CFCServlet.getCFCServlet();
        fusionContext.setServletObjects(servlet, context.request, new DiscardingResponse(context.response));
        if (servlet == null)
        {
            fusionContext.application = context.servletContext;
        }
        fusionContext.setPagePath(page.getCanonicalPath());
        if (context.username != null)
        {
            fusionContext.setSecureCredentials(context.username, context.password);
        }

        FusionFilter chain = new FlashScopeFilter(new CfincludeFilter(), context);
        chain = new ApplicationFilter(chain);
        chain = new MonitoringFilter(chain, RequestMonitorData.FLASH_REMOTING_REQUEST);
        if (LicenseManager.isSingleIP())
        {
            chain = new LicenseFilter(chain);
        }
        chain = new ClientScopePersistenceFilter(chain);
        chain = new GlobalsFilter(chain, true, RequestLifecycleListener.FLASH_REMOTING_REQUEST);
        chain = new DatasourceFilter(chain);
        try
        {
            chain.invoke(fusionContext);
        }
        finally
        {
            FusionContext.setCurrent(old);
        }
    }

    /**
     * Puts the FLASH scope in place for the page and reads what the page left in it.
     */
    static class FlashScopeFilter extends FusionFilter
    {
        private final FlashContext flashContext;

        FlashScopeFilter(FusionFilter next, FlashContext flashContext)
        {
            super(next);
            this.flashContext = flashContext;
        }

        public void invoke(FusionContext context) throws Throwable
        {
            Struct flash = new Struct();
            if (flashContext.mappedArgs != null)
            {
                flash.put("params", toCF(flashContext.mappedArgs));
            }
            else
            {
                flash.put("params", toCF(flashContext.args == null ? new Object[0] : flashContext.args));
            }
            context.hiddenScope.putCanonicalKey("FLASH", flash);

            next.invoke(context);

            flashContext.returnValue = flash.get("result");
            Object pageSize = flash.get("pagesize");
            if (pageSize != null)
            {
                flashContext.pageSize = Cast._int(pageSize);
                flashContext.makePageable = flashContext.pageSize > 0;
            }
        }
    }

    /**
     * ActionScript objects and arrays as CFML structs and arrays.
     */
    static Object toCF(Object value)
    {
        if (value instanceof Map)
        {
            Struct s = new Struct();
            Iterator it = ((Map) value).entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                s.put(String.valueOf(e.getKey()), toCF(e.getValue()));
            }
            return s;
        }
        if (value instanceof Object[])
        {
            Object[] a = (Object[]) value;
            Array result = new Array();
            for (int i = 0; i < a.length; i++)
            {
                result.add(toCF(a[i]));
            }
            return result;
        }
        if (value instanceof List || value instanceof Collection)
        {
            return toCF(((Collection) value).toArray());
        }
        return value;
    }

    /**
     * The caller's response, with the body the page writes thrown away: the gateway writes the
     * answer itself.
     */
    static class DiscardingResponse extends HttpServletResponseWrapper
    {
        private final ServletOutputStream out = new ServletOutputStream()
        {
            public void write(int b)
            {
            }

            public void write(byte[] b, int off, int len)
            {
            }

            public boolean isReady()
            {
                return true;
            }

            public void setWriteListener(WriteListener listener)
            {
            }
        };
        private PrintWriter writer;

        DiscardingResponse(HttpServletResponse response)
        {
            super(response);
        }

        public ServletOutputStream getOutputStream()
        {
            return out;
        }

        public PrintWriter getWriter() throws IOException
        {
            if (writer == null)
            {
                writer = new PrintWriter(new OutputStreamWriter(new ByteArrayOutputStream()
                {
                    public void write(byte[] b, int off, int len)
                    {
                    }

                    public void write(int b)
                    {
                    }
                }, "UTF-8"));
            }
            return writer;
        }

        public void flushBuffer()
        {
        }

        public void setContentLength(int len)
        {
        }

        public void setContentType(String type)
        {
        }
    }
}

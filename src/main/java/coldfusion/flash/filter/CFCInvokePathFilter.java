package coldfusion.flash.filter;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;
import java.util.Hashtable;

/**
 * Filter that resolves the CFC file path for a CFC Invoke
 * and caches it per page path and server name
 */
public class CFCInvokePathFilter extends FusionFilter 
{
	/**
	 * Shared by all requests and never pruned. The key is page path plus server name with no
	 * separator, such as "x.cfchost".
	 */
	private static Hashtable pathCache = new Hashtable();
	
	public CFCInvokePathFilter(FusionFilter next)
	{
		super(next);
	}

	public void invoke(FusionContext context) throws Throwable
	{
        String key = context.getPagePath();
        String serverName = context.getRequest().getServerName(); 
        
        if (serverName != null)
        {
            key = key + serverName;
        }
                
        String pagePath = (String) pathCache.get(key);
        if (pagePath != null)
        {
            context.setPagePath(pagePath);
        }
        else
        {
            File cfc = TemplateProxyFactory.getResolvedFile(context.getPagePath(), context.pageContext);
            // Unresolved paths are not cached, and the page path is left as it was.
            if (cfc != null)
            {
                pathCache.put(key, cfc.getPath());
                context.setPagePath(cfc.getPath());
            }
        }
        
        try
        {
            //keep track of resolved CFC path for service discovery
            context.setCfcPath(context.getPagePath());
            
            next.invoke(context);
        }
        finally
        {
            // Cleared even if the chain throws.
            context.setCfcPath(null);
        }
	}

}

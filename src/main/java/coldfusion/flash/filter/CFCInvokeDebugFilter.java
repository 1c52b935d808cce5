/*
 * Times a component call and stores the debugger's output in the shared CFCInvokeContext, but only
 * when the debugging service accepts the request's remote address. Debug state is cleared with
 * reset(1) before the call, and the elapsed time plus the output translated by outSerializer are
 * captured after the next filter returns. reset() then runs whether or not output was shown.
 */
package coldfusion.flash.filter;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Filter that is responsible for performing any required debugging 
 * for a CFC Invoke
 */
public class CFCInvokeDebugFilter extends FusionFilter 
{
	private CFCInvokeContext cfcContext;
	
	public CFCInvokeDebugFilter(FusionFilter next, CFCInvokeContext cfcContext)
	{
		super(next);
		this.cfcContext = cfcContext;
	}

	public void invoke(FusionContext context) throws Throwable
	{
        HttpServletRequest request = context.getRequest();
        long startTime = 0;
        DebuggingService ds = ServiceFactory.getDebuggingService();
        boolean show = ds.isValidIP(request.getRemoteAddr());
        
        if(show)
        {
            ds.reset(1);
            startTime = System.currentTimeMillis();
        }

		next.invoke(context);
		
        if(show)
        {
            ds.getDebugger().executionTime(startTime, System.currentTimeMillis());
	        cfcContext.debugData = cfcContext.outSerializer.translate(ds.getDebugger());
		}
        
        ds.reset();
	}

}

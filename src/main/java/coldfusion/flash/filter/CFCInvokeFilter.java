/*
 * Performs the component method call at the innermost end of a FusionFilter chain and builds that
 * chain and its FusionContext from a shared CFCInvokeContext. initializeCFCFusionContext reuses
 * the thread's current FusionContext or creates one, then copies remoting, mapping, page path,
 * credential and client settings onto it. invoke resolves the component template unless one was
 * supplied and calls the requested method with positional or named arguments translated by
 * inSerializer. It writes the result, translated by outSerializer when present, back into the
 * method map under "returnValue". getComponentFilterChain wraps this filter in the optional and
 * fixed filters, with DatasourceFilter outermost.
 */
package coldfusion.flash.filter;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.eventgateway.EventContext;
import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.rpc.CFCServlet;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The end of the filter chain. This filter actually performs the 
 * component invoke.  
 *
 */
public class CFCInvokeFilter extends FusionFilter
{
	private CFCInvokeContext cfcContext;
	private static Logger logger = CFLogs.SERVER_LOG;
	
	public CFCInvokeFilter(CFCInvokeContext cfcContext)
	{
		super(null);
		this.cfcContext = cfcContext;
	}

	public void invoke(FusionContext fusionContext) throws Throwable
	{
		FusionContext.setCurrent(fusionContext);
		// Keeps the boolean returned by the latest setUseMappings call, and the finally block
		// passes that value back to setUseMappings.
		boolean useMap = true;
		try
		{
			// Secure credentials are set only when a username is present; the password is passed
			// as given, even if null.
			if (cfcContext.username != null)
			{
				fusionContext.setSecureCredentials(cfcContext.username, cfcContext.password);
			}
			fusionContext.setIsRemoting(cfcContext.remoteAccess);
			useMap = fusionContext.setUseMappings(cfcContext.useMappings);

			//only get a new template if one is not passed in
			if (cfcContext.template == null)
			{
				try
				{
					// use the cfc path as given, without resolving it
					if (cfcContext.doNotResolvePath)
					{
						// With doNotResolvePath, cfc is already a file path, so no address
						// conversion or real-path lookup happens.
						File cfc = new File(cfcContext.cfc);
						cfcContext.template = TemplateProxyFactory.resolveFile(fusionContext.pageContext, cfc);
					}
					else if (fusionContext.getUseMappings())
						cfcContext.template = TemplateProxyFactory.resolveName(cfcContext.cfcAlias, fusionContext.pageContext);
					else
					{
						// For example, "a.b.Foo" becomes "/a/b/Foo.cfc" on a '/' platform, and
						// getRealPath then maps it to a file in the web root.
						String calledPage = convertComponentAddress(cfcContext.cfc);
						calledPage = fusionContext.getServlet().getServletConfig().getServletContext().getRealPath(calledPage);
						File cfc = new File(calledPage);
						cfcContext.template = TemplateProxyFactory.resolveFile(fusionContext.pageContext, cfc);
					}
				}
				catch (Exception e)
				{
					// Ordinary exceptions propagate unchanged, so only Throwables that are not
					// Exceptions reach the handler below.
					throw e;
				}
				catch (Throwable ex)
				{
					// The error is logged with the cfc path, then reported as a missing template
					// under the alias name.
					logger.error("Error invoking CFC [" + cfcContext.cfc + "]", ex);
					throw new CfJspPage.NoSuchTemplateException(cfcContext.cfcAlias);
				}
				// Only a freshly resolved template gets scopes set up for this context; a supplied
				// template instead just reinitialises the symbol table for the request.
				cfcContext.template.page = cfcContext.template.setupScopesForInvoke(cfcContext.template.page.pageContext, fusionContext);
			}
			else
			{
				fusionContext.SymTab_initForRequest(true);
			}
			// Mappings are switched on for the method call itself, whatever cfcContext.useMappings
			// asked for.
			useMap = fusionContext.setUseMappings(true);
	
			Map methodCall = cfcContext.getMethod();
			String method = (String) methodCall.get("method");
						
			RequestMonitorEventProcessor.setRequestFunctionName(method);
			
			Object value;
			// A non-null "mapArgs" entry selects named arguments; otherwise the "args" array is
			// passed positionally.
			if (methodCall.get("mapArgs") != null)
			{
				fusionContext.returnValue = cfcContext.template.invoke(method, null, translateArgs((Map) methodCall.get("mapArgs"), cfcContext.inSerializer), cfcContext.template.page, fusionContext);
			}
			else
			{
				fusionContext.returnValue = cfcContext.template.invoke(method, translateArgs((Object[]) methodCall.get("args"), cfcContext.inSerializer), null, cfcContext.template.page, fusionContext);
			}
			
			if (cfcContext.outSerializer == null)
			{
				methodCall.put("returnValue", fusionContext.returnValue);
			}
			else
			{
				// The method's declared returnType, when present, guides how the result is
				// translated for the client.
				String type = (String) ((AttributeCollection) cfcContext.template.getMethodMetaData(method)).get("returnType");
				if (type != null)
				{
					value = cfcContext.outSerializer.translate(fusionContext.returnValue, type);
				}
				else
				{
					value = cfcContext.outSerializer.translate(fusionContext.returnValue);
				}
				methodCall.put("returnValue", value);
			}
		}
		finally
		{
			fusionContext.setUseMappings(useMap);
		}
	}
	
	public static FusionContext initializeCFCFusionContext(CFCInvokeContext cfcContext, HttpServletRequest servRequest, HttpServletResponse servResponse)
	{
		CFCServlet cfcServlet = CFCServlet.getCFCServlet();

		// Dummy request and response objects are built only when no current context exists and the
		// caller passed null for them.
		FusionContext fusionContext = FusionContext.getCurrent();
		if (fusionContext == null)
		{
			if (servRequest == null)
			{
				servRequest = new DummyHttpServletRequest(cfcContext.cfc);
			}
			if (servResponse == null)
			{
				servResponse = new DummyHttpServletResponse();
			}
			fusionContext = new FusionContext();
			fusionContext.setServletObjects(cfcServlet, servRequest, servResponse);
		}

		fusionContext.setIsRemoting(cfcContext.remoteAccess);
		fusionContext.setUseMappings(cfcContext.useMappings);
		fusionContext.setPagePath(cfcContext.cfc);
		fusionContext.setSecureCredentials(cfcContext.username, cfcContext.password);
		if (cfcContext.clientId != null)
		{
			// A clientId gives the call an event context whose session and originator IDs are both
			// that clientId, with gateway type "cfcinvoke".
			EventContext ectx = new EventContext();
			ectx.sessionId = cfcContext.clientId;
			ectx.originatorID = cfcContext.clientId;
			ectx.gwType = "cfcinvoke";
			ectx.gwID = "";
			fusionContext.setEventContext(ectx);
		}
		FusionContext.setCurrent(fusionContext);
		return fusionContext;
		
	}

	public static FusionFilter getComponentFilterChain(CFCInvokeContext cfcContext, boolean needsFormScope)
	{
		// Each new filter wraps the previous one, so the last one created runs first and this
		// invoke filter runs last.
		FusionFilter filter = new CFCInvokeFilter(cfcContext);
		filter = new ApplicationFilter(filter);
		
		if (cfcContext.enableMonitoring)
		{
			// No serializers means a plain CFC call; either serializer marks a Flash remoting
			// request.
			if (cfcContext.inSerializer == null && cfcContext.outSerializer == null)
			{
				filter = new MonitoringFilter(filter, "CFC REQUEST");				
			}
			else
			{
				filter = new MonitoringFilter(filter, "FLASH REMOTING REQUEST");		
			}
		}
		// The debug filter is added only when the call asks for it and the debugging service is
		// enabled.
		if (cfcContext.enableDebug && ServiceFactory.getDebuggingService().isEnabled())
		{
			filter = new CFCInvokeDebugFilter(filter, cfcContext);
		}
		
        if (LicenseManager.isSingleIP())
        {
            filter = new LicenseFilter(filter);
        }
        
        // The path filter is skipped under doNotResolvePath, since invoke then uses cfc directly
        // as a file.
        if (!cfcContext.doNotResolvePath)
        {
            filter = new CFCInvokePathFilter(filter);
        }
		filter = new ClientScopePersistenceFilter(filter);
		
		filter = new GlobalsFilter(filter, needsFormScope);
		filter = new DatasourceFilter(filter);
		return filter;
	}

	private Object[] translateArgs(Object[] params, CFASDeserializer deserializer)
	{
		// A null deserializer returns the same array; otherwise a new array of the same length
		// holds each translated element.
		if (deserializer == null)
		{
			return params;
		}
		Object[] list = new Object[params.length];
		for (int i = 0; i < params.length; i++)
		{
			list[i] = deserializer.translate(params[i]);
		}
		return list;
	}
	
	private Map translateArgs(Map params, CFASDeserializer deserializer)
	{
		if (deserializer == null)
		{
			return params;
		}
		// Keys are kept as they are; only the values are translated into the new Struct.
		Struct list = new Struct();
		Iterator itr = params.keySet().iterator();
		while (itr.hasNext())
		{
			Object key = itr.next();
			list.put(key, deserializer.translate(params.get(key)));
		}
		return list;
	}

	public static String convertComponentAddress(String str)
    {
        char sep = File.separatorChar;
        return sep + str.replace('.', sep) + ".cfc";
    }
}

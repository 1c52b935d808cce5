<!--- the legacy Flash remoting adapter, handed a call the way the remoting gateway hands it one: a page as the service function --->
<cfset servlet = createObject("java", "coldfusion.server.ServiceFactory").getEventProcessorService().getServlet()>
<cfset ctx = createObject("java", "flashgateway.action.ActionContext").init(servlet, getPageContext().getRequest(), getPageContext().getResponse(), createObject("java", "flashgateway.action.message.ActionMessage").init())>
<cfset adapter = createObject("java", "coldfusion.flash.adapter.ColdFusionAdapter").init()>
<!--- its init method (an init call on a Java object means its constructor on a page) --->
<cfset a = ArrayNew(1)><cfset ArrayAppend(a, createObject("java", "flashgateway.Gateway").init("J2EE"))><cfset ArrayAppend(a, "cfml")>
<cfset createObject("java", "java.beans.Statement").init(adapter, "init", a).execute()>
<cfset args = ArrayNew(1)><cfset ArrayAppend(args, "Ann")><cfset ArrayAppend(args, 41)>
<cfoutput>#adapter.invokeFunction(ctx, "pages.gateways", "flashpage", args)#</cfoutput><cftry><cfset adapter.invokeFunction(ctx, "pages.gateways", "nopage", args)><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>

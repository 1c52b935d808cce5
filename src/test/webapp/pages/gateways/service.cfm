<!--- the gateway service of these pages runs on a copy of the server's gateway settings, so that the instances they add stay out of the shipped file --->
<cfif NOT isDefined("server.gwService")>
<cffile action="copy" source="#expandPath('/WEB-INF/cfusion/lib/neo-event.xml')#" destination="#getTempDirectory()#neo-event.xml">
<cfset server.gwService = createObject("java", "coldfusion.eventgateway.EventServiceImpl").startService(getTempDirectory(), createObject("java", "coldfusion.server.ServiceFactory").getEventProcessorService().getServlet())>
</cfif>
<cfset svc = server.gwService>

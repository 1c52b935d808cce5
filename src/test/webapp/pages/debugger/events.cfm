<cfset events = createObject("java", "coldfusion.server.ServiceFactory").getDebuggingService().getDebugger().getData()>
<cfoutput query="events">[#type# #getFileFromPath(template)#]</cfoutput>

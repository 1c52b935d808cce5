<cfset ms = createObject("java", "coldfusion.server.ServiceFactory").getMonitoringService()>
<cfif url.on><cfoutput>#ms.startMulticastDiscovery()#</cfoutput><cfelse><cfset ms.stopMulticastDiscovery()></cfif>

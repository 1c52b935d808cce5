<!--- the secret the monitoring server sends to /pms; batches, heartbeat and deadlock checks every second --->
<cfset ms = createObject("java", "coldfusion.server.ServiceFactory").getMonitoringService()>
<cfset ms.setBlankEsSetting("esflushinterval", 1)>
<cfset ms.setBlankEsSetting("heartbeatinterval", 1)>
<cfset ms.setBlankEsSetting("multicastport", url.multicastport)>
<cfoutput>#ms.getPMTUuid()#</cfoutput>

<!--- monitoring on for the monitoring tests; off.cfm puts the settings back --->
<cfset ms = createObject("java", "coldfusion.server.ServiceFactory").getMonitoringService()>
<cffunction name="kv"><cfset var s = structNew()><cfset structAppend(s, arguments)><cfreturn s></cffunction>
<cfset ms.resetStats()>
<cfset ms.setMonitorSettings(kv(monitoringenabled = true, memorymonitoringenabled = true, profilingenabled = true, slowrequestthreshold = 0.1, topslowqueriesthreshold = 0))>
<cfset ms.setAlertSettings("timeoutsalert", kv(enabled = true, timeoutscount = 1, timeoutsinterval = 400, alert_processing_cfc = expandPath("AlertHandler.cfc")))>
<cfset server.monitorAlertLog = "">
<cfoutput>#ms.isMonitoringEnabled()#|#ms.isMemoryMonitoringEnabled()#</cfoutput>

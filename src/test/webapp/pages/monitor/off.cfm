<cfset ms = createObject("java", "coldfusion.server.ServiceFactory").getMonitoringService()>
<cffunction name="kv"><cfset var s = structNew()><cfset structAppend(s, arguments)><cfreturn s></cffunction>
<cfset ms.setAlertSettings("timeoutsalert", kv(enabled = false, timeoutscount = 10, timeoutsinterval = 60000, alert_processing_cfc = ""))>
<cfset ms.setAlertSettings("jvmmemoryalert", kv(enabled = false, jvmmemorythreshold = 450, notifyonalert = false, dumpsnapshot = false, alert_processing_cfc = ""))>
<cfset ms.setAlertSettings("unresponsiveserveralert", kv(enabled = false, busytimethreshold = 60000, hungthreadcount = 8, alert_processing_cfc = ""))>
<cfset ms.setMonitorSettings(kv(monitoringenabled = false, slowrequestthreshold = 30, topslowqueriesthreshold = 50, notifyalertemailid = ""))>
<cfoutput>#ms.isMonitoringEnabled()#</cfoutput>

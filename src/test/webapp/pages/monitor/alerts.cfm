<!--- the classic alerts; the memory check runs on a thread of its own, as the monitoring scheduler runs it --->
<cfset ms = createObject("java", "coldfusion.server.ServiceFactory").getMonitoringService()>
<cfset am = ms.getAlertManager()>
<cffunction name="kv"><cfset var s = structNew()><cfset structAppend(s, arguments)><cfreturn s></cffunction>
<cffunction name="checkMemory">
  <cfset var t = createObject("java", "java.lang.Thread").init(am.getAlertInstance("jvmmemoryalert").getAlertTask())>
  <cfset t.start()><cfset t.join()>
  <cfreturn am.getAlertInstance("jvmmemoryalert").isActive()>
</cffunction>
<cfset ms.setMonitorSettings(kv(notifyalertemailid = "cftest@localhost"))>
<cfset ms.setAlertSettings("jvmmemoryalert", kv(enabled = true, jvmmemorythreshold = 1, notifyonalert = true, dumpsnapshot = true, alert_processing_cfc = expandPath("AlertHandler.cfc")))>
<cfset r = checkMemory()>
<cfset snap = am.getAlertInstance("jvmmemoryalert").getCurrentLog("ACTIVE")>
<cfset ms.setAlertSettings("jvmmemoryalert", kv(jvmmemorythreshold = 1000000))>
<cfset r = r & "," & checkMemory()>
<!--- this request itself is busy past the hung threshold; the scheduler checks every 100 ms --->
<cfset ms.setAlertSettings("unresponsiveserveralert", kv(enabled = true, busytimethreshold = 200, hungthreadcount = 1, alert_processing_cfc = expandPath("AlertHandler.cfc")))>
<cfset sleep(600)>
<cfset r = r & "," & am.getAlertInstance("unresponsiveserveralert").isActive()>
<cfset states = "">
<cfloop array="#ms.getAlertHistory()#" index="h"><cfset states = listPrepend(states, h.alerttype & ":" & h.alertstate)></cfloop>
<cftry><cfset ms.setAlertSettings("nosuchalert", kv(enabled = true))><cfcatch><cfset r = r & "," & cfcatch.message></cfcatch></cftry>
<cfset fileDelete(snap.alertsnapshotfile)>
<cfoutput>#r#|#server.monitorAlertLog#|#states#|#serializeJSON(snap)#</cfoutput>

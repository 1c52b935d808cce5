<cfcomponent>
<cffunction name="onAlertStart"><cfargument name="alert">
<cfset server.monitorAlertLog = listAppend(server.monitorAlertLog, "start:" & alert.alertName & ":" & alert.isActive)>
</cffunction>
<cffunction name="onAlertEnd"><cfargument name="alert">
<cfset server.monitorAlertLog = listAppend(server.monitorAlertLog, "end:" & alert.alertName & ":" & alert.isRecovered)>
</cffunction>
</cfcomponent>

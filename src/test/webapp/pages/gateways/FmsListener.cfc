<cfcomponent>
<cffunction name="onSync">
<cfargument name="event">
<cfset server.gwFms = event.data.name & "=" & event.data.value.name & ":" & event.data.value.score & "/" & event.gatewayType>
</cffunction>
</cfcomponent>

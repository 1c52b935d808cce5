<cfcomponent>
<cffunction name="onIncomingMessage">
<cfargument name="event">
<cfset server.gwSms = event.data.message & "@" & event.originatorID & "/" & event.gatewayType>
<cfset var r = StructNew()><cfset r.command = "submit"><cfset r.destAddress = event.originatorID><cfset r.shortMessage = "pong " & event.data.message>
<cfreturn r>
</cffunction>
</cfcomponent>

<cfcomponent>
<cffunction name="onIncomingMessage">
<cfargument name="event">
<cfset var r = StructNew()>
<cflock name="gwFlex" timeout="5"><cfset server.gwFlex = listSort(listAppend(server.gwFlex, event.data.body & "@" & event.gatewayID), "text")></cflock>
<cfset r.body = "echo " & event.data.body>
<cfreturn r>
</cffunction>
</cfcomponent>

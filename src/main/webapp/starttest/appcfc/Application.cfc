<cfcomponent>
<cfset this.name = "starttestapp">
<cffunction name="onRequestStart">
<cfset request.started = "yes">
<cfreturn true>
</cffunction>
</cfcomponent>

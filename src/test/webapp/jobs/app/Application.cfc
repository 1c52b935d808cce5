<cfcomponent>
    <cfset this.name = "jobsapp">
    <cffunction name="onRequestStart">
        <cfargument name="page">
        <cfset request.started = "yes">
    </cffunction>
</cfcomponent>

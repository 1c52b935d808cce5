<cfcomponent>
    <cfset this.name = "compsapp">
    <cfset this.sessionManagement = true>
    <cffunction name="onApplicationStart">
        <cfset application.starts = 1>
        <cfreturn true>
    </cffunction>
    <cffunction name="onSessionStart">
        <cfset session.hits = 0>
    </cffunction>
    <cffunction name="onRequestStart">
        <cfargument name="page">
        <cfset request.log = "start">
        <cfreturn true>
    </cffunction>
    <cffunction name="onRequest">
        <cfargument name="page">
        <cfset request.log = request.log & ",request">
        <cfinclude template="#ListLast(arguments.page, "/")#">
    </cffunction>
    <cffunction name="onRequestEnd">
        <cfargument name="page">
        <cfoutput>|end</cfoutput>
    </cffunction>
    <cffunction name="onMissingTemplate">
        <cfargument name="page">
        <cfoutput>missing:#ListLast(arguments.page, "/")#</cfoutput>
        <cfreturn true>
    </cffunction>
    <cffunction name="onError">
        <cfargument name="exception">
        <cfargument name="event">
        <cfoutput>error:#arguments.event#:#arguments.exception.message#:#arguments.exception.rootCause.message#</cfoutput>
    </cffunction>
</cfcomponent>

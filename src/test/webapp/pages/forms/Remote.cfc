<cfcomponent>
    <cffunction name="twice" returntype="numeric" access="remote">
        <cfargument name="n" type="numeric" required="true">
        <cfreturn arguments.n * 2>
    </cffunction>
    <cffunction name="hidden" returntype="string" access="public">
        <cfreturn "no">
    </cffunction>
</cfcomponent>

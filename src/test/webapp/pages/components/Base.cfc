<cfcomponent>
    <cffunction name="describe" returntype="string">
        <cfreturn "base">
    </cffunction>
    <cffunction name="secret" access="private">
        <cfreturn "hidden">
    </cffunction>
</cfcomponent>

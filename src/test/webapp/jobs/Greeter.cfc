<cfcomponent>
    <cffunction name="greet" returntype="string" access="public">
        <cfargument name="who" type="string" required="true">
        <cfreturn "Hi " & arguments.who>
    </cffunction>
</cfcomponent>

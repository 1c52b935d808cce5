<cfcomponent extends="Base" implements="IShape">
    <cfset this.side = 3>
    <cffunction name="area" returntype="numeric">
        <cfreturn this.side * this.side>
    </cffunction>
    <cffunction name="describe" returntype="string">
        <cfreturn "square/" & super.describe() & "/" & secret()>
    </cffunction>
    <cffunction name="grow" returntype="numeric">
        <cfargument name="by" type="numeric" required="true">
        <cfset this.side = this.side + arguments.by>
        <cfreturn area()>
    </cffunction>
    <cffunction name="onMissingMethod">
        <cfargument name="missingMethodName">
        <cfargument name="missingMethodArguments">
        <cfreturn "missing:" & arguments.missingMethodName & ":" & arguments.missingMethodArguments[1]>
    </cffunction>
</cfcomponent>

<cfcomponent>
<cffunction name="greet" access="remote">
<cfargument name="name"><cfargument name="times">
<cfset var r = StructNew()><cfset r["greeting"] = "Hi " & name><cfset r["twice"] = times * 2>
<cfreturn r>
</cffunction>
<cffunction name="fail" access="remote"><cfthrow message="no luck"></cffunction>
</cfcomponent>

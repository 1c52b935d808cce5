<cfcomponent>
<cffunction name="hello" access="remote" returntype="string"><cfreturn "hi"></cffunction>
</cfcomponent>

<cfcomponent>
<cffunction name="account" access="remote" returntype="struct">
<cfargument name="owner" type="string">
<cfset var a = StructNew()><cfset a.owner = owner><cfset a.balance = 12.5>
<cfreturn a>
</cffunction>
<cffunction name="close" access="remote" returntype="string">
<cfargument name="owner" type="string">
<cfthrow message="#owner# may not close">
</cffunction>
</cfcomponent>

<cfcomponent>
<cffunction name="twice" access="remote" returntype="numeric"><cfargument name="n" type="numeric" required="yes"><cfreturn n * 2></cffunction>
<cffunction name="join" access="public" returntype="string"><cfargument name="a"><cfargument name="b"><cfreturn a & b></cffunction>
</cfcomponent>

<cfcomponent>
<cffunction name="forAdmins" roles="admin" access="public"><cfreturn "admins ok"></cffunction>
<cffunction name="forGuests" roles="guest" access="public"><cfreturn "guests ok"></cffunction>
</cfcomponent>

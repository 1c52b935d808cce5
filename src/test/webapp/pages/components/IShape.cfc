<cfinterface>
    <cffunction name="area" returntype="numeric"></cffunction>
</cfinterface>

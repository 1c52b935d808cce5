<cfcomponent implements="IShape">
    <cffunction name="perimeter"><cfreturn 0></cffunction>
</cfcomponent>

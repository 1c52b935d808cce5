<cfinterface hint="The methods a custom cache engine implements. Its component lives in CFIDE/cache/{engine name} under the web root; an application uses it with this.cache.engine set to that name. A component may also have getMetadata(cacheObject), returning a struct, and cacheRemove(region); they are called when present.">
	<cffunction name="put" returntype="void" hint="Stores value under id; the struct holds id, value, appname, region, objecttype, timetoLive, timetoidle, eternal, exact">
		<cfargument name="cacheObject" type="struct" required="true">
		<cfargument name="throwOnError" type="boolean" required="true">
	</cffunction>
	<cffunction name="get" returntype="any" hint="The value of cacheObject.id, or nothing">
		<cfargument name="cacheObject" type="struct" required="true">
		<cfargument name="throwOnError" type="boolean" required="true">
		<cfargument name="lastModified" type="numeric" required="true">
	</cffunction>
	<cffunction name="remove" returntype="boolean">
		<cfargument name="cacheObject" type="struct" required="true">
	</cffunction>
	<cffunction name="getAllCacheIds" returntype="array">
		<cfargument name="cacheObject" type="struct" required="true">
		<cfargument name="accurate" type="boolean" required="true">
	</cffunction>
	<cffunction name="createCache" returntype="any">
		<cfargument name="cacheName" type="string" required="true">
		<cfargument name="objectType" type="string" required="true">
	</cffunction>
	<cffunction name="cacheExists" returntype="boolean">
		<cfargument name="region" type="string" required="true">
	</cffunction>
	<cffunction name="clearCache" returntype="void">
		<cfargument name="region" type="string" required="true">
	</cffunction>
	<cffunction name="getAllCacheNames" returntype="array">
	</cffunction>
	<cffunction name="getCacheProperties" returntype="array">
		<cfargument name="region" type="string" required="true">
	</cffunction>
	<cffunction name="setCacheProperties" returntype="void">
		<cfargument name="properties" type="struct" required="true">
		<cfargument name="region" type="string" required="true">
	</cffunction>
	<cffunction name="setMaxElementsInMemory" returntype="void">
		<cfargument name="cacheName" type="string" required="true">
		<cfargument name="count" type="numeric" required="true">
	</cffunction>
	<cffunction name="getAllCacheMetadataForMonitoring" returntype="array">
	</cffunction>
	<cffunction name="reset" returntype="void">
	</cffunction>
</cfinterface>

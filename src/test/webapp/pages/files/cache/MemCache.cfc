<cfcomponent implements="cfide.cache.ICustomCache" hint="A custom cache engine keeping its regions in the server scope; index.cfm installs it under CFIDE/cache">
	<cffunction name="store" access="private" returntype="struct">
		<cfargument name="region" type="string" required="true">
		<cfparam name="server.pagesFilesMem" default="#StructNew()#">
		<cfif not StructKeyExists(server.pagesFilesMem, arguments.region)><cfset server.pagesFilesMem[arguments.region] = StructNew()></cfif>
		<cfreturn server.pagesFilesMem[arguments.region]>
	</cffunction>
	<cffunction name="regionOf" access="private" returntype="string">
		<cfargument name="o" type="struct" required="true">
		<cfif IsDefined("arguments.o.region") and Len(arguments.o.region)><cfreturn arguments.o.region></cfif>
		<cfreturn arguments.o.objecttype>
	</cffunction>
	<cffunction name="put" returntype="void">
		<cfargument name="cacheObject" type="struct" required="true">
		<cfargument name="throwOnError" type="boolean" required="true">
		<cfset var s = store(regionOf(arguments.cacheObject))>
		<cfset s[arguments.cacheObject.id] = {value = arguments.cacheObject.value, made = GetTickCount(), ttl = arguments.cacheObject.timetoLive}>
	</cffunction>
	<cffunction name="get" returntype="any">
		<cfargument name="cacheObject" type="struct" required="true">
		<cfargument name="throwOnError" type="boolean" required="true">
		<cfargument name="lastModified" type="numeric" required="true">
		<cfset var s = store(regionOf(arguments.cacheObject))><cfset var e = "">
		<cfif StructKeyExists(s, arguments.cacheObject.id)>
			<cfset e = s[arguments.cacheObject.id]>
			<cfif e.ttl LTE 0 or GetTickCount() - e.made LTE e.ttl * 1000><cfreturn e.value></cfif>
			<cfset StructDelete(s, arguments.cacheObject.id)>
		</cfif>
	</cffunction>
	<cffunction name="remove" returntype="boolean">
		<cfargument name="cacheObject" type="struct" required="true">
		<cfset var s = store(regionOf(arguments.cacheObject))><cfset var k = "">
		<cfif not IsDefined("arguments.cacheObject.id") or not Len(arguments.cacheObject.id)><cfset StructClear(s)><cfreturn true></cfif>
		<cfif arguments.cacheObject.exact><cfreturn StructDelete(s, arguments.cacheObject.id, true)></cfif>
		<cfloop collection="#s#" item="k"><cfif REFindNoCase("^" & Replace(arguments.cacheObject.id, "*", ".*", "all") & "$", k)><cfset StructDelete(s, k)></cfif></cfloop>
		<cfreturn true>
	</cffunction>
	<cffunction name="getAllCacheIds" returntype="array">
		<cfargument name="cacheObject" type="struct" required="true">
		<cfargument name="accurate" type="boolean" required="true">
		<cfreturn StructKeyArray(store(regionOf(arguments.cacheObject)))>
	</cffunction>
	<cffunction name="createCache" returntype="any">
		<cfargument name="cacheName" type="string" required="true">
		<cfargument name="objectType" type="string" required="true">
		<cfif Len(arguments.cacheName)><cfreturn store(arguments.cacheName)></cfif>
		<cfreturn store(arguments.objectType)>
	</cffunction>
	<cffunction name="cacheExists" returntype="boolean">
		<cfargument name="region" type="string" required="true">
		<cfreturn IsDefined("server.pagesFilesMem") and StructKeyExists(server.pagesFilesMem, arguments.region)>
	</cffunction>
	<cffunction name="clearCache" returntype="void">
		<cfargument name="region" type="string" required="true">
		<cfset StructClear(store(arguments.region))>
	</cffunction>
	<cffunction name="getAllCacheNames" returntype="array">
		<cfset store("OBJECT")>
		<cfreturn StructKeyArray(server.pagesFilesMem)>
	</cffunction>
	<cffunction name="getCacheProperties" returntype="array">
		<cfargument name="region" type="string" required="true">
		<cfreturn ArrayNew(1)>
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
		<cfreturn ArrayNew(1)>
	</cffunction>
	<cffunction name="reset" returntype="void">
		<cfset server.pagesFilesMem = StructNew()>
	</cffunction>
</cfcomponent>

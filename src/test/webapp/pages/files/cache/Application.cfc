<cfcomponent>
	<cfparam name="url.engine" default="ehcache">
	<cfset this.name = "pages_files_cache_" & url.engine>
	<cfset this.cache.engine = url.engine>
</cfcomponent>

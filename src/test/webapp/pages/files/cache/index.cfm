<cfset custom = ExpandPath("/CFIDE/cache/") & "pages_files_mem/">
<cfif url.engine EQ "pages_files_mem"><cfif not DirectoryExists(custom)><cfdirectory action="create" directory="#custom#"></cfif><cffile action="copy" source="#ExpandPath("MemCache.cfc")#" destination="#custom#"></cfif>
<cfset CacheRemoveAll()><cfcache action="flush"><cfset n = 0>
<cfset CachePut("k1", "v1")><cfset st = {a = 1}><cfset CachePut("k2", st, CreateTimeSpan(0, 0, 0, 1))>
<cfset pr = {timeToLiveSeconds = 600}><cfset CacheRegionNew("pages_r", pr, false)><cfset CachePut("k1", "r1", CreateTimeSpan(0, 1, 0, 0), CreateTimeSpan(0, 1, 0, 0), "pages_r")>
<cfcache action="put" id="t1" value="tagged">
<cfcache action="get" id="t1" name="t">
<cfloop from="1" to="2" index="i"><cfcache id="frag" timespan="#CreateTimeSpan(0, 0, 1, 0)#"><cfset n = n + 1><cfoutput>[#n#]</cfoutput></cfcache></cfloop>
<cfset ids = ListSort(ArrayToList(CacheGetAllIds()), "textnocase")>
<cfset g = CacheGet("k1")><cfset md = CacheGetMetadata("k1")><cfset hits = "-"><cfif StructKeyExists(md, "hitcount")><cfset hits = md.hitcount GTE 1></cfif><cfset had = CacheIdExists("k2")>
<cfset Sleep(2100)>
<cfoutput>#CacheGet("k1")#|#CacheGet("k1", "pages_r")#|#t#|#n#|#ids#|#hits#|#had##CacheIdExists("k2")#|#CacheRegionExists("pages_r")#|#CacheGetEngineProperties().engine#</cfoutput>
<cfset CacheRemove("k1")><cfset g = CacheGet("k1")><cfcache action="flush" id="frag"><cfcache id="frag"><cfset n = n + 1></cfcache><cfset CacheRegionRemove("pages_r")>
<cfoutput>|#IsDefined("g")#|#n#|#CacheRegionExists("pages_r")#</cfoutput>
<cfif DirectoryExists(custom)><cfdirectory action="delete" directory="#custom#" recurse="yes"></cfif>

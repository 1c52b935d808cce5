<!--- what in-memory monitoring saw of work.cfm and timeout.cfm --->
<cfset ms = createObject("java", "coldfusion.server.ServiceFactory").getMonitoringService()>
<cfset r = "">
<cfloop array="#ms.getTopHitCounts()#" index="h"><cfif h.templatepath contains "work.cfm"><cfset r = h.hitcount & "|" & (h.maxtime gte 300)></cfif></cfloop>
<cfloop array="#ms.getTopSlowRequests()#" index="h"><cfif h.templatepath contains "work.cfm"><cfset r = r & "|slow"><cfbreak></cfif></cfloop>
<cfloop array="#ms.getTopMemoryUsedRequests()#" index="h"><cfif h.templatepath contains "work.cfm"><cfset r = r & "|" & (h.maxsize gte 100000)></cfif></cfloop>
<cfloop array="#ms.getTopFrequentlyRunQueries()#" index="h"><cfif h.templatepath contains "work.cfm"><cfset r = r & "|" & h.executioncount & ":" & h.lineno & ":" & h.dsn></cfif></cfloop>
<cfloop array="#ms.getTimedOutRequests()#" index="h"><cfset r = r & "|timeout:" & listLast(h.templatepath, "/\")></cfloop>
<cfloop array="#ms.getRequestThrottleStats()#" index="h"><cfset r = r & "|throttled:" & listLast(h.templatepath, "/") & ":" & int(h.maxthrottlesize)></cfloop>
<cfset active = ms.getAllActiveRequests()>
<cfset r = r & "|" & arrayLen(active) & ":" & active[1].uri & ":" & active[1].requesttype>
<cfset r = r & "|" & structKeyList(ms.getCurrentThrottleStats()) & "|" & (ms.getJVMMemoryStats().usedmemory gt 0)>
<cfoutput>#r#</cfoutput>

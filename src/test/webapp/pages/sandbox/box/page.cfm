<cfset r = []>
<cftry><cfset CreateObject("java", "java.lang.StringBuilder").init("x")><cfset ArrayAppend(r, "object")><cfcatch><cfset ArrayAppend(r, cfcatch.message)></cfcatch></cftry>
<cftry><cffile action="write" file="#url.files#/a.txt" output="a"><cfset ArrayAppend(r, "inside")><cfcatch><cfset ArrayAppend(r, cfcatch.message)></cfcatch></cftry>
<cftry><cffile action="write" file="#url.outside#" output="a"><cfset ArrayAppend(r, "outside")><cfcatch><cfset ArrayAppend(r, cfcatch.message)></cfcatch></cftry>
<cftry><cfdirectory action="list" directory="#url.files#" name="d"><cfset ArrayAppend(r, "listed")><cfcatch><cfset ArrayAppend(r, cfcatch.message)></cfcatch></cftry>
<cftry><cfquery name="q" datasource="cfsql">SELECT 7 AS n</cfquery><cfset ArrayAppend(r, q.n)><cfcatch><cfset ArrayAppend(r, cfcatch.message)></cfcatch></cftry>
<cfoutput>#ArrayToList(r, "|")#</cfoutput>

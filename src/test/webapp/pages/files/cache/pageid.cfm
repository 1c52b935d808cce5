before <cfcache action="servercache" id="pagesFilesWhole" timespan="#CreateTimeSpan(0, 0, 1, 0)#">
<cfparam name="server.pagesFilesIdRuns" default="0"><cfset server.pagesFilesIdRuns = server.pagesFilesIdRuns + 1>
<cfoutput>run #server.pagesFilesIdRuns#</cfoutput>

<cfcache action="servercache" timespan="#CreateTimeSpan(0, 0, 1, 0)#" usequerystring="yes">
<cfparam name="server.pagesFilesPageRuns" default="0"><cfset server.pagesFilesPageRuns = server.pagesFilesPageRuns + 1>
<cfoutput>run #server.pagesFilesPageRuns# #url.engine#</cfoutput>

<cfcache action="servercache" timespan="#CreateTimeSpan(0, 0, 1, 0)#" usequerystring="yes">
<cfparam name="server.jobsFilesPageRuns" default="0"><cfset server.jobsFilesPageRuns = server.jobsFilesPageRuns + 1>
<cfoutput>run #server.jobsFilesPageRuns# #url.engine#</cfoutput>

<cfset sleep(url.ms)><cfoutput>held</cfoutput>

<cfoutput>A</cfoutput><cfinclude template="/starttest/part.cfm"><cfoutput>C</cfoutput>D
<cfset x = 1>
E#x#

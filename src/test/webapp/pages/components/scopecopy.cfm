<cfset server.pagesScopeCopy = 1><cfset c = StructCopy(server)><cfset c.pagesScopeCopy = 2>
<cfoutput>#server.pagesScopeCopy##c.pagesScopeCopy#</cfoutput>

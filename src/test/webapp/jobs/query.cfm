<cfset q = QueryNew("name,age")><cfset QueryAddRow(q, 2)><cfset QuerySetCell(q, "name", "Ann", 1)><cfset QuerySetCell(q, "name", "Bob", 2)>
<cfoutput query="q">[#name#]</cfoutput>|<cfoutput>#q.recordcount#</cfoutput>

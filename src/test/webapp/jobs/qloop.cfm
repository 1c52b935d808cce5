<cfset q = QueryNew("name")><cfset QueryAddRow(q, 2)><cfset QuerySetCell(q, "name", "Ann", 1)><cfset QuerySetCell(q, "name", "Bob", 2)>
<cfoutput><cfloop query="q">(#name#)</cfloop></cfoutput>

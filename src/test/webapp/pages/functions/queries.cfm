<cfset q = QueryNew("name,age", "varchar,integer")><cfset QueryAddRow(q, 2)>
<cfset QuerySetCell(q, "name", "Ann", 1)><cfset QuerySetCell(q, "age", 30, 1)><cfset QuerySetCell(q, "name", "Bob")><cfset QuerySetCell(q, "age", 25)>
<cfset QueryAddColumn(q, "city", "varchar", ListToArray("X,Y"))>
<cfoutput>#q.recordCount#|#ValueList(q.name)#|#QuotedValueList(q.city)#|<cfloop query="q">#name##age#</cfloop>|<cftry><cfset QuerySetCell(q, "age", 1, 7)><cfcatch>#cfcatch.message#</cfcatch></cftry>|<cftry><cfset QueryNew("a", "nosuchtype")><cfcatch>#cfcatch.message#</cfcatch></cftry></cfoutput>

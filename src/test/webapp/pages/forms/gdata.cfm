<cfset q = queryNew("id,name")><cfloop from="1" to="3" index="i"><cfset queryAddRow(q)><cfset q.id[i]=i><cfset q.name[i]="n" & i></cfloop>
<cfcontent reset="yes" type="application/json"><cfoutput>#serializeJSON(queryConvertForGrid(q, url.page, url.size))#</cfoutput>

<cfset q = queryNew("id,name")><cfset queryAddRow(q, 2)><cfset q.id[1]=1><cfset q.name[1]="One"><cfset q.id[2]=2><cfset q.name[2]="Two">
<cfcontent reset="yes" type="application/json"><cfoutput>#serializeJSON(q)#</cfoutput>

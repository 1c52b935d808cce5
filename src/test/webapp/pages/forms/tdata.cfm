<cfset r = arrayNew(1)><cfset r[1] = {value="a", display="Alpha", leafnode=false}>
<cfcontent reset="yes" type="application/json"><cfoutput>#serializeJSON(r)#</cfoutput>

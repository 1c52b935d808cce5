<cfset x = 2>
<cfoutput>Hello #x * 3#</cfoutput>
<cfif x GT 1>big<cfelse>small</cfif>
<cfloop from="1" to="3" index="i"><cfoutput>#i#</cfoutput></cfloop>
<cfscript>y = x + 10;</cfscript><cfoutput>[#y#]</cfoutput>

<cfloop file="x">x</cfloop>

before<cfif url.kind EQ "expr"><cfset x = 1 + "a"><cfelse><cfthrow message="custom boom"></cfif>

<cfmodule>x</cfmodule>

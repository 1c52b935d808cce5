<cfxml>x</cfxml>

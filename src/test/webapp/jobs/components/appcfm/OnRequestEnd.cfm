<cfoutput>|end</cfoutput>

<cfoutput>#request.fromapp#</cfoutput>

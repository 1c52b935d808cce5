<cfoutput>started=#request.started#</cfoutput>

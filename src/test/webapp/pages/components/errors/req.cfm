<cfoutput>request handled:#error.message#</cfoutput>

<cfoutput>expression handled:#ListLast(error.template, "/")#:#error.type#</cfoutput>

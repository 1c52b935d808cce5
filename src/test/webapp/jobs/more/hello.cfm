<cfoutput>[hello #attributes.who#]</cfoutput>

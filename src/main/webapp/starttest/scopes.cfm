<cfoutput>#url.a# #cgi.script_name#</cfoutput>

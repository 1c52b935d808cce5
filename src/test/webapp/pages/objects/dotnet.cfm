<cftry><cfset h = CreateObject(".NET", "System.Collections.Hashtable")><cfoutput>made</cfoutput>
<cfcatch><cfoutput>[#cfcatch.message#]</cfoutput></cfcatch></cftry>
<cftry><cfset h = CreateObject(".NET", "Some.Cls", GetCurrentTemplatePath())><cfoutput>made</cfoutput>
<cfcatch><cfoutput>[#cfcatch.message#]</cfoutput></cfcatch></cftry>
<cftry><cfset h = CreateObject(".NET", "Some.Cls", "", "localhost", "notaport")><cfoutput>made</cfoutput>
<cfcatch><cfoutput>[#cfcatch.type#]</cfoutput></cfcatch></cftry>

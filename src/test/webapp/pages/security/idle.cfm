<cflogin idletimeout="1"><cfif IsDefined("cflogin")><cfloginuser name="#cflogin.name#" password="#cflogin.password#" roles="reader"></cfif></cflogin>
<cfoutput>#CreateObject("java", "coldfusion.runtime.SecurityScopeTracker").getInstance().size()#</cfoutput>

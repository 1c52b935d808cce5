<cflogin><cfif IsDefined("cflogin")><cfloginuser name="#cflogin.name#" password="#cflogin.password#" roles="admin, editor"></cfif></cflogin>
<cfset s = CreateObject("component", "Secure")>
<cfoutput>#GetAuthUser()#|#IsUserInRole("editor")#|#IsUserInRole("guest")#|#IsUserLoggedIn()#|#s.forAdmins()#</cfoutput>
<cftry><cfoutput>#s.forGuests()#</cfoutput><cfcatch><cfoutput>|#cfcatch.message#</cfcatch></cftry>
<cflogout>
<cfoutput>|#GetAuthUser()#|#IsUserInRole("editor")#</cfoutput>
<cftry><cfntauthenticate username="u" password="p" domain="D" result="r"><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>

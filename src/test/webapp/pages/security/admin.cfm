<cflogin><cfif IsDefined("cflogin")><cfloginuser name="#cflogin.name#" password="#cflogin.password#" roles="CFAdmin#Hash(cflogin.password, 'SHA-1')#"></cfif></cflogin>
<cfscript>
sm = CreateObject("java", "coldfusion.server.ServiceFactory").getSecurityService();
out = [sm.checkAdminPassword("admin"), sm.checkAdminPassword("nope"), sm.checkRDSUserIdPassword("admin", "admin"), sm.checkRDSUserIdPassword("admin", "nope"), sm.isRootAdminUser(), sm.canAccessAdministrator(), sm.canAccessPage("/CFIDE/administrator/index.cfm")];
</cfscript>
<cftry>
<cfscript>
sm.setAuthorizedUser("ed", "pw1", "editor", false, true, false, ArrayNew(1), ArrayNew(1));
ArrayAppend(out, sm.checkAuthorizedUsers("ed", "pw1"));
ArrayAppend(out, sm.checkAuthorizedUsers("ed", "pw2"));
ArrayAppend(out, sm.canAccessRDS("ed"));
sm.deleteAuthorizedUser("ed");
</cfscript>
<cftry><cfset sm.getAuthorizedUser("ed")><cfcatch><cfset ArrayAppend(out, "gone")></cfcatch></cftry>
<cfcatch><cfset ArrayAppend(out, ListLast(cfcatch.type, "$"))></cfcatch></cftry>
<cfoutput>#ArrayToList(out, "|")#</cfoutput>

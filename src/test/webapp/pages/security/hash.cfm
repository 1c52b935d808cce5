<cfset sm = CreateObject("java", "coldfusion.server.ServiceFactory").getSecurityService()>
<cfoutput>#sm.checkAdminPassword("admin")#|#sm.checkAdminPassword(Hash("admin", "SHA-1"))#</cfoutput>

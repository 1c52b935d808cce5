<cfinclude template="service.cfm">
<cfset cfg = getTempDirectory() & "fms-gateway.cfg">
<cffile action="write" file="#cfg#" output="rtmpurl=rtmp://127.0.0.1:#url.port#/scores#chr(10)#sharedobject=board">
<cfset svc.addGatewayInstance("fmsA", "FMS", ListToArray(""), cfg, "manual")><cfset svc.startGateway("fmsA")>
<cfset svc.addGatewayInstance("fmsB", "FMS", ListToArray(expandPath("FmsListener.cfc")), cfg, "manual")><cfset svc.startGateway("fmsB")>
<cfset server.gwFms = "">
<cfset a = GetGatewayHelper("fmsA")><cfset p = StructNew()><cfset p.name = "Ann"><cfset p.score = 42>
<cfset a.setProperty("player", p)>
<cfloop index="i" from="1" to="100"><cfif len(server.gwFms)><cfbreak></cfif><cfset Sleep(100)></cfloop>
<cfset b = GetGatewayHelper("fmsB").getProperty("player")>
<cfoutput>#server.gwFms#|#b.name#|#SendGatewayMessage("fmsA", p)#|#svc.getEventsIn("fmsB")#</cfoutput><cfset svc.stopGateway("fmsA")><cftry><cfset a.setProperty("player", p)><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
<cfset svc.removeGatewayInstance("fmsA")><cfset svc.removeGatewayInstance("fmsB")>

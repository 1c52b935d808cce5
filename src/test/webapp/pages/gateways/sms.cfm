<cfinclude template="service.cfm">
<cfif isDefined("url.port")>
<cfset cfg = getTempDirectory() & "sms-gateway.cfg">
<cffile action="write" file="#cfg#" output="ip-address=127.0.0.1#chr(10)#port=#url.port##chr(10)#system-id=cfsms#chr(10)#password=secret#chr(10)#source-address=5550000#chr(10)#ping-interval=600">
<cfset svc.addGatewayInstance("smsTest", "SMS", ListToArray(expandPath("SmsListener.cfc")), cfg, "manual")>
<cfset svc.startGateway("smsTest")>
<cfset m = StructNew()><cfset m.destAddress = "5551234"><cfset m.shortMessage = "hello">
<cfset one = SendGatewayMessage("smsTest", m)>
<cfset m.command = "submitMulti"><cfset m.destAddresses = ListToArray("5551,5552")>
<cfset multi = SendGatewayMessage("smsTest", m)>
<cfset d = StructNew()><cfset d.command = "data"><cfset d.destAddress = "5551234"><cfset d.messagePayload = charsetDecode("payload", "utf-8")>
<cfset data = SendGatewayMessage("smsTest", d)>
<cfoutput>#svc.getGatewayStatus("smsTest")#|#len(one) GT 0#|#len(multi) GT 0#|#len(data) GT 0#</cfoutput><cftry><cfset SendGatewayMessage("noSuchGateway", m)><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
<cfelse>
<cfloop index="i" from="1" to="40"><cfif svc.getEventsOut("smsTest") GTE 4><cfbreak></cfif><cfset Sleep(50)></cfloop>
<cfoutput>#server.gwSms#|#svc.getEventsIn("smsTest")#|#svc.getEventsOut("smsTest")#|#svc.removeGatewayInstance("smsTest")#</cfoutput>
</cfif>

<cfinclude template="service.cfm">
<cfif url.step EQ "start">
<cfset server.gwFlex = "">
<!--- another test server on this machine may have bound the same adapter names in the shared RMI registry: this server's adapters bind theirs again --->
<cfset brokers = createObject("java", "flex.messaging.MessageBroker")><cfset broker = brokers.getMessageBroker(brokers.DEFAULT_BROKER_ID)>
<cfloop list="message-service/cfmlGatewayRMI,data-service/cfmlData" index="d">
<cfset adapter = broker.getService(listFirst(d, "/")).getDestination(listLast(d, "/")).getAdapter()><cfset adapter.stop()><cfset adapter.start()>
</cfloop>
<cfset local = getTempDirectory() & "flex-local.cfg"><cfset rmi = getTempDirectory() & "flex-rmi.cfg">
<cffile action="write" file="#local#" output="destination=cfmlGateway">
<cffile action="write" file="#rmi#" output="destination=cfmlGatewayRMI#chr(10)#host=127.0.0.1">
<cfset svc.addGatewayInstance("flexLocal", "DataServicesMessaging", ListToArray(expandPath("FlexListener.cfc")), local, "manual")><cfset svc.startGateway("flexLocal")>
<cfset svc.addGatewayInstance("flexRmi", "DataServicesMessaging", ListToArray(expandPath("FlexListener.cfc")), rmi, "manual")><cfset svc.startGateway("flexRmi")>
<cfset dm = getTempDirectory() & "dm-rmi.cfg"><cffile action="write" file="#dm#" output="destination=cfmlData#chr(10)#host=127.0.0.1">
<cfset svc.addGatewayInstance("dmLocal", "DataManagement", ListToArray(""), "", "manual")><cfset svc.startGateway("dmLocal")>
<cfset svc.addGatewayInstance("dmRmi", "DataManagement", ListToArray(""), dm, "manual")><cfset svc.startGateway("dmRmi")>
<cfoutput>#svc.getGatewayStatus("flexLocal")##svc.getGatewayStatus("flexRmi")##svc.getGatewayStatus("dmLocal")##svc.getGatewayStatus("dmRmi")#</cfoutput>
<cfelseif url.step EQ "peek"><cfoutput>#server.gwFlex#</cfoutput>
<cfelse>
<cfset m = StructNew()><cfset m.body = "page"><cfset sent = SendGatewayMessage("flexLocal", m)>
<cfset m = StructNew()><cfset m.headers = StructNew()>
<cftry><cfset SendGatewayMessage("flexLocal", m)><cfcatch><cfset sent = sent & "|" & cfcatch.message></cfcatch></cftry>
<cfset c = StructNew()><cfset c.destination = "cfmlData"><cfset c.action = "create"><cfset c.item = StructNew()><cfset c.item.id = 7>
<cfset sent = sent & "|" & SendGatewayMessage("dmLocal", c)>
<cfset c = StructNew()><cfset c.action = "batch"><cfset d = StructNew()><cfset d.action = "delete"><cfset d.identity = StructNew()><cfset d.identity.id = 7>
<cfset u = StructNew()><cfset u.action = "refreshfill"><cfset c.changes = ArrayNew(1)><cfset ArrayAppend(c.changes, d)><cfset ArrayAppend(c.changes, u)>
<cfset sent = sent & "|" & SendGatewayMessage("dmRmi", c)>
<cftry><cfset SendGatewayMessage("dmLocal", StructNew())><cfcatch><cfset sent = sent & "|" & cfcatch.message></cfcatch></cftry>
<cfloop list="dmLocal,dmRmi" index="g"><cfset svc.removeGatewayInstance(g)></cfloop>
<cfoutput>#server.gwFlex#|#sent#|#svc.removeGatewayInstance("flexLocal")#|#svc.removeGatewayInstance("flexRmi")#</cfoutput>
</cfif>

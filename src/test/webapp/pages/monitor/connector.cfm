<!--- a connector load key is armed on its first report; the second asks the data store for active alerts --->
<cfset alert = createObject("java", "coldfusion.monitor.alert.ConnectorAlert").init()>
<cfoutput>#alert.isActive("site1", true)#,#alert.isActive("site1", true)#</cfoutput>

<cfapplication name="sqlclients" clientmanagement="yes" clientstorage="cfsql">
<cfparam name="client.visits" default="0">
<cfset client.visits = client.visits + 1>
<cfquery datasource="cfsql" name="d">select data from cdata where cfid = <cfqueryparam value="#client.cfid#:#client.cftoken#" cfsqltype="cf_sql_varchar"> and app = <cfqueryparam value="sqlclients" cfsqltype="cf_sql_varchar"></cfquery>
<cfoutput>#client.cfid#|#client.cftoken#|#client.visits#|#d.recordcount#|#find("=1", d.data) gt 0#</cfoutput>

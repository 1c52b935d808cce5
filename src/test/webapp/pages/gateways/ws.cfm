<cfset wsdl = "http://#cgi.server_name#:#cgi.server_port#/pages/gateways/Accounts.cfc?wsdl">
<cfinvoke webservice="#wsdl#" method="account" owner="Ann" returnvariable="a">
<cfoutput>#a.owner#|#a.balance#</cfoutput><cftry><cfinvoke webservice="#wsdl#" method="close" owner="Bob"><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>

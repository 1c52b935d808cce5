<cfset session.hits = session.hits + 1>
<cfoutput>#request.log#|#application.starts#|#session.hits#</cfoutput>

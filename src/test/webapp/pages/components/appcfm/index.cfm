<cfparam name="client.visits" default="0">
<cfset client.visits = client.visits + 1>
<cfset cookie.flavor = "plum">
<cfoutput>#request.from#|#session.n#|#client.visits#|#cookie.flavor#|#cgi.request_method#|#url.q#|#form.f#|[#session.urltoken#]</cfoutput>

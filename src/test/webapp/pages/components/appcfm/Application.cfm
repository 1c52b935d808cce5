<cfapplication name="compscfm" sessionmanagement="yes" clientmanagement="yes">
<cfset request.from = "app">
<cfparam name="session.n" default="0">
<cfset session.n = session.n + 1>

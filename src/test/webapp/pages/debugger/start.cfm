<cfset cfg = createObject("java", "coldfusion.debug.LineDebuggerConfig").getInstance()>
<cfset cfg.startDebugger()>
<cfoutput>#cfg.getDebuggerPort() eq url.port#|#cfg.isLineDebuggerRunning()#</cfoutput>

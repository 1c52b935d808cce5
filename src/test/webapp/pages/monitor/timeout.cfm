<!--- the limit cfsetting requesttimeout="1" sets --->
<cfset createObject("java", "coldfusion.runtime.RequestMonitor").setRequestTimeout(1)>
<cfset sleep(1200)>
<cfoutput>not reached</cfoutput>

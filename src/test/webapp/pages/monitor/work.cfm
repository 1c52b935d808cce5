<!--- a monitored request: a slow function, a big variable and a query; it prints its CFML stack --->
<cffunction name="slow"><cfset sleep(300)><cfreturn arrayToList(createObject("java", "coldfusion.monitor.util.RequestMonitorData").getCurrent().getCFStack().getStackFramesAsStrings(), ";")></cffunction>
<cfset big = repeatString("x", 100000)>
<cfquery name="q" datasource="cfsql">select 1 as one</cfquery>
<cfoutput>#slow()#</cfoutput>

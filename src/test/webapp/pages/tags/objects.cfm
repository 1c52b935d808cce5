<cfset wsdl = "http://#cgi.server_name#:#cgi.server_port#/pages/tags/Calc.cfc?wsdl"><cfset ac = StructNew()><cfset ac.a = "A"><cfset ac.b = "B">
<cfinvoke component="Calc" method="join" argumentcollection="#ac#" returnvariable="j">
<cfobject type="java" class="java.util.ArrayList" name="al"><cfset al.add("z")>
<cfobject type="webservice" webservice="#wsdl#" name="ws">
<cfinvoke webservice="#wsdl#" method="twice" n="7" returnvariable="w7">
<cfoutput>#j#|#al.size()#|#ws.twice(6)#|#w7#</cfoutput>
<cftry><cfobject type="com" class="Excel.Application" name="x" action="create"><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfinvoke component="Calc" method="nosuch"><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>

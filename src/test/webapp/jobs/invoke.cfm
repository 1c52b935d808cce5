<cfinvoke component="Greeter" method="greet" who="Cy" returnvariable="g1">
<cfobject component="Greeter" name="gob">
<cfset sb = CreateObject("java", "java.lang.StringBuilder").init("ab")><cfset sb.append("c")>
<cfoutput>#g1#|#gob.greet("Di")#|#sb.toString()#</cfoutput>

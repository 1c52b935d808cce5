<cfset g = CreateObject("component", "Greeter")>
<cfoutput>#g.greet("Ann")#|#Evaluate("1 + 2")#|#ListLen("a,b,c")#</cfoutput>

<cfset sb = CreateObject("java", "java.lang.StringBuilder").init("ab")>
<cfset sb.append("c").append(JavaCast("int", 7))>
<cfset list = CreateObject("java", "java.util.ArrayList")>
<cfset list.add("x")><cfset list.add("y")>
<cfset math = CreateObject("java", "java.lang.Math")>
<cfoutput>#sb.toString()#|#list.size()#|#ArrayLen(list)#|#math.max(JavaCast("int", 3), JavaCast("int", 9))#|#CreateObject("java", "java.lang.Integer").MAX_VALUE#</cfoutput>
<cftry><cfset CreateObject("java", "no.such.Cls")><cfcatch><cfoutput>|#cfcatch.type#:#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfset sb.noSuchMethod(1)><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfset CreateObject("java", "java.io.File").init()><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfset CreateObject("java", "java.lang.Integer").parseInt("zz")><cfcatch><cfoutput>|#cfcatch.message#[#cfcatch.detail#]</cfoutput></cfcatch></cftry>
<cftry><cfset CreateObject("java", "java.util.ArrayList").iterator().next()><cfcatch><cfoutput>|#cfcatch.type#[#cfcatch.message#]</cfoutput></cfcatch></cftry>

<cfset hm = CreateObject("java", "java.util.HashMap").init()><cfset hm.put("k", "v")>
<cfset lst = CreateObject("java", "java.util.ArrayList").init(CreateObject("java", "java.util.Arrays").asList(ListToArray("c,a,b").toArray()))>
<cfset CreateObject("java", "java.util.Collections").sort(lst)><cfset s = "a,b,c"><cfset parts = s.split(",")>
<cfoutput>#hm.get("k")#|#hm.k#|#hm.containsKey("k")#|#ArrayToList(lst)#|#ArrayLen(parts)#|#parts[2]#</cfoutput>
<cftry><cfset CreateObject("java", "java.lang.Integer").parseInt("zz")><cfcatch type="java.lang.NumberFormatException"><cfoutput>|nfe:#cfcatch.message#</cfoutput></cfcatch></cftry>

<cfset s = StructNew()><cfset s.n = 5><cfset s.t = 'say "hi"'><cfset s.l = ListToArray("x")>
<cfset d = DeserializeJSON('{"a":[1,2,{"b":null}],"c":"x\u0041","e":true}')>
<cfset q = QueryNew("x")><cfset QueryAddRow(q)><cfset QuerySetCell(q, "x", "v")>
<cfoutput>#SerializeJSON(s.t)#|#SerializeJSON(s.l)#|#SerializeJSON(s.n)#|#ArrayLen(d.a)##d.c##d.e#|#SerializeJSON(q)#|#IsJSON('[1,2')##IsJSON('-')#|<cftry>#DeserializeJSON('[1,,2]')#<cfcatch>#cfcatch.message#</cfcatch></cftry></cfoutput>

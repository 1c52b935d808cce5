<cfscript>s = StructNew(); s.a = 1; a = ArrayNew(1); ArrayAppend(a, 5); ArrayAppend(a, 7);</cfscript>
<cfoutput>#StructCount(s)#|#ArraySum(a)#|#ArrayLen(DeserializeJSON('[1,2,3]'))#|#DateFormat(CreateDate(2020,1,2), "yyyy-mm-dd")#|#UCase("x")#|#Hash("abc")#|#ToBase64("hi")#|#Round(2.6)#|#ListGetAt("a,b,c", 2)#|#REReplace("abc", "b", "X")#</cfoutput>

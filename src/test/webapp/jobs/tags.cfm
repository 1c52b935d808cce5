<cflock name="l1" timeout="5" type="exclusive"><cfset v = 1></cflock>
<cfthread name="t1" action="run"><cfset thread.r = 42></cfthread><cfthread action="join" name="t1" />
<cfwddx action="cfml2wddx" input="#ListToArray("1,2")#" output="w"><cfwddx action="wddx2cfml" input="#w#" output="back">
<cfset j = DeserializeJSON('{"k":[1,2]}')>
<cfoutput>#v#|#t1.r#|#ArrayLen(back)#|#ArrayLen(j.k)#|#LSNumberFormat(1234.5, "9,999.99")#|#DateDiff("d", CreateDate(2020,1,1), CreateDate(2020,1,11))#</cfoutput>

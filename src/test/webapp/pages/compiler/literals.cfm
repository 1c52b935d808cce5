<cffunction name="pair" returntype="array"><cfreturn ["a", {b = 2}]></cffunction>
<cfscript>
function keyed() { return {k = [1, 2, 3]}; }
</cfscript>
<cfset n = ArrayLen([1, 2]) + ArrayLen([])>
<cfset found = StructFindKey({a = {b = 1}}, "b")>
<cfset CacheRegionNew("compilerliterals", {a = 1})>
<cfset s = "">
<cfloop array="#[3, 4]#" index="i"><cfset s = s & i></cfloop>
<cfset twice = function(x) { return x * 2; }>
<cfset above = function(x) { return x > 1; }>
<cfset up = REReplace("ab-cd", "[a-z]+", function(m) { return UCase(m.matches); }, "all")>
<cfoutput>#n#|#found[1].value#|#SerializeJSON([["1", "One"]])#|#s#|#pair()[2].b#|#ArrayLen(keyed().k)#|#twice(4)#|#above(2)#|#up#|#IsArray([]) AND IsStruct({})#</cfoutput>

<cffunction name="twice" returntype="numeric">
    <cfargument name="n" type="numeric" required="true">
    <cfreturn n * 2>
</cffunction>
<cffunction name="bad" returntype="numeric">
    <cfreturn "abc">
</cffunction>
<cfscript>
factor = 3;
triple = function(x) { return x * factor; };
function makeAdder(n) {
    var base = n;
    return function(y) { return base + y; };
}
add5 = makeAdder(5);
function up(m) { return UCase(m.matches); }
flipped = REReplace("ab-cd", "[a-z]+", function(m) { return Reverse(m.matches); }, "all");
ac = StructNew();
ac.n = 5;
</cfscript>
<cfoutput>#twice(4)#|#twice(argumentCollection=ac)#|#twice(n=6)#|#triple(4)#|#add5(2)#|#REReplace("ab-cd", "[a-z]+", up, "all")#|#flipped#</cfoutput>
<cftry><cfset x = twice("x")><cfcatch><cfoutput>|type:#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfset x = bad()><cfcatch><cfoutput>|return:#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfset x = twice()><cfcatch><cfoutput>|required:#cfcatch.message#</cfoutput></cfcatch></cftry>

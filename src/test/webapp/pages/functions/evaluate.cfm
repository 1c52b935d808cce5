<cfset a = 5><cfset s = StructNew()><cfset s.k = "v"><cfset nm = "dyn">
<cfset SetVariable(nm & "1", a * 2)><cfset SetVariable("s.n", "nn")>
<cfoutput>#Evaluate("a * 2")# #Evaluate("s.k")#|#dyn1# #s.n#|#IIf(a GT 3, DE("big"), DE("small"))# #IIf(a LT 3, "a", "a + 100")#|#IsDefined("s.k")##IsDefined("s.zz")##IsDefined("nothere")#|#IsValid("integer", "12")##IsValid("integer", "1.5")##IsValid("email", "a@b.com")##IsValid("range", 5, 1, 10)#|<cftry>#Evaluate("a +")#<cfcatch>#cfcatch.type#</cfcatch></cftry>|<cftry><cfset SetVariable("1bad", 1)><cfcatch>#cfcatch.message#</cfcatch></cftry></cfoutput>

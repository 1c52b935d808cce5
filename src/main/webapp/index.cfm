<cfset greeting = "Hello">
<cfoutput>#greeting#, world. 1 + 2 = #1 + 2#.</cfoutput>

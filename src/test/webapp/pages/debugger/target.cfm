<cfset a = 20>
<cfset b = a + 1>
<cfset c = b * 2>
<cfoutput>#a#,#b#,#c#</cfoutput>

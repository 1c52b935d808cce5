<cfset ok = 1>
<cfset x = [1, 2>

<cfset x = 1 / 0>

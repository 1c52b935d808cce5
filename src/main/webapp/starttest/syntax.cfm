<cfset x = >

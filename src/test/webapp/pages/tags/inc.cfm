<cfset incv = "I">

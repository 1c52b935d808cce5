<cfset n = "pagesTagsDyn"><cfparam name="#n#">

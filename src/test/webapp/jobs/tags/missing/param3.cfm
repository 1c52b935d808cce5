<cfset n = "jobsTagsDyn"><cfparam name="#n#">

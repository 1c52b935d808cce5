<cfif thistag.executionmode EQ "start"><cfset caller.reps = 0><cfelse><cfset caller.reps = caller.reps + 1><cfif caller.reps LT 3><cfexit method="loop"></cfif></cfif>

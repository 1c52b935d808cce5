<cfif false><cfmail to="a@example.com" from="b@example.com" subject="s">x</cfmail><cfset i = ImageNew("", 10, 10)></cfif>

<cflock name="x">x</cflock>

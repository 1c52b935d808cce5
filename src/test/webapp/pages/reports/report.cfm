<cfset q = queryNew("name,age")>
<cfset queryAddRow(q, 2)>
<cfset querySetCell(q, "name", "Ann", 1)><cfset querySetCell(q, "age", "30", 1)>
<cfset querySetCell(q, "name", "Bob", 2)><cfset querySetCell(q, "age", "12", 2)>
<cfset dir = getTempDirectory() & "cfreports">
<cfif not directoryExists(dir)><cfdirectory action="create" directory="#dir#"></cfif>
<cfloop list="pdf,html,excel,rtf,csv,flashpaper" index="f">
<cfreport template="people.cfr" format="#f#" query="#q#" filename="#dir#/r.#f#" overwrite="yes"><cfreportparam name="title" value="People"></cfreport>
</cfloop>
<cfreport template="people.cfr" format="xml" query="#q#" name="x" style="Title { color: red; font-weight: bold }"><cfreportparam name="title" value="People"></cfreport>
<cfset x = toString(x)>
<cfset e = "none"><cftry><cfreport template="people.cfr" format="pdf" query="#q#" filename="#dir#/r.pdf"><cfreportparam name="title" value="Again"></cfreport><cfcatch><cfset e = cfcatch.message></cfcatch></cftry>
<cfoutput>#dir#|#find('forecolor="##FF0000"', x) gt 0#|#find('isBold="true"', x) gt 0#|#find("Total 42", x) gt 0#|#e#</cfoutput>

<cfset q = queryNew("name,age")>
<cfset queryAddRow(q)><cfset querySetCell(q, "name", "Cy")><cfset querySetCell(q, "age", "5")>
before
<cfreport template="people.cfr" format="csv" query="#q#"><cfreportparam name="title" value="Streamed"></cfreport>
after

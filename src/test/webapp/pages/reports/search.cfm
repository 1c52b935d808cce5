<cfset dir = getTempDirectory() & "cfsearch">
<cfif not directoryExists(dir)><cfdirectory action="create" directory="#dir#"></cfif>
<cfcollection action="list" name="all">
<cfif listFindNoCase(valueList(all.name), "fruit")><cfcollection action="delete" collection="fruit"></cfif>
<cfcollection action="create" collection="fruit" path="#dir#">
<cfset q = queryNew("id,title,body")>
<cfset queryAddRow(q, 3)>
<cfset querySetCell(q, "id", "1", 1)><cfset querySetCell(q, "title", "Apples", 1)><cfset querySetCell(q, "body", "red apple pie", 1)>
<cfset querySetCell(q, "id", "2", 2)><cfset querySetCell(q, "title", "Pears", 2)><cfset querySetCell(q, "body", "green pear and apple", 2)>
<cfset querySetCell(q, "id", "3", 3)><cfset querySetCell(q, "title", "Plums", 3)><cfset querySetCell(q, "body", "blue plum", 3)>
<cfindex action="update" collection="fruit" type="custom" query="q" key="id" title="title" body="body">
<cfsearch name="r" collection="fruit" criteria="apple">
<cfsearch name="r2" collection="fruit" criteria="plum or pear">
<cfsearch name="r4" collection="fruit" criteria='"apple pie"'>
<cfsearch name="r5" collection="fruit" criteria="pl*">
<cfsearch name="r6" collection="fruit" criteria="apple not pie">
<cfif not directoryExists(dir & "/docs")><cfdirectory action="create" directory="#dir#/docs"></cfif>
<cffile action="write" file="#dir#/docs/notes.txt" output="A cherry tart recipe">
<cfindex action="update" collection="fruit" type="path" key="#dir#/docs" extensions=".txt">
<cfsearch name="r7" collection="fruit" criteria="cherry">
<cfindex action="delete" collection="fruit" type="custom" key="2">
<cfsearch name="r3" collection="fruit" criteria="apple">
<cfcollection action="list" name="all">
<cfoutput>#r.recordCount#|#listSort(valueList(r.key), "text")#|#r2.recordCount#|#r4.title#,#r5.title#,#r6.title#,#r7.title#|#r3.recordCount#|#r3.title#|#listFindNoCase(valueList(all.name), "fruit") gt 0#|#GetK2ServerDocCount()#|#IsK2ServerOnline()#|#GetK2ServerDocCountLimit()#|#IsK2ServerDocCountExceeded()#|#IsK2ServerABroker()#</cfoutput>
<cfcollection action="delete" collection="fruit">

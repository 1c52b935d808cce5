<cfset dest = GetTempDirectory() & "pages_files_up">
<cfif not DirectoryExists(dest)><cfdirectory action="create" directory="#dest#"></cfif>
<cffile action="upload" filefield="doc" destination="#dest#" nameconflict="makeunique" allowedextensions="*" result="r">
<cffile action="read" file="#r.serverDirectory#/#r.serverFile#" variable="t">
<cfoutput>#r.clientFile#|#r.fileWasSaved#|#t#|#r.fileSize#</cfoutput>
<cffile action="delete" file="#r.serverDirectory#/#r.serverFile#">

<cfset base = GetTempDirectory() & "pages_files_dir">
<cfif DirectoryExists(base)><cfdirectory action="delete" directory="#base#" recurse="yes"></cfif>
<cfdirectory action="create" directory="#base#/sub">
<cffile action="write" file="#base#/b.txt" output="one">
<cffile action="append" file="#base#/b.txt" output="two">
<cffile action="read" file="#base#/b.txt" variable="t">
<cffile action="copy" source="#base#/b.txt" destination="#base#/sub/a.txt">
<cffile action="rename" source="#base#/sub/a.txt" destination="#base#/sub/c.log">
<cffile action="move" source="#base#/sub/c.log" destination="#base#/c.log">
<cffile action="readbinary" file="#base#/c.log" variable="bin">
<cfdirectory action="list" directory="#base#" name="all" sort="name desc">
<cfdirectory action="list" directory="#base#" name="txt" filter="*.txt" listinfo="name">
<cfdirectory action="list" directory="#base#" name="deep" recurse="yes" type="file">
<cfdirectory action="rename" directory="#base#/sub" newdirectory="#base#/sub2">
<cffile action="delete" file="#base#/c.log">
<cfdirectory action="list" directory="#base#" name="after" sort="name">
<cfoutput>#Replace(t, Chr(10), ",", "all")#|#Len(bin)#|#ValueList(all.name)#|#ValueList(txt.name)#|#txt.ColumnList#|#deep.recordcount#|#ValueList(after.name)#|#DirectoryExists(base & "/sub2")#</cfoutput>
<cfset errs = "">
<cftry><cfdirectory action="create" directory="#base#"><cfcatch><cfset errs = errs & "E1"></cfcatch></cftry>
<cftry><cfdirectory action="delete" directory="#base#"><cfcatch><cfset errs = errs & "E2"></cfcatch></cftry>
<cftry><cffile action="read" file="#base#/none.txt" variable="x"><cfcatch><cfset errs = errs & "E3"></cfcatch></cftry>
<cftry><cffile action="write" file="#base#/b.txt" output="x" nameconflict="error"><cfcatch><cfset errs = errs & "E4"></cfcatch></cftry>
<cftry><cffile action="copy" source="#base#/b.txt" destination="#base#"><cfcatch><cfset errs = errs & "E5"></cfcatch></cftry><cfset errs = errs & Len(FileRead(base & "/b.txt"))>
<cfdirectory action="delete" directory="#base#" recurse="yes">
<cfoutput>|#errs#|#DirectoryExists(base)#</cfoutput>

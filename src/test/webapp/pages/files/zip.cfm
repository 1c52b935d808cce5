<cfset base = GetTempDirectory() & "pages_files_zip"><cfset z = base & "/a.zip">
<cfif DirectoryExists(base)><cfdirectory action="delete" directory="#base#" recurse="yes"></cfif>
<cfdirectory action="create" directory="#base#/src/d"><cfdirectory action="create" directory="#base#/out">
<cffile action="write" file="#base#/src/x.txt" output="xx" addnewline="no">
<cffile action="write" file="#base#/src/d/y.cfm" output="yy" addnewline="no">
<cfzip action="zip" file="#z#" source="#base#/src" filter="*.txt" prefix="p">
<cfzip file="#z#">
  <cfzipparam source="#base#/src/d" prefix="q">
  <cfzipparam content="made here" entrypath="m/n.txt">
</cfzip>
<cfzip action="list" file="#z#" name="l">
<cfzip action="read" file="#z#" entrypath="m/n.txt" variable="r">
<cfzip action="readbinary" file="#z#" entrypath="p/x.txt" variable="rb">
<cfzip action="delete" file="#z#" entrypath="p/x.txt">
<cfzip action="unzip" file="#z#" destination="#base#/out" filter="*.cfm">
<cfdirectory action="list" directory="#base#/out" name="o" recurse="yes" type="file">
<cfzip action="list" file="#z#" name="l2">
<cfoutput>#ValueList(l.name)#|#r#|#ToString(rb)#|#l2.recordcount#|#ValueList(o.name)#</cfoutput>
<cfdirectory action="delete" directory="#base#" recurse="yes">

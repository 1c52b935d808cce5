<cfset p = GetTempDirectory() & "pages_files_fn.txt">
<cfset f = FileOpen(p, "write")><cfset FileWriteLine(f, "l1")><cfset FileWrite(f, "l2")><cfset FileClose(f)>
<cfset f = FileOpen(p, "append")><cfset FileWriteLine(f, "")><cfset FileWriteLine(f, "l3")><cfset FileClose(f)>
<cfset f = FileOpen(p)><cfset lines = "">
<cfloop condition="not FileIsEOF(f)"><cfset lines = ListAppend(lines, FileReadLine(f))></cfloop><cfset FileClose(f)>
<cfset q = p & ".copy"><cfset FileCopy(p, q)><cfset FileMove(q, q & "2")>
<cfset info = GetFileInfo(q & "2")><cfset FileSetLastModified(q & "2", CreateDate(2020, 1, 2))>
<cfset info2 = GetFileInfo(q & "2")><cfset FileDelete(q & "2")>
<cfset fb = FileOpen(p, "readbinary")><cfset b = FileRead(fb, 2)><cfset FileClose(fb)>
<cftry><cfset FileReadLine(f)><cfcatch><cfset closed = "closed"></cfcatch></cftry>
<cfoutput>#lines#|#info.name#|#info.size#|#info.type#|#Year(info2.lastmodified)#|#FileExists(q & "2")#|#ToString(b)#|#Len(FileReadBinary(p))#|#f.status#|#closed#</cfoutput>

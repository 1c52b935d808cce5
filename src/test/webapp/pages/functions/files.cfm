<cfset f = GetTempDirectory() & "fn_#CreateUUID()#.txt">
<cfset FileWrite(f, "line1#Chr(10)#line2")><cfset h = FileOpen(f, "append")><cfset FileWriteLine(h, "")><cfset FileWriteLine(h, "line3")><cfset FileClose(h)>
<cfset h = FileOpen(f, "read")><cfset l1 = FileReadLine(h)><cfset l2 = FileReadLine(h)><cfset FileClose(h)>
<cfset FileCopy(f, f & ".2")><cfset info = GetFileInfo(f & ".2")><cfset FileDelete(f & ".2")>
<cfoutput>#FileExists(f)#|#l1#,#l2#|#ListLen(FileRead(f), Chr(10))#|#info.size# #info.type#|#FileExists(f & ".2")#|<cftry>#FileRead(f & ".none")#<cfcatch>#cfcatch.type#</cfcatch></cftry>|<cftry><cfset FileClose(h)>#FileReadLine(h)#<cfcatch>#cfcatch.message#</cfcatch></cftry></cfoutput>
<cfset FileDelete(f)>

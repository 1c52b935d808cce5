<cfset d = GetTempDirectory()><cfset src = d & "pages_files_a.png">
<cfset img = ImageNew("", 40, 20, "rgb", "red")><cfset ImageWrite(img, src)>
<cfimage action="read" source="#src#" name="r">
<cfimage action="info" source="#r#" structname="i">
<cfimage action="resize" source="#src#" width="20" height="10" name="small" destination="#d#pages_files_s.png" overwrite="yes">
<cfimage action="border" source="#small#" thickness="3" color="blue" name="b">
<cfimage action="rotate" source="#src#" angle="90" name="rot">
<cfimage action="convert" source="#src#" destination="#d#pages_files_a.jpg" overwrite="yes">
<cfimage action="write" source="#b#" destination="#d#pages_files_b.gif" overwrite="yes">
<cftry><cfimage action="write" source="#b#" destination="#d#pages_files_b.gif"><cfcatch><cfset err = cfcatch.type></cfcatch></cftry>
<cfoutput>#i.width#x#i.height#|#ImageGetWidth(small)#|#ImageGetWidth(b)#x#ImageGetHeight(b)#|#ImageGetWidth(rot)#x#ImageGetHeight(rot)#|#IsImageFile(d & "pages_files_a.jpg")#|#ImageInfo(ImageRead(d & "pages_files_b.gif")).width#|#err#|</cfoutput>
<cfimage action="writeToBrowser" source="#b#">|<cfimage action="captcha" text="Hello" difficulty="low" width="200" height="50">

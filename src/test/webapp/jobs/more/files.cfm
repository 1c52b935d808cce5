<cfset x = XmlParse("<a><b>hi</b></a>")><cfset tmp = GetTempDirectory() & "jobs_f.txt">
<cfset FileWrite(tmp, "abc")><cfset img = ImageNew("", 20, 10, "rgb")>
<cf_hello who="Z">
<cfdirectory action="list" directory="#GetDirectoryFromPath(GetCurrentTemplatePath())#" name="d" filter="*.cfm">
<cfoutput>#x.a.b.XmlText#|#FileRead(tmp)#|#ImageGetWidth(img)#|#d.recordcount GTE 2#|#XmlSearch(x, "/a/b").size()#</cfoutput>
<cfabort>
after

<cfset d = getTempDirectory()>
<cfdocument format="pdf" filename="#d#a.pdf" overwrite="yes"><p>Page one</p><cfdocumentitem type="pagebreak"/><p>Page two</p><cfdocumentitem type="pagebreak"/><p>Page three</p></cfdocument>
<cfpdf action="read" source="#d#a.pdf" name="p">
<cfpdf action="deletepages" source="p" pages="2" destination="#d#b.pdf" overwrite="yes">
<cfpdf action="merge" destination="#d#m.pdf" overwrite="yes"><cfpdfparam source="#d#a.pdf"><cfpdfparam source="#d#b.pdf" pages="2"></cfpdf>
<cfpdf action="getinfo" source="#d#m.pdf" name="i"><cfoutput>#isPDFObject(p)#|#i.TotalPages#</cfoutput>
<cfset info = structNew()><cfset info.Title = "Report"><cfset info.Author = "Ann">
<cfpdf action="setinfo" source="#d#b.pdf" info="#info#" destination="#d#s.pdf" overwrite="yes">
<cfpdf action="addwatermark" source="#d#s.pdf" text="DRAFT" destination="#d#w.pdf" overwrite="yes" foreground="yes">
<cfpdf action="removewatermark" source="#d#w.pdf" destination="#d#rw.pdf" overwrite="yes">
<cfpdf action="protect" source="#d#s.pdf" newUserPassword="u1" newOwnerPassword="o1" permissions="AllowPrinting" destination="#d#p.pdf" overwrite="yes">
<cftry><cfpdf action="getinfo" source="#d#p.pdf" name="i"><cfoutput>|open</cfoutput><cfcatch><cfoutput>|locked</cfoutput></cfcatch></cftry>
<cfpdf action="getinfo" source="#d#p.pdf" password="u1" name="i"><cfoutput>|#i.Title#,#i.Author#,#i.Encryption#</cfoutput>
<cfpdf action="thumbnail" source="#d#s.pdf" destination="#d#th" overwrite="yes" pages="2">
<cfdirectory action="list" directory="#d#th" name="q"><cfoutput>|#valueList(q.name)#</cfoutput>
<cfpdf action="read" source="#d#s.pdf" name="s"><cfpdf action="write" source="s" destination="#d#v.pdf" overwrite="yes" version="1.5">
<cfpdf action="getinfo" source="#d#v.pdf" name="i"><cfoutput>|#i.Version#|#d#|</cfoutput>

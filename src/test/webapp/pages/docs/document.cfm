<cfset f = getTempDirectory() & "doc.pdf">
<cfdocument format="pdf" filename="#f#" overwrite="yes" pagetype="letter" fontembed="yes">
<cfdocumentitem type="header"><b>Head</b></cfdocumentitem>
<cfdocumentsection><h1 style="font-family: 'DejaVu Sans'">First section</h1></cfdocumentsection>
<cfdocumentsection><p>Second section</p><cfdocumentitem type="footer">Page <cfoutput>#cfdocument.currentpagenumber# of #cfdocument.totalpagecount#</cfoutput></cfdocumentitem></cfdocumentsection>
</cfdocument>
<cfset fonts = createObject("java", "coldfusion.server.ServiceFactory").getDocumentService().getAvailableFontsForPDF()>
<cfoutput>#structKeyExists(fonts, "dejavu sans")#|#f#|</cfoutput>

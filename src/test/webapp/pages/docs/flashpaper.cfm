<cfdocument format="flashpaper" name="s"><cfdocumentsection>Section one</cfdocumentsection><cfdocumentsection>Section two</cfdocumentsection></cfdocument>
<cfdocument format="flashpaper"><p>Page one</p><cfdocumentitem type="pagebreak"/><p>Page two</p><cfdocumentitem type="pagebreak"/><p>Page three <cfoutput>#find("Section one", toString(s)) GT 0#</cfoutput></p></cfdocument>

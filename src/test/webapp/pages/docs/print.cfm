<cfset f = getTempDirectory() & "print.pdf">
<cfdocument format="pdf" filename="#f#" overwrite="yes"><p>Printed page</p></cfdocument>
<cfset pi = GetPrinterInfo()>
<cfprint source="#f#" printer="#pi.printer#" copies="1">
<cfoutput>#pi.printer#|#listFind(GetPrinterList(), pi.printer) GT 0#|#pi.copies#</cfoutput>

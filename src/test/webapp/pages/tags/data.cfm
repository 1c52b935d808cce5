<cfset s = StructNew()><cfset s.a = 1><cfset s.b = ListToArray("x,y")><cfset s.d = CreateDate(2020, 5, 6)>
<cfset q = QueryNew("n")><cfset QueryAddRow(q)><cfset QuerySetCell(q, "n", "v")>
<cfwddx action="cfml2wddx" input="#s#" output="pk" usetimezoneinfo="no">
<cfwddx action="wddx2cfml" input="#pk#" output="back" validate="yes">
<cfwddx action="cfml2wddx" input="#q#" output="qpk"><cfwddx action="wddx2cfml" input="#qpk#" output="qb">
<cfwddx action="cfml2js" input="#ListToArray('p')#" toplevelvariable="js" output="jsout">
<cfwddx action="wddx2js" input="#pk#" toplevelvariable="j2" output="js2">
<cfxml variable="doc"><root><Item n="1">A</Item><Item n="2"><cfoutput>#back.b[1]#</cfoutput></Item></root></cfxml>
<cfxml variable="cs" casesensitive="yes"><Root><item>c</item></Root></cfxml>
<cfset kids = doc.root.XmlChildren><cfset second = kids[2]><cfset csk = cs.XmlRoot.XmlChildren><cfset csi = csk[1]>
<cfoutput>#back.a#|#back.b[2]#|#Year(back.d)#|#qb.n[1]#|#jsout#|#Find('j2["b"]=_t0;', js2) GT 0#|#ArrayLen(kids)#|#second.XmlText#|#second.XmlAttributes.n#|#cs.XmlRoot.XmlName#,#csi.XmlName#,#csi.XmlText#</cfoutput>
<cftry><cfwddx action="wddx2cfml" input="<bad" output="z" validate="yes"><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfxml variable="broken"><a><b></a></cfxml><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>

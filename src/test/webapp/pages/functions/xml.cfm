<cfset x = XmlParse("<root a='1'><item id='x'>one</item><item id='y'>two</item></root>")>
<cfset found = XmlSearch(x, "//item[@id='y']")><cfset x.root.XmlChildren[3] = XmlElemNew(x, "new")><cfset x.root.new.XmlText = "three">
<cfxml variable="cx"><a><b>q</b></a></cfxml>
<cfset d = XmlParse('<!DOCTYPE r [<!ATTLIST r a CDATA "x">]><r b="1"/>')><cfset StructClear(d.r.XmlAttributes)>
<cfset x2 = XmlParse("<r><i>a</i><i>b</i></r>")><cfset it = x2.r.i><cfset StructDelete(it, "1")>
<cfoutput>#x.root.XmlAttributes.a# #ArrayLen(x.root.XmlChildren)# #ArrayLen(x.root.item)#|#x.root.item[2].XmlText# #found[1].XmlAttributes.id#|#x.root.new.XmlText# #XmlChildPos(x.root, "new", 1)# #XmlChildPos(x.root, "none", 1)#|#IsXmlDoc(cx)# #cx.a.b.XmlText#|#XmlFormat("<&>")#|<cftry>#XmlParse("<r><open></r>")#<cfcatch>#cfcatch.type#</cfcatch></cftry>|<cftry>#XmlTransform(x, "<bad")#<cfcatch>#cfcatch.message#</cfcatch></cftry>|#StructCount(d.r.XmlAttributes)# #ArrayLen(it)# #it[1].XmlText#</cfoutput>

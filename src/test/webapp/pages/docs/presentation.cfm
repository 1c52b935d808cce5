<cfset d = getTempDirectory() & "pres">
<cfpresentation title="Demo" directory="#d#" overwrite="yes">
<cfpresenter name="Ann" title="Host" email="ann@example.org">
<cfpresentationslide title="Intro" presenter="Ann" duration="5" notes="Say hello"><h1>Welcome</h1><p>First slide</p></cfpresentationslide>
<cfpresentationslide title="End" duration="3"><p>Bye</p></cfpresentationslide>
</cfpresentation>
<cfset v = xmlParse(fileRead(d & "/data/viewer.xml"))>
<cfset s = xmlParse(fileRead(d & "/data/search.xml"))>
<cfoutput>#v.presentation.presentationTitle.xmlText#|#v.presentation.speakers.speaker.name.xmlText#|#arrayLen(v.presentation.slides.xmlChildren)#|#replace(s.xmlRoot.section.content.xmlText, chr(10), " ")#|#fileExists(d & "/index.htm")#|#d#|</cfoutput>

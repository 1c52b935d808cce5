<cfset d = getTempDirectory()>
<cfpdfform action="populate" source="#expandPath('form.pdf')#" destination="#d#filled.pdf" overwrite="yes">
<cfpdfformparam name="name" value="Ann Lee"><cfpdfformparam name="city" value="Oslo">
<cfpdfsubform name="person"><cfpdfformparam name="age" value="42"></cfpdfsubform>
</cfpdfform>
<cfpdfform action="read" source="#d#filled.pdf" result="r"/>
<cfoutput>#r.name#|#r.city#|#r.person.age#</cfoutput>

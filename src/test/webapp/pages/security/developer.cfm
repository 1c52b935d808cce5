<cfset f = GetTempDirectory() & "jobs-license.properties">
<cffile action="write" file="#f#" output="sn=1234-5678-9012-3456">
<cfscript>
ls = CreateObject("java", "coldfusion.license.LicenseServiceImpl").init(CreateObject("java", "java.io.File").init(f));
ls.load();
out = [ls.isDeveloper(), ls.isEnterprise(), ls.isSingleIP(), ls.isValidIP("127.0.0.1"), ls.isValidIP("10.0.0.5"), ls.isValidIP("10.0.0.5"), ls.isValidIP("10.0.0.6")];
</cfscript>
<cffile action="delete" file="#f#">
<cfoutput>#ArrayToList(out, "|")#</cfoutput>

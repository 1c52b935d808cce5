<cfscript>
ls = CreateObject("java", "coldfusion.server.ServiceFactory").getLicenseService();
fr = CreateObject("java", "coldfusion.featurerouter.FeatureRouter").getInstance();
out = [cgi.remote_addr, ls.isDeveloper(), fr.getServerEdition().getEditionName(), ls.isSingleIP(), CreateObject("java", "coldfusion.runtime.report.Report").watermarkExcel()];
</cfscript>
<cftry><cfdocument format="pdf" name="pdf">text</cfdocument><cfset ArrayAppend(out, "document")><cfcatch><cfset ArrayAppend(out, cfcatch.message)></cfcatch></cftry>
<cfoutput>#ArrayToList(out, "|")#</cfoutput>

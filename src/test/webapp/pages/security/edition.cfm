<cfscript>
ls = CreateObject("java", "coldfusion.server.ServiceFactory").getLicenseService();
fr = CreateObject("java", "coldfusion.featurerouter.FeatureRouter").getInstance();
days = ls.getEvalDaysLeft();
out = [ls.isExpired(), fr.getServerEdition().getEditionName(), ls.isSingleIP(), days GT 0 AND days LTE 30, ls.isValidKey("1234-5678-9012-3456"), ls.getExpirationDate() GT Now()];
</cfscript>
<cfoutput>#ArrayToList(out, "|")#</cfoutput>

<cfoutput>part-#url.x#</cfoutput><cftooltip tooltip="t">tip</cftooltip>

before
<cfoutput>#undefinedVar#</cfoutput>

<cfcomponent>
<cfset this.name = "pagesTagsPaths">
<cfset this.customtagpaths = ExpandPath("../ctags")>
</cfcomponent>

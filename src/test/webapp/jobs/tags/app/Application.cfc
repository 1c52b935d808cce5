<cfcomponent>
<cfset this.name = "jobsTagsPaths">
<cfset this.customtagpaths = ExpandPath("../ctags")>
</cfcomponent>

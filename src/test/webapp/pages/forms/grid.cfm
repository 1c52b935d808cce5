<cfparam name="url.fmt" default="html"><cfparam name="url.tfmt" default="#url.fmt#">
<cfset q = queryNew("id,name", "integer,varchar")>
<cfset queryAddRow(q, 2)><cfset q.id[1]=1><cfset q.name[1]="Ann"><cfset q.id[2]=2><cfset q.name[2]="Bob">
<html><head><title>g</title></head><body>
<cfset ff = "html"><cfif url.fmt eq "xml" or url.fmt eq "flash"><cfset ff = url.fmt></cfif>
<cfform name="gf" action="grid.cfm" format="#ff#">
<cfslider name="sl1" range="0,10" value="5">
<cftextinput name="ti1" value="tv">
<cfgrid name="g1" query="q" format="#url.fmt#">
<cfgridcolumn name="id" header="Id"><cfgridcolumn name="name" header="Name">
</cfgrid>
<cfgrid name="g2" format="#url.fmt#"><cfgridcolumn name="a" header="A"><cfgridrow data="x"><cfgridrow data="y"></cfgrid>
<cftree name="t1" format="#url.tfmt#">
<cftreeitem value="root" display="Root" expand="yes">
<cftreeitem value="kid" display="Kid" parent="root">
</cftree>
</cfform>
<cfif url.tfmt eq "object"><cfoutput>[#t1.name#:#arrayLen(t1.children)#:#t1.children[1].display#]</cfoutput></cfif>
<cfif url.tfmt eq "xml" and ff eq "html"><cfoutput>#htmlEditFormat(t1)#</cfoutput></cfif>
</body></html>

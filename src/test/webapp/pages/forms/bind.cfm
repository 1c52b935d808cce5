<html><head><title>b</title></head><body>
<cfajaximport tags="cftooltip">
<cfdiv id="bd" bind="url:part.cfm?x=7"/>
<cfform name="bf">
<cfinput type="text" name="src1" value="hello">
<cfselect name="bs" bind="url:sel.cfm" bindonload="true" value="id" display="name"/>
<cfdiv id="bd2" bind="url:part.cfm?x={src1}"/>
<cfgrid name="bg" format="html" pagesize="2" bind="url:gdata.cfm?page={cfgridpage}&size={cfgridpagesize}&sort={cfgridsortcolumn}&dir={cfgridsortdirection}">
<cfgridcolumn name="id" header="Id"><cfgridcolumn name="name" header="Name">
</cfgrid>
<cftree name="bt" format="html"><cftreeitem bind="url:tdata.cfm?node={cftreeitemvalue}&path={cftreeitempath}"></cftree>
</cfform>
<cfpod name="sp" source="part.cfm?x=pod" title="P"/>
<cfwindow name="sw" source="part.cfm?x=win" initshow="true" title="W"/>
<cflayout type="tab"><cflayoutarea title="S" source="part.cfm?x=tab"/></cflayout>
</body></html>

<html><head><title>l</title></head><body>
<cfajaximport tags="cfwindow,cftooltip">
<cflayout type="tab" name="lay">
<cflayoutarea title="One" name="a1">first area</cflayoutarea>
<cflayoutarea title="Two" name="a2">second area</cflayoutarea>
</cflayout>
<cflayout type="border" name="bl">
<cflayoutarea position="top" name="top">north</cflayoutarea>
<cflayoutarea position="center" name="mid">middle</cflayoutarea>
</cflayout>
<cfdiv id="d1">inside div</cfdiv>
<cfmenu name="m1"><cfmenuitem display="Home" href="a.cfm"/><cfmenuitem display="More"><cfmenuitem display="Sub" href="b.cfm"/></cfmenuitem></cfmenu>
<cfpod name="p1" title="Pod">pod body</cfpod>
<cfwindow name="w1" title="Win" initshow="true">window body</cfwindow>
<cftooltip tooltip="tip text">hover</cftooltip>
<cfprogressbar name="pb" duration="1000">
<cfajaxproxy cfc="Remote" jsclassname="RemoteProxy">
<cfsprydataset name="ds1" type="json" bind="url:data.cfm">
<div id="out"></div>
<script type="text/javascript">
setTimeout(function(){ var p = new RemoteProxy(); p.setSyncMode(); document.getElementById('out').innerHTML = 'proxy=' + p.twice(21) + ' rows=' + ds1.getData().length; }, 1500);
</script>
</body></html>

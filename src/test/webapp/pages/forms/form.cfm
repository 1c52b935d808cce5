<html><head><title>f</title></head><body>
<cfhtmlhead text="<meta name='hh' content='1'>">
<cfform name="f1" action="form.cfm" method="post">
<cfinput type="text" name="t1" value="abc" required="yes" message="need t1" validate="integer">
<cfinput type="password" name="p1">
<cfinput type="hidden" name="h1" value="hv">
<cfinput type="checkbox" name="c1" value="1" checked="yes">
<cfinput type="radio" name="r1" value="a">
<cfinput type="submit" name="s1" value="Go">
<cfinput type="button" name="b1" value="B">
<cfinput type="reset" name="x1" value="R">
<cfinput type="image" name="i1" src="x.png">
<cfinput type="file" name="fi1">
<cfinput type="datefield" name="d1" value="2020-01-02">
<cfinput type="text" name="as1" autosuggest="apple,banana,cherry">
<cfselect name="sel1"><option value="1">one</option><option value="2">two</option></cfselect>
<cftextarea name="ta1" required="yes">hello</cftextarea>
<cftextarea name="rt1" richtext="yes">rich</cftextarea>
</cfform>
<div id="out"></div>
<script type="text/javascript">
ColdFusion.Event.registerOnLoad(function(){
  var msgs = []; window.alert = function(m){ msgs.push(m); };
  var f = document.getElementById('f1');
  var a = _CF_checkf1(f); f.t1.value = '12'; var b = _CF_checkf1(f);
  document.getElementById('out').innerHTML = 'check=' + a + ',' + b + ',' + msgs.join('/');
});
</script>
</body></html>

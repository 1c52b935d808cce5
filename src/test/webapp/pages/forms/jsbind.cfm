<html><head><title>j</title>
<script>
function shout(s) { return 'js-' + s; }
window.addEventListener('load', function () {
    setTimeout(function () { var f = document.getElementById('src1'); f.value = 'bye'; f.dispatchEvent(new Event('change')); }, 500);
});
</script></head><body>
<cfform name="jf">
<cfinput type="text" name="src1" value="hello">
<cfdiv id="jd" bind="javascript:shout(s={src1})"/>
</cfform>
</body></html>

<cfset e = Encrypt("secret", "k3y")><cfset CachePut("k1", "v1")>
<cfxml variable="doc"><r><i>1</i></r></cfxml>
<cfloginuser name="bob" password="pw" roles="admin,dev">
<cfset z = GetTempDirectory() & "jobs.zip"><cfzip action="zip" file="#z#" source="#GetDirectoryFromPath(GetCurrentTemplatePath())#" overwrite="yes">
<cfzip action="list" file="#z#" name="zl">
<cfoutput>#Decrypt(e, "k3y")#|#CacheGet("k1")#|#doc.r.i.XmlText#|#IsUserInRole("dev")#|#zl.recordcount GT 0#</cfoutput>
<cfform name="f" action="x.cfm"><cfinput type="text" name="t1" required="yes"></cfform>

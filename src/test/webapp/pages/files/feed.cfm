<cfset here = "http://#cgi.server_name#:#cgi.server_port##GetDirectoryFromPath(cgi.script_name)#">
<cffeed source="#here#rss.xml" name="r" query="rq" properties="rp">
<cffeed action="read" source="#here#atom.xml" query="aq" properties="ap">
<cfset q = QueryNew("title,content,publisheddate,rsslink")>
<cfset QueryAddRow(q)><cfset q.title[1] = "Made"><cfset q.content[1] = "Text"><cfset q.publisheddate[1] = CreateDate(2021, 5, 6)><cfset q.rsslink[1] = "http://example.org/m">
<cfset props = {version="rss_2.0", title="Mine", link="http://example.org/", description="Made here"}>
<cfset out = GetTempDirectory() & "pages_files_feed.xml">
<cffeed action="create" query="#q#" properties="#props#" xmlvar="x" outputfile="#out#" overwrite="yes">
<cffeed action="read" source="#out#" query="mq" properties="mp">
<cfset s = {version="atom_1.0", title="S", id="urn:s", updated=Now(), item=[{title="E1", id="urn:s:1", updated=Now(), content={value="C1"}}]}>
<cffeed action="create" name="#s#" xmlvar="ax">
<cftry><cffeed action="create" query="#q#" properties="#props#" outputfile="#out#"><cfcatch><cfset err = cfcatch.type></cfcatch></cftry>
<cfoutput>#rp.title#|#rq.recordcount#|#ValueList(rq.title)#|#rq.linkhref[1]##rq.rsslink[1]#|#Year(rq.publisheddate[1])#|#r.item[2].enclosure[1].url#|#ap.title.value#|#aq.title[1]#|#aq.content[1]#|#mp.title#|#mq.title[1]#|#Year(mq.publisheddate[1])#|#Find("<feed", ax) GT 0#|#err#</cfoutput>

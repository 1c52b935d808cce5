<!--- cfmail through the mail spooler to the SMTP server on this machine (neo-mail.xml: localhost) --->
<cfset id = url.id>
<cfset sf = createObject("java", "coldfusion.server.ServiceFactory")>
<cfset root = sf.getRuntimeService().getRootDir()>
<cfset spooler = sf.getMailSpoolService()>
<cfdirectory action="list" directory="#root#/Mail/Undelivr" name="u0">
<cfmail to="cftest@localhost" from="sender@localhost" subject="direct #id#" spoolenable="false">Hello #id#<cfmailparam name="X-Test" value="mail #id#"></cfmail>
<cfmail to="cftest@localhost" from="sender@localhost" subject="failover #id#" server="localhost:1,localhost" spoolenable="false">second server</cfmail>
<cftry>
  <cfmail to="cftest@localhost" from="sender@localhost" subject="lost #id#" server="localhost:1" spoolenable="false">nobody listens</cfmail>
  sent
  <cfcatch>failed:<cfoutput>#cfcatch.type#</cfoutput></cfcatch>
</cftry>
<cfdirectory action="list" directory="#root#/Mail/Undelivr" name="u1">
<!--- the spooler reads this one back from its spool file, then fails over to the second server --->
<cfset spooler.setBypassSoftCache(true)>
<cfmail to="cftest@localhost" from="sender@localhost" subject="spooled #id#" cc="cftest@localhost" server="localhost:1,localhost"><cfmailparam name="X-Test" value="spool #id#">
<cfmailpart type="text">on disk #id#</cfmailpart><cfmailpart type="html"><b>rich #id#</b></cfmailpart></cfmail>
<cfdirectory action="list" directory="#root#/Mail/Spool" name="s1">
<cfset q = queryNew("n,addr")>
<cfloop from="1" to="25" index="i">
  <cfset queryAddRow(q)><cfset querySetCell(q, "n", i)><cfset querySetCell(q, "addr", "cftest@localhost")>
</cfloop>
<cfset spooler.setSpoolToMemory(true)>
<cfmail query="q" to="#q.addr#" from="sender@localhost" subject="memory #id# #q.n#">row #q.n#</cfmail>
<cfset spooler.setSpoolToMemory(false)>
<cfoutput>|#u1.recordCount - u0.recordCount#|#s1.recordCount GT 0#|done</cfoutput>

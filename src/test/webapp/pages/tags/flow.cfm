<cfset q = QueryNew("dept,name")><cfset QueryAddRow(q, 4)>
<cfloop list="A:Ann,A:Al,B:Bob,b:Bea" index="p"><cfset r = ListFind("Ann,Al,Bob,Bea", ListLast(p, ":"))><cfset QuerySetCell(q, "dept", ListFirst(p, ":"), r)><cfset QuerySetCell(q, "name", ListLast(p, ":"), r)></cfloop>
<cfset before = GetPageContext().getResponse().isCommitted()><cfflush><cfflush interval="64">
<cfparam name="url.n" default="7" type="numeric"><cfparam name="pv" default="d">
<cfoutput query="q" group="dept" groupcasesensitive="no">#dept#:<cfoutput>#name#,</cfoutput>;</cfoutput>|<cfoutput query="q" startrow="2" maxrows="2">#name#</cfoutput>|<cfoutput>#before#,#GetPageContext().getResponse().isCommitted()#|#url.n##pv#|</cfoutput>{<cfprocessingdirective suppresswhitespace="yes"><cfset a1 = 1>   

   <cfset a2 = 1></cfprocessingdirective>}{<cfprocessingdirective suppresswhitespace="no"><cfset a1 = 1>  
  <cfset a2 = 1></cfprocessingdirective>}<cftimer label="t" type="inline">T</cftimer><cfinclude template="inc.cfm"><cfinclude template="exit.cfm"><cfoutput>#incv#|<cfloop file="#ExpandPath('lines.txt')#" index="ln">[#ln#]</cfloop>|<cfloop file="#ExpandPath('lines.txt')#" index="c" characters="4">(#Trim(c)#)</cfloop>|<cfloop file="#ExpandPath('lines.txt')#" index="ln" from="2" to="2">#ln#</cfloop></cfoutput>|<cftry><cfoutput query="q" group="nosuch">x</cfoutput><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry><cfabort>after

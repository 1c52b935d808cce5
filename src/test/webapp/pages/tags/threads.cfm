<cflock scope="application" type="readonly" timeout="2"><cfset a = 1></cflock>
<cflock name="pagesTagsL" type="exclusive" timeout="2" throwontimeout="yes"><cfset a = a + 1></cflock>
<cfthread name="t1" action="run" priority="high" who="x"><cfset thread.got = attributes.who><cfthread action="sleep" duration="20"/></cfthread>
<cfthread name="t2" action="run"><cfthread action="sleep" duration="5000"/><cfset thread.never = 1></cfthread>
<cfthread action="join" name="t1" timeout="3000"/><cfthread action="terminate" name="t2"/><cfthread action="join" name="t2" timeout="3000"/>
<cfoutput>#a#|#t1.got#|#t1.status#|#t2.status#|#StructKeyExists(t2, "never")#|#cfthread.t1.status#</cfoutput>
<cfthread name="t4" action="run"><cflock name="pagesTagsHeld2" type="exclusive" timeout="5"><cfset variables.held = 1><cfthread action="sleep" duration="2000"/></cflock></cfthread>
<cfloop from="1" to="100" index="i"><cfif IsDefined("variables.held")><cfbreak></cfif><cfthread action="sleep" duration="50"/></cfloop>
<cftry><cflock name="pagesTagsHeld2" type="exclusive" timeout="1" throwontimeout="yes"><cfset z = 1></cflock><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfthread action="terminate" name="nosuch"/><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
<cfthread action="join" name="t4"/>

<cfset dir = GetTempDirectory() & "pages_tags_sched"><cfset self = "http://#cgi.server_name#:#cgi.server_port#/pages/tags/hit.cfm">
<cfif DirectoryExists(dir)><cfdirectory action="delete" directory="#dir#" recurse="yes"></cfif>
<cfschedule action="update" task="pagesTagsNow" operation="HTTPRequest" url="#self#?k=1" startdate="1/1/2020" starttime="00:00" interval="daily" publish="yes" path="#dir#" file="now.txt" requesttimeout="20" resolveurl="yes">
<cfschedule action="run" task="pagesTagsNow">
<cfschedule action="pause" task="pagesTagsNow">
<cftry><cfschedule action="run" task="pagesTagsNow"><cfcatch><cfoutput>#cfcatch.message#|</cfoutput></cfcatch></cftry>
<cfschedule action="resume" task="pagesTagsNow"><cfschedule action="delete" task="pagesTagsNow">
<cftry><cfschedule action="run" task="pagesTagsNow"><cfcatch><cfoutput>#cfcatch.message#|</cfoutput></cfcatch></cftry>
<cfset t = DateAdd("s", 2, Now())>
<cfschedule action="update" task="pagesTagsTimer" url="#self#?k=2" startdate="#DateFormat(t, 'mm/dd/yyyy')#" starttime="#TimeFormat(t, 'HH:mm:ss')#" interval="once" publish="yes" path="#dir#" file="timer.txt">
<cfloop from="1" to="40" index="i"><cfif FileExists(dir & "/timer.txt")><cfbreak></cfif><cfthread action="sleep" duration="200"/></cfloop>
<cfschedule action="delete" task="pagesTagsTimer">
<cftry><cfschedule action="update" task="pagesTagsBad" url="#self#" startdate="1/1/2020" starttime="00:00" interval="fortnightly"><cfcatch><cfoutput>#cfcatch.message#|</cfoutput></cfcatch></cftry>
<cfoutput>#Trim(FileRead(dir & "/now.txt"))#|#Trim(FileRead(dir & "/timer.txt"))#</cfoutput>

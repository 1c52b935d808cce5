<!--- the Exchange tags against the Exchange stand-in the test starts on this machine (url.port) --->
<cfset srv = "127.0.0.1">
<cfexchangeconnection action="open" connection="ex" server="#srv#" port="#url.port#" username="ann" password="secret">
<cfset c = {firstName="Ann", lastName="Lee", email1="ann@example.org", company="Acme"}>
<cfexchangecontact action="create" connection="ex" contact="#c#" result="cid">
<cfset c = {firstName="Bob", lastName="Ray", company="Other"}>
<cfexchangecontact action="create" connection="ex" contact="#c#">
<cfexchangecontact action="get" connection="ex" name="cs">
  <cfexchangefilter name="company" value="Acme">
</cfexchangecontact>
<cfoutput>#cs.recordCount#|#cs.lastName#|</cfoutput>
<cfset start = createDateTime(2030, 5, 6, 10, 0, 0)>
<cfset att = getTempDirectory() & "agenda_#url.port#.txt">
<cffile action="write" file="#att#" output="point one">
<cfset ev = {attachments=att, subject="Review", location="Room 1", startTime=start, endTime=dateAdd("h", 1, start), requiredAttendees="ann@localhost", message="Agenda"}>
<cfexchangecalendar action="create" connection="ex" event="#ev#" result="eid">
<cfexchangecalendar action="get" connection="ex" name="evs">
  <cfexchangefilter name="startTime" from="#dateAdd('d', -1, start)#" to="#dateAdd('d', 1, start)#">
</cfexchangecalendar>
<!--- the stand-in answers attachment GETs with 501, so their contents come through the web service --->
<cfexchangecalendar action="getAttachments" connection="ex" uid="#eid#" name="as" attachmentPath="#getTempDirectory()#ex_#url.port#">
<cffile action="read" file="#as.attachmentFilePath#" variable="got">
<cfoutput>#evs.recordCount#|#evs.subject#|#evs.location#|#evs.uid EQ eid#|#as.attachmentFilename#:#trim(got)#|</cfoutput>
<cfexchangemail action="get" connection="ex" name="ms" folder="Inbox">
  <cfexchangefilter name="subject" value="Review">
</cfexchangemail>
<cfset rd = {isRead=true}>
<cfexchangemail action="set" connection="ex" uid="#ms.uid#" message="#rd#">
<cfexchangemail action="get" connection="ex" name="ms2">
  <cfexchangefilter name="isRead" value="true">
</cfexchangemail>
<cfexchangemail action="move" connection="ex" destinationFolder="Drafts">
  <cfexchangefilter name="uid" value="#ms.uid#">
</cfexchangemail>
<cfexchangemail action="get" connection="ex" name="ms3" folder="Drafts">
<cfexchangemail action="delete" connection="ex" uid="#ms3.uid#" folder="Drafts">
<cfexchangemail action="get" connection="ex" name="ms4" folder="Drafts">
<cfoutput>#ms.recordCount#|#ms2.recordCount#|#ms3.subject#|#ms4.recordCount#|</cfoutput>
<cfset t = {subject="Write report", status="In_Progress", percentCompleted=50, dueDate=start}>
<cfexchangetask action="create" connection="ex" task="#t#" result="tid">
<cfexchangetask action="get" connection="ex" name="ts">
  <cfexchangefilter name="dueDate" from="#dateAdd('d', -1, start)#" to="#dateAdd('d', 1, start)#">
</cfexchangetask>
<cfexchangetask action="delete" connection="ex" uid="#tid#">
<cfexchangetask action="get" connection="ex" name="ts2">
<cfoutput>#ts.recordCount#|#ts.subject#|#ts.percentCompleted#|#ts2.recordCount#|</cfoutput>
<cfexchangeconnection action="getSubfolders" connection="ex" name="fs">
<cfoutput>#listFindNoCase(valueList(fs.folderName), "Tasks") GT 0#|</cfoutput>
<cfexchangeconnection action="close" connection="ex">
<cftry>
  <cfexchangeconnection action="open" connection="bad" server="#srv#" port="#url.port#" username="ann" password="wrong">
  opened
  <cfcatch>refused</cfcatch>
</cftry>
done

<!--- cfftp over FTP (vsftpd) and, with secure, SFTP (sshd) on this machine, user cftest --->
<cfparam name="url.secure" default="no">
<cfset dir = "ftpjob_" & url.id>
<cfset local = getTempDirectory() & dir>
<cffile action="write" file="#local#.txt" output="hello #url.id#">
<cfftp action="open" connection="c" server="localhost" username="cftest" password="cftest" secure="#url.secure#" passive="yes">
<cfftp action="createdir" connection="c" directory="#dir#">
<cfftp action="putfile" connection="c" localfile="#local#.txt" remotefile="#dir#/a.txt" transfermode="binary">
<cfftp action="rename" connection="c" existing="#dir#/a.txt" new="#dir#/b.txt">
<cfftp action="existsfile" connection="c" remotefile="#dir#/b.txt">
<cfset e1 = cfftp.returnValue>
<cfftp action="listdir" connection="c" directory="#dir#" name="l">
<cfftp action="getfile" connection="c" localfile="#local#.back" remotefile="#dir#/b.txt" failifexists="no" transfermode="binary">
<cffile action="read" file="#local#.back" variable="back">
<cfftp action="remove" connection="c" item="#dir#/b.txt">
<cfftp action="existsfile" connection="c" remotefile="#dir#/b.txt">
<cfset e2 = cfftp.returnValue>
<cfftp action="removedir" connection="c" directory="#dir#">
<cfftp action="close" connection="c">
<cfftp action="open" connection="d" server="localhost" username="cftest" password="wrong" secure="#url.secure#" stoponerror="no">
<cfoutput>#yesNoFormat(e1)#|#l.recordCount#|#l.name#|#l.length#|#l.isDirectory#|#trim(back)#|#yesNoFormat(e2)#|#cfftp.succeeded#|done</cfoutput>

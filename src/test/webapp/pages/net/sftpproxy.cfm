<!--- cfftp over SFTP (sshd on this machine, user cftest) through the HTTP proxy the test runs --->
<cfftp action="open" connection="p" server="localhost" username="cftest" password="cftest" secure="yes" proxyserver="#url.proxy#">
<cfset opened = cfftp.succeeded>
<cfftp action="existsdir" connection="p" directory=".">
<cfset found = cfftp.returnValue>
<cfftp action="close" connection="p">
<cfoutput>#opened#|#yesNoFormat(found)#|done</cfoutput>

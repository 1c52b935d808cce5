<!--- listings of Windows NT, OS/2 and SELinux Unix servers (a server the test starts on url.port) --->
<cfftp action="open" connection="c" server="localhost" port="#url.port#" username="u" password="p" passive="yes">
<cfloop list="nt,os2,unix" index="d">
  <cfftp action="listdir" connection="c" directory="/#d#" name="l" passive="yes">
  <cfoutput query="l">[#d#:#l.name#:#l.length#:#l.isDirectory#:#month(l.lastModified)#]</cfoutput>
</cfloop>
<cfftp action="close" connection="c">

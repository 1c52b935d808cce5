<cfapplication name="pagesTagsClient" clientmanagement="yes" clientstorage="registry">
<cfset f = CreateObject("java", "coldfusion.server.ServiceFactory").getRuntimeService().getRootDir() & "/clientstore/pagestagsclient_#client.cfid#_#client.cftoken#.properties">
<cfif StructKeyExists(url, "set")><cfset client.v = "a;b: c"><cfoutput>CFID=#client.cfid#&CFTOKEN=#client.cftoken#|</cfoutput><cfelse><cfoutput>#client.v#|#ListFirst(FileRead(f), Chr(10))#</cfoutput></cfif>

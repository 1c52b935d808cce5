<cfset s = CreateObject("component", "Square")>
<cfoutput>#s.area()#|#s.describe()#|#s.nosuch(7)#|#IsInstanceOf(s, "IShape")#|#IsInstanceOf(s, "Base")#</cfoutput>
<cfset b = CreateObject("component", "Base")>
<cftry><cfset x = b.secret()><cfcatch><cfoutput>|private:#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfset x = CreateObject("component", "BadShape")><cfcatch><cfoutput>|iface:#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfset x = s.grow("big")><cfcatch><cfoutput>|type:#cfcatch.message#</cfoutput></cfcatch></cftry>
<cfset md = GetMetaData(s)>
<cfoutput>|#md.name#|#md.extends.name#|#StructKeyList(md.implements)#|#GetMetaData(s.area).returntype#</cfoutput>
<cfscript>
d = Duplicate(s);
d.grow(1);
bytes = CreateObject("java", "java.io.ByteArrayOutputStream").init();
out = CreateObject("java", "java.io.ObjectOutputStream").init(bytes);
out.writeObject(d);
out.close();
reader = CreateObject("java", "java.io.ObjectInputStream").init(CreateObject("java", "java.io.ByteArrayInputStream").init(bytes.toByteArray()));
copy = reader.readObject();
</cfscript>
<cfoutput>|#s.area()#|#copy.area()#|#SerializeJSON(s)#|#SerializeJSON(CreateObject("java", "java.util.zip.CRC32").init())#</cfoutput>

<cfset svc = createObject("java", "coldfusion.pdfg.jetty.PDFGServiceImpl").init()>
<cfset svc.startJettyServer()>
<cfset dir = createObject("java", "coldfusion.util.CFFileServlet").getTempDirectory()>
<cfif NOT directoryExists(dir & "/_cf_pdfg")><cfdirectory action="create" directory="#dir#/_cf_pdfg"></cfif>
<cfdocument format="pdf" filename="#dir#/_cf_pdfg/g.pdf" overwrite="yes"><p>Served</p></cfdocument>
<cfset host = createObject("java", "coldfusion.pdfg.jetty.PDFGServer").getInstance().getHost()>
<cfset c = createObject("java", "java.net.URL").init("#svc.getJettyServerProtocol()#://#host#:#svc.getJettyServerPort()#/CFPDFServiceFileServlet/_cf_pdfg/g.pdf").openConnection()>
<cfoutput>#svc.isPDFGServerRunning()#|#host#|#c.getResponseCode()#|#c.getContentType()#|#c.getContentLength() GT 500#</cfoutput>
<cfset svc.addServiceManager("local", host, svc.getJettyServerPort(), 2, false)><cfset svc.addServiceManager("gone", host, 1, 1, false)>
<cfset svc.disableServiceManager("gone")>
<cfoutput>|#svc.verifyServiceManager("local")#|#svc.verifyServiceManager("gone")#|#svc.getServiceManager("gone").enabled#|#StructCount(svc.getAllServiceManagers())#</cfoutput>

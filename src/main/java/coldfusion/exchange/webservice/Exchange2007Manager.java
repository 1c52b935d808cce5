/*
 * Base for Exchange Web Services clients: posts SOAP request text over HTTP to the server's
 * /ews/Exchange.asmx endpoint using the connection's login info, parses the reply into a
 * namespace-aware DOM, checks it for a SOAP fault and a NoError response code, and queries it with
 * XPath through one shared prefix resolver. Subclasses call postExchangeRequest, then
 * parseResponseXML, then validateResponse, before reading results with searchNode or getNodeValue.
 * getSubFolderId walks a slash-separated folder path with one FindFolder request per segment,
 * passing each found folder's Id and ChangeKey as the parent of the next.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.webdav.WebDAVConnection;
import coldfusion.exchange.webdav.WebDAVLoginInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.encoding.Base64;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Exchange2007Manager
{

	private WebDAVConnection con = null;

	public Exchange2007Manager( WebDAVConnection con )
	{
		this.con = con;
	}

	protected String postExchangeRequest( String message ) throws Exception
	{
		String proxyHost = null;
		String protocol = "https";
		int serverPort = 443;
		int proxyPort = 0;

		WebDAVLoginInfo loginInfo = (WebDAVLoginInfo)con.getLoginInfo();

		String serverName = loginInfo.getExchangeHost();
		if(loginInfo.getPort() > 0 )
			serverPort = loginInfo.getPort();

		if(loginInfo.getProtocol() != null)
			protocol = loginInfo.getProtocol();

		if( loginInfo.getProxyHost() != null)
			proxyHost = loginInfo.getProxyHost();

		if( loginInfo.getProxyPort() > 0)
			proxyPort = loginInfo.getProxyPort();

		String userName = loginInfo.getMailId();
		String password = loginInfo.getUserPassword();

		String urlStr = protocol + "://" + serverName + ":" + serverPort +
				 "/ews/Exchange.asmx";

        HttpClient httpClient = new HttpClient();

		HostConfiguration hostconfig = httpClient.getHostConfiguration();

		// A proxy host with no positive proxy port is passed with port 0.
		if(proxyHost != null)
		{
			hostconfig.setProxy(proxyHost, proxyPort);
		}

		// supply credentials for any authentication scope
        httpClient.getState().setCredentials(
               AuthScope.ANY,
               new UsernamePasswordCredentials(userName, password));

        // prepare the POST method to send the request XML document
		PostMethod method = new PostMethod(urlStr);
		try
		{

		// Alongside the credentials in the client state, a Basic Authorization header is set
		// directly, so credentials go out on the first request without waiting for a challenge. A
		// null password becomes an empty one, and the bytes use the platform default charset.
		StringBuffer tmpBuf = new StringBuffer();
		tmpBuf.append(userName).append(":").append( (password == null)?"":password);
		String authValue = "Basic " + Base64.encode(tmpBuf.toString().getBytes() );

		method.setRequestHeader("Authorization", authValue);
		method.setRequestHeader("Content-Type", "text/xml; charset=utf-8");

		method.setRequestBody(message);

		int code = httpClient.executeMethod(method);

		if(code != HttpStatus.SC_OK )
		{
			throw new Exchange2007Exception(
				4,
				code,
				"Error executing HTTPS request");
		}

		byte[] byteResponse = method.getResponseBody();

		ByteArrayInputStream inStream = new ByteArrayInputStream( byteResponse );
		// The body is decoded as UTF-8 and rebuilt line by line with "\n" after each line, so CRLF
		// endings become LF and a trailing newline is always present; an empty body yields "".
		BufferedReader reader = new BufferedReader( new InputStreamReader( inStream, "UTF-8") );

		String line = null;
		StringBuffer response = new StringBuffer();
		while( (line = reader.readLine()) != null )
		{
			response.append(line + "\n");
		}
		inStream.close();

		return response.toString();
		}
		finally
		{
			// Runs on success, on a non-200 status and on any exception, so the connection is
			// always released.
			method.releaseConnection();
		}
	}

	/**
	 * Namespace awareness is needed because every XPath path here uses the soap:, m:, t: and e:
	 * prefixes that nsResolver maps. A new factory is built on each call.
	 */
	protected static Document parseResponseXML(String xmlStr) throws Exception
	{
		StringReader reader = new StringReader( xmlStr );
		InputSource input = new InputSource( reader );

		DocumentBuilderFactory factory = getDocumentBuilderFactory();
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		// SOAP responses carry no DTD; refuse one so no external entities get resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(input);
	}

	@SuppressWarnings("unchecked")
	private static DocumentBuilderFactory getDocumentBuilderFactory()
	{
		// Under a security manager, factory lookup runs inside doPrivileged so it is checked
		// against this code's permissions rather than those of its callers.
		if(System.getSecurityManager() == null)
		{
			return DocumentBuilderFactory.newInstance();
		}
		return (DocumentBuilderFactory) AccessController.doPrivileged(
				new PrivilegedAction()
				{
					public Object run()
					{
						return DocumentBuilderFactory.newInstance();
					}
				});
	}

	/**
	 * The fault check comes first so a fault is reported with its own message (code 5) rather than
	 * as a missing response code (code 1).
	 */
	protected static void validateResponse(Document doc) throws Exception
	{
		checkSOAPFault(doc);
		verifyResponseCode(doc);
	}

	/**
	 * The wildcards match a ResponseCode four levels below the Envelope, e.g.
	 * Body/FindItemResponse/ResponseMessages/FindItemResponseMessage/ResponseCode, so one path
	 * serves every operation. A missing code throws code 1; any value other than "NoError",
	 * compared ignoring case, throws code 3.
	 */
	private static String verifyResponseCode(Document doc) throws Exception
	{
		String responseCode =
			getNodeValue( doc, "soap:Envelope/*/*/*/*/m:ResponseCode");

		if(responseCode == null)
			throw new Exchange2007Exception(1, "Response code is null");

		if( responseCode.equalsIgnoreCase("NoError") == false)
		{
			throw new Exchange2007Exception(
				3,
				"Error executing the request");
		}
		return responseCode;
	}

	/**
	 * No Fault returns normally. One Fault node throws code 5 with "faultstring:message" when both
	 * faultstring and detail/e:Message exist, and "SOAP Fault" otherwise. Several Fault nodes
	 * throw code 2.
	 */
	private static void checkSOAPFault(Document doc) throws Exception
	{
		Object obj = searchNode( doc, "soap:Envelope/soap:Body/soap:Fault");

		if( obj == null )
		{
			return;
		}

		if( obj instanceof Node)
		{
			String faultString = getNodeValue( (Node)obj, "faultstring");

			getNodeValue( (Node)obj, "detail/e:ResponseCode");
			String message = getNodeValue( (Node)obj, "detail/e:Message");

			if(faultString != null && message != null)
				throw new Exchange2007Exception( 5, faultString + ":" + message );
			else
				throw new Exchange2007Exception( 5, "SOAP Fault");
		}
		else
		{
			throw new Exchange2007Exception( 2, "Response code is invalid");
		}
	}

	/**
	 * One resolver instance, shared by all XPath evaluations in this class and its subclasses.
	 */
	private static final ResponseNSPrefixResolver nsResolver = new ResponseNSPrefixResolver();
	/**
	 * Returns null, Boolean, Double, String, a single Node or a Node[], depending on the XPath
	 * result type, so callers test with instanceof before casting.
	 */
	protected static Object searchNode( Node startNode, String path ) throws Exception
	{
		XObject xobj = XPathAPI.eval(startNode, path, nsResolver );

		return getXObjectValue(xobj);
	}

	/**
	 * Returns the first child's value, so <t:Name>a.txt</t:Name> gives "a.txt"; no match or an
	 * empty element gives null. The path must match at most one node, since a Node[] result can't
	 * be cast to Node.
	 */
	protected static String getNodeValue( Node startNode, String path ) throws Exception
	{
		Object foundObj = searchNode( startNode, path );
		if(foundObj != null)
		{
			Node valueNode = ( (Node)foundObj).getFirstChild();
			if( valueNode != null )
			{
				return valueNode.getNodeValue();
			}

		}
		return null;
	}

	private static Object getXObjectValue( XObject xobj ) throws Exception
	{
		switch( xobj.getType() )
		{
		case XObject.CLASS_NULL:
			return null;

		case XObject.CLASS_BOOLEAN:
			return xobj.bool() ? Boolean.TRUE : Boolean.FALSE;

		case XObject.CLASS_NUMBER:
			return new Double( xobj.num() );

		case XObject.CLASS_STRING:
			return xobj.str();

		// Zero nodes give null, one gives the node itself, and more give a Node[] in the order the
		// node list returns them.
		case XObject.CLASS_NODESET:
			NodeList nodes = xobj.nodelist();
			if( nodes.getLength() == 0 )
			{
				return null;
			}
			else if( nodes.getLength() == 1 )
			{
				return nodes.item( 0 );
			}
			else
			{
				Node[] nodeArray = new Node[ nodes.getLength() ];
				for( int i = 0; i < nodes.getLength(); i ++ )
				{
					nodeArray[ i ] = nodes.item( i );
				}

				return nodeArray;
			}

		default:
			return null;
		}
	}

	public static void printNodeList(NodeList nodes, int indent)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			printNode(nodes.item(i), indent);
		}
	}

	/**
	 * Prints the node and, recursively, all its children to standard output, one tab deeper per
	 * level.
	 */
	public static void printNode(Node node, int indent)
	{
		for (int i = 0; i < indent; i++)
		{
			System.out.print("\t");
		}
		System.out.println("Node = " + node.getNodeName() + " : " +node.getNodeValue());
		printNodeList(node.getChildNodes(), indent + 1);
	}

	/**
	 * E.g. "inbox/projects": FindFolder for "inbox" with root "msgfolderroot" and a null parent,
	 * then for "projects" with inbox's Id and ChangeKey as the parent. Any segment that isn't
	 * found returns null, and an empty path or one made only of slashes yields no tokens and also
	 * returns null.
	 */
	protected String[] getSubFolderId(String folderPath) throws Exception
	{
		StringTokenizer tokenizer = new StringTokenizer(folderPath, "/");

		String rootFolder = "msgfolderroot";
		String currFolder = null;
		String folderId = null;
		String changeKey = null;

		while(tokenizer.hasMoreTokens())
		{
			currFolder = tokenizer.nextToken();

			String[] ids = getFolderId( currFolder, rootFolder, folderId, changeKey );
			if( ids == null )
			{
				return null;
			}

			folderId = ids[0];
			changeKey = ids[1];

		}
		if(folderId == null)
			return null;

		return new String[] {folderId, changeKey};
	}

	/**
	 * When several folders match, the first FolderId in the reply is used.
	 */
	private String[] getFolderId(
			String folderName,
			String rootFolder,
			String parentFolderId,
			String parentFolderChangeKey ) throws Exception
	{

		String msg = Exchange2007WebServiceHelper.createFindFolderRequest(
			folderName, rootFolder,
			parentFolderId,
			parentFolderChangeKey, null);

		String response = postExchangeRequest(msg);
		Document doc = parseResponseXML(response);
		validateResponse(doc);

		String folderKeyPath = "soap:Envelope/soap:Body/" +
			 "m:FindFolderResponse/m:ResponseMessages/m:FindFolderResponseMessage/m:RootFolder/t:Folders/*/t:FolderId";

		Object msgObjs = searchNode(doc, folderKeyPath);
		if(msgObjs == null)
			return null;

		Node folderNode = null;
		if( msgObjs instanceof Node)
			folderNode = (Node)msgObjs;
		else if( msgObjs instanceof Node[] )
			folderNode = ((Node[])msgObjs)[0];

		if(folderNode != null)
		{
			NamedNodeMap attribMap = folderNode.getAttributes();

			String folderId = null;
			String changeKey = null;

			folderId = attribMap.getNamedItem("Id").getNodeValue();
			changeKey = attribMap.getNamedItem("ChangeKey").getNodeValue();

			return new String[] {folderId, changeKey};
		}
		return null;
	}

}

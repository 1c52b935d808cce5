package coldfusion.runtime;

import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.PrecisionEvalExprClassLoader;
import coldfusion.compiler.Token;
import coldfusion.compiler.UndottedCFMLLexer;
import coldfusion.compiler.validation.IllegalFuncArgumentException;
import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.image.Image;
import coldfusion.image.ImageReader;
import coldfusion.image.ImageWriter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.print.PrinterInfo;
import coldfusion.runtime.com.ComProxy;
import coldfusion.runtime.dotnet.CFDotNetTranslator;
import coldfusion.runtime.java.ExceptionCache;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleCurrencyFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.runtime.locale.CFLocaleParseCurrencyException;
import coldfusion.security.UserUtils;
import coldfusion.server.DebuggingService;
import coldfusion.server.DotNetService;
import coldfusion.server.EventGatewayService;
import coldfusion.server.LicenseService;
import coldfusion.server.MetricsService;
import coldfusion.server.NumberFormatter;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.server.VerityService;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.io.FileStreamWrapper;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.lang.ObjectTag;
import coldfusion.tagext.search.SearchServiceUnavailableException;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.util.DateUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.IOUtils;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.IniUtils;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;
import coldfusion.util.UUIDUtils;
import coldfusion.util.Utils;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.XmlFunctions;
import coldfusion.xml.XmlNodeArray;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlNodeMap;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.XmlUnsupportedArgumentException;
import coldfusion.xml.XmlUnsupportedFunctionException;
import coldfusion.xml.rpc.ServiceProxy;

import com.adobe.internal.pdfm.PDFM7Factory;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.verity.api.administration.VAdministration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The root class from which all CFML pages derive; provides built-in functions and runtime support
 * for other CFML language constructs.
 */
public abstract class CFPage extends CfJspPage {
    
    private static volatile Map functionList;

    /** Cannot use a shared Calendar because it is not threadsafe.
     Could use the Calendar object associated with SimpleDateFormat
     if needed.  Instead we reuse one Calendar per page instance. */
    private Calendar calendar;

    private static SimpleDateFormat httpDateFormatter =
            new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.ENGLISH);

    private static DecimalFormat decimalFormatter;

    private static CFLocaleMgr cfLocaleMgr;
    private LSCurrencyFunctions  currfuncs = LSCurrencyFunctions.getCurrencyFuncInstance();

    // 1 / ln(10)
    static final double reciprocalLog10 = 0.4342944819032518;

    static {
        httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        decimalFormatter = new DecimalFormat("#,##0.00");
        cfLocaleMgr = CFLocaleMgr.getMgr(); // CFLocaleMgr instance
    }

private void calendarClear()
  { if (calendar == null)
	 { calendar = Calendar.getInstance();
	   calendar.setLenient(false); // Do not lenientize Date objects -- difference between CF and Java
	 }
	calendar.clear();
  }

private void calendarSet(Date d)
  { if (calendar == null)
	 { calendar = Calendar.getInstance();
	   calendar.setLenient(false); // Do not lenientize Date objects
	 }
	calendar.setTime(d);
  }

// ---------------------------------------------------------------
// Functions for XML Validation, processing and transformation
//-----------------------------------------------------------
/**
 * Validates an XML string to ensure it conforms to the XMLSchema
 * The XML string must contain a proper XMLSchema attribute
 *
 * @param xmlStr XML string that contains a reference to the XML schema
 * @return Map containing two keys: STATUS and ERROR
 * STATUS (boolean) indicating if the validation succeeded or failed).
 * Value is "false" if an exception occurred. In that case,
 * the true failure cause is returned in ERROR.
 * ERROR (String) detailing the reason for the failure if STATUS is false
 */
public final Map XMLValidate(String xmlStr) {
    return XmlProcessor.SchemaValidate(xmlStr);
}

/**
 * Validates an XML string to ensure it conforms to the XMLSchema
 * The XML string must contain a proper XMLSchema attribute
 *
 * @param xml XML Object (XML string, XMLDocument) that contains
 * a reference to the XML schema
 * @param xmlSchema String containing the XMLSchema
 * @return Map containing two keys: STATUS and ERROR
 * STATUS (boolean) indicating if the validation succeeded or failed).
 * Value is "false" if an exception occurred. In that case,
 * the true failure cause is returned in ERROR.
 * ERROR (String) detailing the reason for the failure if STATUS is false
 */
public final Map XMLValidate(Object xml,String xmlSchema) {
    return XmlProcessor.SchemaValidate(xml,xmlSchema);
}

/**
 * Parses an XML string.
 * @param xmlStr XML string to be parsed
 * @return XmlDocument object of the parsed XML string
 */
public final XmlNodeList XmlParse(String xmlStr) {
    return XmlProcessor.parse(xmlStr, false);
}

/**
 * Parses an XML string. Honors the case option.
 * @param xmlStr XML string to be parsed
 * @param caseSensitive
 * @return XmlDocument object of the parsed XML string
 */
public final XmlNodeList XmlParse(String xmlStr,boolean caseSensitive) {
    return XmlProcessor.parse(xmlStr, caseSensitive);
}

/**
 * Parses an XML string. Honors the case option. Validates the parsed Document using the optional schema
 * @param xmlStr XML string to be parsed
 * @param caseSensitive
 * @param Schema Optional XML schema for validation
 * @return XmlDocument object of the parsed XML string
 */
public final XmlNodeList XmlParse(String xmlStr,boolean caseSensitive, String Schema) {
    return XmlProcessor.parse(xmlStr, caseSensitive,Schema);
}

/**
 * Sends a message to a gateway.
 * @param gwId The id of gateway to send the message to.
 * @param struct Struct data to send to the gateway..
 * @return A string response from the gateway.
 */
public final String SendGatewayMessage(String gwId, Map struct) {
	//SecurityChecks
	getSecurityService()
    .checkPermission(
            coldfusion.security.SecurityManager.SEND_GATEWAY_MESSAGE);
	FeatureRouter fr = FeatureRouter.getInstance();
    fr.allowFeature(EFRConstants.send_gateway_message.intValue(), null);
	
	EventGatewayService eventProcessorService = ServiceFactory.getEventProcessorService();

    if (eventProcessorService == null) {
    	return "";
    }
    
    Gateway gateway = eventProcessorService.getGateway(gwId);
    
    if (gateway == null || gateway.getStatus() != Gateway.RUNNING) {
        throw new InvalidGatewaySpecifiedException(gwId);
    }

    CFEvent msg = new CFEvent(gwId);
    msg.setData(struct);
    eventProcessorService.incrementEventsOut(gwId);
    return gateway.outgoingMessage(msg);
}

/**
 * Returns an instance of GatewayHelper interface for a gateway.
 * @param gwId The id of gateway
 * @return GatewayHelper for the given gateway Id.
 */
public final GatewayHelper GetGatewayHelper(String gwId) {
	//SecurityChecks
	getSecurityService()
    .checkPermission(
            coldfusion.security.SecurityManager.GET_GATEWAY_HELPER);
	GatewayHelper helper = null;
	EventGatewayService eventProcessorService = ServiceFactory.getEventProcessorService();
    if (eventProcessorService != null){
	    Gateway gateway = eventProcessorService.getGateway(gwId);	
	    if (gateway == null || gateway.getStatus() != Gateway.RUNNING) {
	        throw new InvalidGatewaySpecifiedException(gwId);
	    }
	    helper = gateway.getHelper();
    }
    
    return helper;
}

/**
 * Transforms an XML string with the given XSL
 * @param xml XML Object  as an XmlDocument or as a String representing the XML document.
 * @param xslStr XSL string to be applied to the XML string
 * @return The transformed XML
 */
public final String XmlTransform(Object xml, String xslStr) {

    if(xml instanceof String)
        return XmlProcessor.transform((String)xml, xslStr, null);
    else if (xml instanceof XmlNodeList) {
        Node node = ((XmlNodeList)xml).getFirstNode();
        return XmlProcessor.transform(node, xslStr, null);
    }
    else
        throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");
}

/**
 * Transforms an XML string with the given XSL
 * Accepts a struct of parameters that is passed into the XSL document as transform parameters
 * @param xml XML Object as an XmlDocument or as a String representing the XML document
 * @param xslStr XSL string to be applied to the XML
 * @param params Structure containing XSLT parameter key-value pairs
 * @return The transformed XML
 */
public final String XmlTransform(Object xml, String xslStr, Map params) {
    if(xml instanceof String)
        return XmlProcessor.transform((String)xml, xslStr, params);
    else if (xml instanceof XmlNodeList) {
        Node node = ((XmlNodeList)xml).getFirstNode();
        return XmlProcessor.transform(node, xslStr, params);
    }
    else
        throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");
}

/**
 *
 * Searches the xml node with an XPath expression. A trailing '/' in the
 * expression is ignored.
 *
 * @param xmlNode XML fragment or document in native form, such as xmlDoc.User.Order or xmlDoc1.xmlRoot.
 * @param xPath XPath location path expression.
 *
 */
public final Object XmlSearch(XmlNodeList xmlNode, String xPath) {
    if(xPath.endsWith("/"))
    	return XmlProcessor.search(xmlNode, xPath.substring(0, xPath.length() - 1));
    else
    	return XmlProcessor.search(xmlNode, xPath);
}

/**
* Creates empty XML object
* @return Mock XmlNodeList representing an empty DOM
*/
public final XmlNodeList XmlNew(){
    return XmlFunctions.XmlDocumentNew(false);
}


/**
* Creates empty XML object
* @param caseSensitive Boolean specifying how the element name case should be considered.
* @return Mock XmlNodeList representing an empty DOM
*/
public final XmlNodeList XmlNew(boolean caseSensitive){
    return XmlFunctions.XmlDocumentNew(caseSensitive);
}

/**
 * Tests if a string is XML well formed
 * @param str XML String to be tested
 * @return boolean value: true if the XML String is valid else false
 */
public static boolean IsXml (String str) {
    return XmlProcessor.IsXML(str);
}

/**
* Tests whether the object is a valid xml document (includes parsed documents)
* @param obj XL Document to be checked
* @return boolean value indicating true if the XML is valid else false
*/
public static boolean IsXmlDoc(Object obj) {
    if (obj instanceof XmlNodeList && ((XmlNodeList)obj).getFirstNode() instanceof Document)
        return true;
    else
        return false;
}

/**
* Tests whether the object is a valid xml doc object
* @param obj XML object to be checked
* @return boolean value indicating true if the XML is a valid node else false
*/
public static boolean IsXmlNode(Object obj){
    if (obj instanceof XmlNodeList && ((XmlNodeList)obj).getFirstNode() != null)
        return true;
    else
        return false;
}

/**
* Returns the type of node
* @param obj XML Object
* @return String representing the type of node (CDATA, TEXT, COMMENT, DOCUMENT,
* ELEMENT, ATTRIBUTE, PROCESSING_INTRUCTION)
*/
public static String XmlGetNodeType(Object obj)
{
    return XmlProcessor.getXmlNodeType(obj);
}

/**
* Creates element in the specified XML Document. If the element already exists this method
* creates a new element with the node name and appends the new node to the existing children.
* @param docObj XML Document (Not document subsets)Object in which new element
* should be created, such as xmlDoc.XmlRoot
* @param name String representing the node name
* @return XMLElement representing the new XML element created
*/
public final XmlNodeList XmlElemNew(XmlNodeList docObj, String name){
    return XmlFunctions.XmlElementNew(docObj, name);
}

/**
* Creates element in the specified XML Document. If the element already exists this method
* creates a new element with the node name and appends the new node to the existing children.
* If the new element is to be in namespace, the xmlns prefix should be declared in the page
* in which this function is being called. namespace is set to the namespace URI and using the
* qualifiedName the new element is created.
* @param docObj XML Document (Not document subsets)Object in which new element
* should be created, such as xmlDoc.XmlRoot
* @param namespaceURI URI representing the namespace
* @param qualifiedName String representing the node qualified name
* @return XMLElement representing the new XML element created
*/
public final XmlNodeList XmlElemNew(XmlNodeList docObj, String namespaceURI, String qualifiedName){
    return XmlFunctions.XmlElementNew(docObj, namespaceURI, qualifiedName);
}

/**
* Tests if the current XML node is an XML element
* @param obj Generic XML object
* @return boolean value indicating true if the node is an XML element else false
*/
public final boolean IsXmlElem(Object obj){
    if (obj instanceof XmlNodeList && ((XmlNodeList)obj).getFirstNode() instanceof Element 
    		&& !(((XmlNodeList)obj).getFirstNode() instanceof Document ))
        return true;
    else
        return false;
}

/**
* Tests if the current XML node is the root element of a document
* @param obj Generic XML object
* @return boolean value indicating true if the node is the root element else false
*/
public final boolean IsXmlRoot(Object obj){
    if (obj instanceof XmlNodeList){
        Node node = ((XmlNodeList)obj).getFirstNode();
        if (node instanceof Element){
            Node parent = node.getParentNode();
            if (parent != null && parent instanceof Document)
                return true;
        }
    }
    return false;
}

/**
* Tests if an object is an XML attribute
* @param obj Generic XML object
* @return boolean value indicating true if the object is an XML attribute else false
*/
public final boolean IsXmlAttribute(Object obj){
    if (obj instanceof XmlNodeList && ((XmlNodeList)obj).getFirstNode() instanceof Attr)
        return true;
    else
        return false;
}

/**
 * function for returning the position of nth child with same name
 * @param ParentElem paremt element whose child to search
 * @param childName complete name of the child to match exactly
 * @param N the Nth occurrence of  childName; child being searched
 * @return 0 or index
 */
public final int XmlChildPos (XmlNodeList ParentElem, String childName, int N) {
    return XmlFunctions.getNthChildIndex(ParentElem, childName, N);
}

private static boolean IsXml(Object obj) {

	if (obj instanceof XmlNodeList || obj instanceof XmlNodeArray)
		return true;
	else
		return false;
}

// ---------------------------------------------------------------
// Functions for Array
//-----------------------------------------------------------

/**
 * Appends a value to the end of an array. Modifies the original.
 * @param v The Array, which will be extended; it gets modified
 * @param obj The value to append
 * @return Returns true after completing the operation.
 */
public final boolean ArrayAppend(List v, Object obj) {
	return Array.ArrayAppend(v, obj);
}

/**
 * deletes all elements in the array
 * @param v The Array, which will be cleared; it gets modified
 * @return Returns true after completing the operation.
 */
public final boolean ArrayClear(List v) {
	return Array.ArrayClear(v);
}

/**
 * deletes only the element at position pos. Following elements are
 * copied down one entry; size decreases by one. Position is an int.
 * @param v, The Array, which will be a changed; it gets modified
 * @param pos int value of 1-based index position of the element to be deleted.
 * @return Returns true after completing the operation.
 */
public final boolean ArrayDeleteAt(List v, int pos) {return Array.ArrayDeleteAt(v, pos);}

/**
 * inserts the elem at position pos. All elements are moved over so the
 * inserted elements occupy position pos. Permissible values for position
 * are 1 through the current size of the Array preceding the insertion.
 * @param v The Array into which the value is inserted
 * @param pos position of the array into which the value should be inserted
 * @param val value to be inserted into the array
 * @return Returns true after completing the operation.
 */
public final boolean ArrayInsertAt (List v, int pos, Object val) {return Array.ArrayInsertAt(v, pos, val);}

/**
 * returns true if the element is already defined at that positon.
 * otherwise returns false. Position must be an Int.
 * @param v Object to be checked
 * @param pos position in the array to check
 * @return if item at the specified position in the array exists then returns true else false
 */

public final boolean ArrayIsDefined (List v, int pos) {
	return Array.ArrayIsDefined(v, pos);
}

/**
 * Tests if the array v is empty.
 * @param v The array to be checked
 * @return boolean, is true if it is empty; false otherwise
 */
public final boolean ArrayIsEmpty(List v) {
	return Array.ArrayIsEmpty(v);
}

/**
 * Returns the number of elements in the array.
 * @param array The array to test.
 * @return The number of elements in the array.
 */
public static int ArrayLen (Object array) {

	if (array instanceof ArgumentCollection) {
		return ((ArgumentCollection) array).size();
	} else {
		return Array.ArrayLen(Cast._List(array));
    }
}

/**
 * Returns the numerically largest value in the array.
 * @param v The array to test.
 * @return The largest double value.
 */
public final double ArrayMax (List v) {
	return Array.ArrayMax(v);
}

/**
 * Returns the numerically smallest value in the array..
 * @param v The array to test.
 * @return The smallest value.
 */
public final double ArrayMin (List v) {
	return Array.ArrayMin(v);
}

/**
 * Prepends a value to the beginning of an array. Modifies the original.
 * @param v The Array, which will have val added to the beginning
 * @param val The value to prepend
 * @return Returns true after completing the operation.
 */
public final boolean ArrayPrepend(List v, Object val) {return Array.ArrayPrepend(v, val);}

/**
 * Resize the array v.
 * @param v The array to resize.
 * @param size int value specifying the size of the array.
 * @return Returns true after completing the operation.
 */
public final boolean ArrayResize(List v, int size) {
	return Array.ArrayResize(v, size);
}

/**
 * Sets values of a one dimensional array to specified values.
 * @param v The array to be set.
 * @param start int 1-based start index value of the first element.
 * @param end int 1-based end index value of the last element.
 * @param val Object type; phrase to be inserted into the array
 * @return Returns true after completing the operation.
 */
public final boolean ArraySet(List v, int start, int end, Object val) {
	return Array.ArraySet(v, start, end, val);
}

/**
 * Creates a new array with the given number of dimensions.
 * @param dimension Number of dimensions in the array
 */
public final List ArrayNew(int dimension){
    return new Array(dimension);
}

/**
 * Gives the sum of all the elements in a number array.
 * @param v The array to work on
 */
public final double ArraySum(List v) {
	return Array.ArraySum(v);
}

/**
 * Gives the average of all the elements in a number array.
 * @param v The array to work on
 */
public static double ArrayAvg(List v) {
	return Array.ArrayAvg(v);
}

public static boolean IsArray (Object o) {
	return ((o instanceof List)||
			(o != null && o.getClass().isArray()));
}

public final boolean IsArray(Object o, int dim){
   return ((o instanceof Array && ((Array)o).getDimension() == dim)
   		   || (!(o instanceof Array) && dim == 1 && IsArray(o)));
}

/**
 * Sorts the array in ascending order.
 * @param v The List to be sorted
 * @param sort_type sort type, such as textnocase, text or numeric.
 * @return Returns true after completing the operation.
 */
public boolean ArraySort (List v, String sort_type)
  { return ArraySort(v,sort_type,"asc");
  }

public static boolean ArraySort(List v, String sort_type, String sort_order) {
	return Array.ArraySort(v, sort_type, sort_order);
}

public boolean ArraySwap (List array, int position1, int position2)
{
	return Array.ArraySwap(array, position1, position2);
}
// --------------------------------------


/**
 * Returns boolean indicating whether or not debug mode is in effect.
 */
public final boolean IsDebugMode()
{
    try
    {
        DebuggingService ds = ServiceFactory.getDebuggingService();
        return ds.isEnabled() && ds.getShowdebug() && ds.isValidIP(pageContext.getRequest().getRemoteAddr());
    }
    catch (Exception e)
    {
        e.printStackTrace();
        return false;
    }
}

/**
 * Checks if an expression exists on the page.
 * @param var variable name.
 */
public final boolean IsDefined(String var) {
    Object value = pageContext.findAttribute(var);

    if (value != null) {
        return true;
    }
    if (CFVariableLexer.isValidVariableName(var)) {
        return false;
    }
    throw new InvalidVariableNameException(var, "IsDefined");
}

/**
 * Internal function for checking if canonical variable exists and
 * has not been rendered obsolete.
 * @see _get
 */
public final boolean isDefinedCanonicalVariable(Variable var) {
    return _isDefined(var);
}

/**
 * Internal function for checking if canonical variable exists and
 * has not been rendered obsolete.
 * @see _get
 */
public final boolean isDefinedCanonicalVariableAndKey
  (Variable var, String key, String canonicalUnifiedName) {
    boolean result = false;
    try {
        result = Cast._Map(this._get(var)).containsKey(key);
    } catch (Exception nogo) {
    }
    if (!result) {
        Object o = pageContext.SymTab_resolveSplitName(new String[]{ var.name, key });
        if (o != null) {
            result = true;
        }
    }
    return result;
}

/**
 * Internal function for checking if canonical name exists and
 * has not been rendered obsolete.
 * @see _get
 */
public final boolean isDefinedCanonicalName (String canonicalUnifiedName) {
    try {
        return(_get(canonicalUnifiedName)!=null);
    } catch (UndefinedVariableException nogo) {
        return false;
        }
    }


/**
 * This method allows you to determine if the current user is in a particular
 * role.  The role passed in is compared against the authorized roles.
 *
 * @param role role value that is compared against the authorized roles.
 */
public final boolean IsUserInRole(Object role)
  { return UserUtils.isUserInRole(role);
  }


/**
 * This method returns a list of roles to which the current user belongs.
 */
public final String GetUserRoles()
  { return UserUtils.getUserRoles();
  }

/**
 * This method checks if there is an authenticated user in the current context.
 */
public final boolean IsUserLoggedIn()
{
    return !("".equals(GetAuthUser()));
}


/**
 * This method determines if the current user is any of the roles listed.
 * @param roleList role value that is compared against the authorized roles List.
 */
public final boolean IsUserInAnyRole(String roleList)
  { return UserUtils.isUserInAnyRole(roleList);
  }

/**
 * This method will return the name of the authenticated user.
 */
public final String GetAuthUser()
  { return UserUtils.getAuthUser();
  }

// Query

public static boolean IsQuery(Object q) {
 return QueryFunction.IsQuery(q);
}

/** Creates a new querytable
 *
 * @param collist List of column names for the querytable. Column names must begin with letter and cannot use special symbols.
 */
public final QueryTable QueryNew(String collist) {
	 return QueryFunction.QueryNew(collist);
}

/** Creates a new querytable
 *
 * @param collist List of column names for the querytable. Column names must begin with letter and cannot use special symbols.
 * @param coltype List of column types for the querytable.
 */
public final QueryTable QueryNew(String collist, String coltype) {
	 return QueryFunction.QueryNew(collist, coltype);
}

/**
 * Adds a row to a query.
 *
 * @param query The QueryTable, which will be appended to.
 * @return The number of rows after adding.
 */
public final int QueryAddRow(Object query) {
	return QueryFunction.QueryAddRow(query);
}

/**
 * Adds a column to a query.
 *
 * @param query The QueryTable, which will be appended to.
 * @param columnName Name of the column name being added to the query.
 * @param elements List containing values added to new column of the query.
 */
public final int QueryAddColumn(Object query, String columnName, List elements) {
    return QueryFunction.QueryAddColumn(query, columnName, elements);
}

/**
 * Adds a column of the given type to a query.
 *
 * @param query The QueryTable, which will be appended to.
 * @param columnName Name of the column name being added to the query.
 * @param columnType Type of the new column.
 * @param elements List containing values added to new column of the query.
 */
public final int QueryAddColumn(Object query, String columnName, String columnType, List elements) {
    return QueryFunction.QueryAddColumn(query, columnName, columnType, elements);
}
/**
 * Adds a number of rows to a query.
 *
 * @param query The QueryTable, which will be appended to.
 * @param n The number of rows to be added to the querytable
 * @return The number of rows after adding.
 */
public final int QueryAddRow(Object query, int n) {
	return QueryFunction.QueryAddRow(query, n);
}

/**
 * Sets field values of a queryTable. Sets the value for the rowexample: QuerySetCell(q, ID, ID, 1)
 *
 * @param column_name Column name in which to set the value.
 * @param value phrase which to put into the indicated column.
 */
public final boolean QuerySetCell(Object query, String column_name, Object value) {
	return QueryFunction.QuerySetCell(query, column_name, value);
}

/**
 * Sets field values of a queryTable. Sets the value for the rowexample: QuerySetCell(q, ID, ID, 1)
 *
 * @param column_name Column name in which to set the value.
 * @param value phrase which to put into the indicated column.
 * @param row_number which to put into the indicated column.
 */
public final boolean QuerySetCell(Object query, String column_name, Object value, int row_number) {
	return QueryFunction.QuerySetCell(query, column_name, value, row_number);
}

public final Struct QueryConvertForGrid(Object gridQuery, double pageNum, double pageSize) {
    return QueryFunction.QueryConvertForGrid(gridQuery, pageNum, pageSize);
}

/**
 * Sets character encoding (string encoding schema) for FORM or URL variables.
 *
 * @param scope Usually FORM or URL. Specifies which variables to encode.
 * @param charset Specifies a standard character encoding schema, such as "UTF-8".
 */
public final void SetEncoding(String scope,String charset) {
     if ("FORM".equalsIgnoreCase(scope)) {
        FormScope s = (FormScope)pageContext.findAttribute("FORM");
        if (s != null) {
            try {
                FusionContext current = FusionContext.getCurrent();
                s.setEncoding(charset, current.request, current.application);
            } catch (IOException e) {
                throw new FormParsingIOException(charset, e);
            }
        }
    } else if ("URL".equalsIgnoreCase(scope)) {
        UrlScope s = (UrlScope)pageContext.findAttribute("URL");
	if (s != null) {
            s.setEncoding(charset);
        }
    } else {
        throw new FormURLScopeOnlyException();
    }
}

/**
 * Determine the character encoding (string encoding schema) for FORM or URL variables.
 *
 * @param scope Usually FORM or URL. Specifies which variables to encode.
 */
public final String getEncoding(String scope) {
    String charset = null;
    if ("FORM".equalsIgnoreCase(scope)) {
        FormScope s = (FormScope)pageContext.findAttribute("FORM");
        if (s != null) {
            charset = s.getEncoding();
        }
    } else if ("URL".equalsIgnoreCase(scope)) {
        UrlScope s = (UrlScope)pageContext.findAttribute("URL");
	if (s != null) {
            charset = s.getEncoding();
        }
    } else {
        throw new FormURLScopeOnlyException();
    }
    if (charset == null) {
        charset = RuntimeServiceImpl.getDefaultCharset();
    }
    return charset;
}

/**
 * Determine the character encoding (string encoding schema) of the request.
 *
 * @return Character encoding (string encoding schema) of the request.
 */
private String getRequestCharset() {
    UrlScope us = (UrlScope)pageContext.findAttribute("URL");
    if (us != null && us.getEncoding() != null) {
        return us.getEncoding();
    }
    FormScope fs = (FormScope)pageContext.findAttribute("FORM");
    if (fs != null && fs.getEncoding() != null) {
        return fs.getEncoding();
    }
    return RuntimeServiceImpl.getDefaultCharset();
}

/**
 * This function determins if an object is one of the following types:
 *    Number
 *    String
 *    Boolean
 *    Date
 * The function may be used for type checking where numbers, dates, strings are specified and
 * the types cannot be established.
 * @param obj The object that is to be tested
 * @return True if the object is Number or String or Date or Boolean
 */
public static boolean IsSimpleValue(Object obj) {
    return ((obj instanceof Number) ||
	        (obj instanceof String) ||
	        (obj instanceof Boolean)||
            (obj instanceof java.util.Date));
}

//ODBC date,time,datetime
/**
 * Creates ODBC date.
 *
 * @param date The date information
 * @return ODBC date format.
 */
public static OleDate CreateODBCDate(Date date) {
	return new OleDate(date);
}

// two-digit years below 30 map to 20xx, the rest below 100 to 19xx
private int adjustYear (int y) {
	return y + ((y < 100) ? ((y < 30) ? 2000 : 1900) : 0);
}

/**
 * Creates a date object.
 *
 * @param y The year as integer
 * @param m Integer value for the month between 1 and 12
 * @param d Integer value for the day of the month
 * @return Date object.
 */
public final OleDateTime CreateDate(int y, int m, int d) {
	calendarClear();
	calendar.set(adjustYear(y), m-1, d);
	return new OleDateTime(calendar.getTime());
}

/**
 * Creates ODBC datetime.
 *
 * @param date The date information
 * @return ODBC datetime format.
 */
public static OleDateTime CreateODBCDateTime(Date date) {
	return new OleDateTime(date);
}

/**
 * Creates a full date-time object.
 *
 * @param y The year as integer
 * @param mon Integer value for the month between 1 and 12
 * @param d Integer value for the day of the month
 * @param h Hour in 24 hr format 0 to 23
 * @param min Minute 0 to 59
 * @param s Second 0 to 59 seconds
 * @return Date object.
 */
public final OleDateTime CreateDateTime(int y, int mon, int d, int h, int min, int s)	{
	calendarClear();
	calendar.set(adjustYear(y), mon-1, d, h, min, s);
    Date date;
    try {
	date = calendar.getTime();
    } catch (IllegalArgumentException e) {
    	throw new InvalidDateException("CreateDateTime");
    }
	return new OleDateTime(date);
}

/**
 * Creates ODBC time.
 *
 * @param date The time information
 * @return ODBC time format.
 */
public static OleTime CreateODBCTime(Date date) {
	return new OleTime(date);
}

/**
 * Creates a time object on the date 30 December 1899 with the specified time.
 *
 * @param hour Hour in 24 hr format 0 to 23
 * @param min Minute 0 to 59
 * @param sec Second 0 to 59 seconds
 * @return Date object.
 */
public final OleDateTime CreateTime(int hour, int min, int sec) {
	calendarClear();
	calendar.set(1899, 11, 30, hour, min, sec);
	return new OleDateTime(calendar.getTime());
}

/**
 * Creates a time span object, using the specified day, hour, minutes and seconds.
 *
 * @param days Number of days
 * @param hour Number of hours
 * @param min Number of minutes
 * @param sec Number of seconds
 * @return the time span in days.
 */
public final double CreateTimeSpan(double days, double hour, double min, double sec) {
  double result=days;
  result+=(((sec/60.0)+min)/60.0+hour)/24.0;
  return result;
}

/**
 * The current date time.
 *
 * @return OleDateTime object encapsulating the current date time.
 */
public final OleDateTime Now() {
	return new OleDateTime(System.currentTimeMillis());
}

/**
 * Extracts the indicated part of datetime.
 *
 * @param datepart String typecasting the subset of datetime to be retrieved.
 * @param date OleDateTime object to be analyzed.
 * @return  indicated part of date.
 */
public final int DatePart(String datepart, Date date) {

    if (date == null)
	throw new InvalidDateException("DatePart");

	return  DateUtils.getDatePart(datepart, date);
}

/**
 * Adds units of the given datepart to the datetime.
 *
 * @param datepart String typecasting the subset of datetime to be added.
 * @param units String denoting the number of units.
 * @param date to be analyzed.
 * @return  the resulting datetime.
 *
 *
 */

public final OleDateTime DateAdd (String datepart, String units, Date date)
throws NumberFormatException{
	if(date == null){
           throw new InvalidDateException("DateAdd");
        }
	return DateUtils.addDate(datepart, units, date);
}
/**
 * Compares two datetimes.
 *
 * @param date1 OleDateTime object to be compared.
 * @param date2 OleDateTime object to compare with date1.
 *

 * @return Returns -1 if date1 is before date2
 * Returns 0 if date1 is equal to date2
 * returns 1 if date1 is after date2.
 */


public final int DateCompare (Date date1, Date date2)
  {
	if (date1 == null || date2 == null)
		throw new InvalidDateException("DateCompare");
	return DateUtils.compareDate(date1, date2);

  }

public final int DateCompare (Date date1, Date date2, String part)
throws IllegalDateArgumentException
  {
  if (date1 == null || date2 == null)
	throw new InvalidDateException("DateCompare");
  return DateUtils.compareDate(date1, date2, part);

  }

/**
 * Finds the difference between two dates and returns the difference as an integer.
 *
 * @param datepart String typecasting the unit in which the difference is measured.
 * @param date1 OleDateTime object to be analyzed.
 * @param date2 OleDateTime object to be analyzed.
 * @return The difference between two dates and returns the difference as an integer.
 */

public final int DateDiff(String datepart, Date date1, Date date2)
throws IllegalDateArgumentException
{
	if (date1 == null || date2 == null)
		throw new InvalidDateException("DateDiff");
	return DateUtils.getDateDiff(datepart, date1, date2);
}


/**
 * Returns year part of a date-time value.
 *
 * @param date OleDateTime object to be analyzed.
 * @return  indicated part of date.
 */
public final int Year(Date date) {
    calendarSet(date);
    return calendar.get(Calendar.YEAR);
}

/**
 * Returns the quarter of the year, specified in the range from 1 to 4, corresponding to the date.
 *
 * @param date OleDateTime object to be analyzed.
 * @return  quarter of the date.
 */
public final int Quarter(Date date)
  { calendarSet(date);
    return 1+calendar.get(Calendar.MONTH)/3;
  }

/**
 * Extracts month in number
 *
 * @param date OleDateTime object to be analyzed.
 * @return  month between 1 and 12.
 */

public final int Month(Date date)
  { calendarSet(date);
	return 1+calendar.get(Calendar.MONTH);
  }

/**
 * Returns the week of the year corresponding to the date.
 *
 * @param date OleDateTime object to be analyzed.
 * @return  week of the year from the date.
 */
public final int Week(Date date) {
	return DateUtils.getWeekOfYear(date);
}

/**
 * Returns the day of the month.
 *
 * @param date OleDateTime object to be analyzed.
 * @return  numeric repres of day
 */
public final int Day(Date date) {
	 calendarSet(date);
	 return calendar.get(Calendar.DAY_OF_MONTH);
}

/**
 * Returns hour part of a OleDateTime or OleTime object.
 *
 * @param date is OleDateTime or OleTime binding.
 * @return  int value.
 */
public final int Hour(Date date){
	calendarSet(date);
     return calendar.get(Calendar.HOUR_OF_DAY);
}

/**
 * Returns minute part of a OleDateTime or OleDateTime binding.
 *
 * @param date is OleDateTime or OleDateTime binding.
 * @return  int value.
 */
public final int Minute(Date date){
     calendarSet(date);
     return calendar.get(Calendar.MINUTE);
}

/**
 * Returns seconds part of a OleDateTime or OleDateTime binding.
 *
 * @param date is OleDateTime or OleDateTime binding.
 * @return  int value.
 */
public final int Second(Date date){
	calendarSet(date);
    return calendar.get(Calendar.SECOND);
}

/**
 * Returns the day of the week as an integer.
 *
 * @param date OleDateTime object to be analyzed.
 * @return  numeric repres of day
 */
public final int DayOfWeek(Date date) {
	calendarSet(date);
	return calendar.get(Calendar.DAY_OF_WEEK);
}

public final int FirstDayOfMonth(Date date)
{
	calendarSet(date);
	calendar.set(Calendar.DAY_OF_MONTH,1);
	return calendar.get(Calendar.DAY_OF_YEAR);
}

/**
 * Returns Weekday in String representations
 *
 * @param dayofweek int value for number for the day of the week.
 * @return  String value.
 *
 */
public final String DayOfWeekAsString(int dayofweek)
  { return DayOfWeekAsString(dayofweek,null);
  }
  /**
 * Returns Weekday in a given locale
 *
 * @param dayofweek int value for number for the day of the week.
 * @param locale CF Locale String.
 * @return  String value.
 *
 */
public final String DayOfWeekAsString(int dayofweek,String locale) {
	if(dayofweek >= 1 && dayofweek <= 7){
            calendarClear();
            calendar.set(Calendar.DAY_OF_WEEK,dayofweek);
	    CFLocale cflocale = cfLocaleMgr.getCFLocale((locale!=null)?locale:GetLocale());
            return cflocale.FormatDate(calendar.getTime(),"dddd");
	}else{
             throw new IllegalNumRangeException(dayofweek, 1, 7);
		}
}

/**
 * Returns the name of the month for the date's month
 *
 * @param month int Value between 1 and 12 representing the month.
 * @return  String Value representing the month.
 *
 */

public final String MonthAsString(int month)
  { return MonthAsString(month,null);
  }

/**
 * Returns the name of the month for the date's month
 *
 * @param month int Value between 1 and 12 representing the month.
 * @param locale CF locale string.
 * @return  String Value representing the month.
 *
 */
public final String MonthAsString(int month,String locale){
	if(month >= 1 && month <= 12){
           calendarClear();
           calendar.set(Calendar.MONTH,month-1);
           CFLocale cflocale = cfLocaleMgr.getCFLocale((locale!=null)?locale:GetLocale());
           return cflocale.FormatDate(calendar.getTime(),"MMMM");
	}else{
             throw new IllegalNumRangeException(month, 1, 12);
	}
}

/**
	 * Returns an integer representing the position of datetime in the year, between 1 and 366.
	 *
	 * @param date OleDateTime bject.
	 * @return Integer.
	 */
public final int DayOfYear(Date date) {
	 calendarSet(date);
	 return calendar.get(Calendar.DAY_OF_YEAR);
}


/**
 * Returns the number of days in the month specified in datetime, from 1 to 31
 *
 * @param date OleDateTime object to be analyzed.
 * @return  days in the month
 */
public final int DaysInMonth(Date date) {
	calendarSet(date);
	return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
}

/**
 * Returns an integer representing how many days are in a year,
 *
 * @param date OleDateTime object to be analyzed.
 * @return  days in the year
 */
public final int DaysInYear(Date date) {
	calendarSet(date);
	return calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

}

/**
 * Determines whether the specified year is a leap year. Returns TRUE if the year is a leap year; otherwise, returns FALSE.
 *
 * @param year Int value representing the year.
 * @return  TRUE if the year is a leap year; otherwise, returns FALSE
 */
public static boolean IsLeapYear(int year) {
    return DateUtils.isLeapYear(year);
}

//---------------------------------------------------------------------------------------------

/**
 * returns true if value is a number or can be coerced into one
 *

 *
 * @param runtimeValue object
 */
public static boolean IsNumeric (Object runtimeValue) {
    return internalIsNumeric(runtimeValue);
}

/**
 * returns true if value is a valid number, a parsable date/time string, or a number of days in the range -328,166 to 2,958,465, inclusive.
 *


 * @param runtimeValue object
 */
public static boolean IsNumericDate (Object runtimeValue) {
    return internalIsNumericDate(runtimeValue);
}

/**
 * This function determins if a string can be converted to date
 * If the string is in a valid date format (such as 'February 24, 1995') then this function returns true
 *
 * @param o object to be tested
 * @return true if object can be converted to date.
 */
public static boolean IsDate (Object o) {
    return DateUtils.isDate (o);
}

/**
 * Converts String to Date Time Value (OLE-Automation).
 * 
 * @param date_string String to parse as DateTimeValue
 * @return date time value
 */
public final double getNumericDate (String date_string) {
    return DateUtils.getNumericDate (date_string);
}
/**
 * Produces an instance of java.util.Date from any date string
 *
 * @param date String to convert to date
 * @return instance of java.util.Date.
 */
public static Date ParseDateTime (String date) {
    return DateUtils.parseDateTime (date);
}

public static Date ParseDateTime (String date, String style) {
    return DateUtils.parseDateTime (date, style);
}
/**
 * Returns a string.
 * Takes a date value and returns a string representing date.
 *
 * @param date The date to format.
 * @return The formatted date.
 */
public final String DateFormat(Date date) {
    return DateFormat(date,"dd-mmm-yy");
}

/**
 * Returns a string.
 * Takes a date value and returns a string representing date with a mask.
 *
 * @param date The date to format.
 * @param mask String mask to format the date value in a given format.
 * @return The formatted date.
 */
public final String DateFormat(Date date,String mask) {
   if(date == null)
      return "";
   else return LSDateFormat(date,mask,"English (US)");
}

/**
 * Returns a string.
 * Takes a date value and returns a string representing time.
 *
 * @param date The date to format.
 * @return The formatted time.
 */
public final String TimeFormat(Date date) {
   return TimeFormat(date,"hh:mm tt");
}

/**
 * Returns a string.
 * Takes a date value and returns the time in string format
 * according to a specified mask.
 *
 * @param date The date to format.
 * @param mask String mask to format the date value in a given format.
 * @return The formatted time.
 */
public final String TimeFormat(Date date,String mask) {
    return LSTimeFormat(date,mask,"English (US)");
}



/**
 * Returns a boolean value.
 * Returns "YES" if the object is a date in the current locale.
 *
 * @param o object that needs to be checked.
 * @return boolean value
 */
public final boolean LSIsDate(Object o){
   return LSIsDate(o, null);
}

/**
 * Returns a boolean value.
 * Returns "YES" if the date and the string can be represented in given locale.
 *
 * @param o object that needs to be checked
 * @param loc Localer string.
 * @return boolean value
 */

public final boolean LSIsDate(Object o,String loc){
        if(o instanceof Date)
            return true;
        else if(o instanceof String){
             if(CFLocaleBase.isNumberOnly((String)o)){
                 return false;
             }
                try{
                    CFLocale cflocale = cfLocaleMgr.getCFLocale((loc!=null)?loc:GetLocale());
                    return cflocale.IsDate((String)o);
                }catch(CFLocaleMgrException e){
                    return false;
                }
        }
        else return false;

}

/**
 * Parse a string to Currency according to mask.
 *
 * @param currency String to be checked
 * @return  String of currency formatted in default locale
 */

public final String LSParseCurrency(String currency)
{
return LSParseCurrency(currency, null);
}

/**
 * Parse a string to Currency according to mask and localestring.
 *
 * @param currency String to be checked
 * @param loc Locale string
 * @return String of currency formatted in given locale
 */
public final String LSParseCurrency(String currency, String loc)
{
   Locale locale=null;
   if (loc!=null){
       locale  =  cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();
   } else {
       locale = GetLocaleObj();
   }
   try{
   	return currfuncs.LSParseCurrency(locale,currency);
   }catch(CFLocaleCurrencyFormatException ce){
       throw new RuntimeWrapper(ce);
   }
}

/**
 * Parse a string using euro zone lookup algorithm for local country according to mask
 *
 * @param currency String to be checked
 * @return String of currency formatted in default locale
 */

public final String LSParseEuroCurrency(String currency) {
   return LSParseEuroCurrency(currency, null);

}

/**
 * Parse a string using euro zone lookup algorithm for given country according to mask
 *
 * @param currency String to be checked
 * @param loc Locale string
 * @return String of currency formatted in given locale
 */
public final String LSParseEuroCurrency(String currency, String loc) {

    Locale currLocale = null;
   if (loc!=null){
       currLocale  =  cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();
   } else {
       currLocale = GetLocaleObj();
   }
    String locString = currLocale.getLanguage() + "_" + currLocale.getCountry();
	Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
	if( eurolocale != null ){
            return currfuncs.LSParseCurrency(eurolocale,currency);
        }
	else {
            return LSParseCurrency(currency, loc);
        }
}

/**
 * Checks if the string is a Currency string according to the Locale mask
 *
 * @param currency String to be checked
 * @return true if the string is a currency string in the default locale
 */

public final boolean LSIsCurrency(String currency)
{
return LSIsCurrency(currency, null);
}

/**
* Checks if the string is a Currency string according to  the Locale mask
 *
 * @param currency String to be checked
 * @param loc Locale string
 * @return true if the string is a currency string in the given locale
 */
public final boolean LSIsCurrency(String currency, String loc)
{
   Locale locale=null;
   if (loc==null){
        locale  =  GetLocaleObj();
   } else {
       locale = cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();
   }
        boolean isCurr = currfuncs.IsCurrency(locale,currency);
        if( !isCurr ){
            String locString = locale.getLanguage() + "_" + locale.getCountry();
            Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
            if(( eurolocale != null )&&( !(eurolocale.equals(locale)))){
                  isCurr= currfuncs.IsCurrency(eurolocale,currency);
            }
        }
  return isCurr;
 }

/**
 * Parse a DateTime String into a DateTime object in the given locale.
 *
 * @param date String that is to be parsed
 * @return OleDataTime object
 * NOTE: This function can be called from coldfusion code internally. It takes the locale.
 */
public static OleDateTime internal_LSParseDateTime(String date, Locale locale) {
    return DateUtils.parseDateTime(date, locale);
}

/**
 * Parse a DateTime String into a DateTime object in the current locale.
 *
 * @param date String that is to be parsed
 * @return OleDataTime object
 */
public final OleDateTime LSParseDateTime(String date)
{
    return LSParseDateTime(date, null);
}

/**
 * Parse a DateTime String into a DateTime object in the given locale.
 *
 * @param date String that is to be parsed 
 * @param loc Locale in locale string
 * @return OleDataTime object
 */
public final OleDateTime LSParseDateTime(String date, String  loc)
{
    try{
        CFLocale cflocale = cfLocaleMgr.getCFLocale((loc!=null)?loc:GetLocale());
        return cflocale.ParseDateTime(date);
    }catch(CFLocaleBase.InvalidDateTimeException e){
        throw new RuntimeWrapper(e);
    }catch(CFLocaleMgrException e){
        throw new RuntimeWrapper(e);
    }

}


// Currency, Date and Number Formatting Functions

/**
 * Formats a number with a stipulated locale and currency type,
 * and returns the result as a currency string.
 *
 * @param num Number that needs to be parsed.
 * @param type Type of currency.
 * @param loc Locale in locale string
 * @return String
 */

public final String LSCurrencyFormat(Object num, String type, String loc)
{
 try{
	 Locale locale = cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();
     return currfuncs.LSCurrencyFormat(locale,formattableDouble(num) ,type);
 }catch(CFLocaleParseCurrencyException ce){
     throw new RuntimeWrapper(ce);
 }


}
/**
 * Formats a number string with a stipulated currency type,
 * parses it and returns the result as a currency string.
 *
 * @param num Number that needs to be parsed.
 * @param type Type of currency.
 * @return String
 */
public final String LSCurrencyFormat(Object num, String type)
{
 try{
       Locale locale  =  GetLocaleObj();
       return currfuncs.LSCurrencyFormat(locale,formattableDouble(num) ,type);
      }
   catch(CFLocaleParseCurrencyException ce){
      throw new RuntimeWrapper(ce);
             }
}

/**
 * Formats a number string with the 'local' currency type.
 *
 * @param num Number that needs to be parsed.
 * @return String
 */
public final String LSCurrencyFormat(Object num) {
        return LSCurrencyFormat(num, "local");
}

/**
 * Formats a number string as a euro currency string.
 *
 * @param num Number that needs to be parsed.
 * @return String
 */
public final String LSEuroCurrencyFormat(Object num) {

       return LSEuroCurrencyFormat(num,"Local");
}

/**
 * Formats a number with a stipulated currency type,
 * parses it and returns the result as a currency string.
 *
 * @param num Number that needs to be parsed.
 * @param type Type of currency.
 * @return String
 */
public final String LSEuroCurrencyFormat(Object num,String type){
   return LSEuroCurrencyFormat(num,type,null);
}

/**
 * Finds the euro currency equivalent string of the given number string and localestring.
 *
 * @param num Number that needs to be parsed.
 * @param type Type of currency.
 * @param loc Locale string.
 * @return String
 */
public final String LSEuroCurrencyFormat(Object num, String type, String loc) {

    Locale locale=null;
    if (loc!=null){
        locale  =  cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();
    } else{
        locale = GetLocaleObj();
      }
    String locString = locale.getLanguage() + "_" + locale.getCountry();
    Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
    if( eurolocale != null )
    return currfuncs.LSCurrencyFormat(eurolocale,formattableDouble(num) ,type);
    else
    return  (loc!=null) ? LSCurrencyFormat(num, type, loc) : LSCurrencyFormat(num, type);

}

/**
 * Formats a date according to the locale passed in another argument
 *
 * @param date Date object to be formatted
 * @param mask To display date in a specified format
 * @param locale String Yo format the above date object with a particular locale passed in this argument
 * @return String
 */
public final String LSDateFormat(Object date){
                	CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
			return DateUtils.formatDate(date, cflocale);
		}

public final String LSDateFormat(Object date, String mask) {
                return LSDateFormat(date, mask, null);
}

public final String LSDateFormat(Object date, String mask, String loc){
	CFLocale cflocale = cfLocaleMgr.getCFLocale((loc!=null)?loc:GetLocale());
	return DateUtils.formatDate(date, cflocale, mask);
}

 /**
 * Formats a time according to the mask
 *
 * @param date Date object to be formatted
 * @param mask To display date in a specified format
 * @param locale String Yo format the above date object with a particular locale passed in this argument
 * @return String
 */
public final String LSTimeFormat(Object date){
                	CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
			return DateUtils.formatTime(date, cflocale);
		}

public final String LSTimeFormat(Object date, String mask) {
                        	CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
			return DateUtils.formatTime(date, mask, cflocale);
		}


public final String LSTimeFormat(Object date, String mask, String loc) {
	CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
	return DateUtils.formatTime(date, mask, cflocale);
}

/**
 * Formats a number string according to the locale mask passed.
 *
 * @param value that is to be parsed
 * @param mask that is to be used to parse the number
 * @return String
 */

public final String LSNumberFormat(Object value, String mask){
            return LSNumberFormat(value, mask, null);
}

/**
 * Formats a number string according to the locale mask passed.
 *
 * @param value that is to be parsed
 * @param mask that is to be used to parse the number
 * @param locale in which the string is being parsed
 * @return String
 */
public final String LSNumberFormat(Object value, String mask, String locale)
{
	CFLocale cflocale = cfLocaleMgr.getCFLocale((locale!=null)?locale:GetLocale());
	double number =  formattableDouble(value); 
	try {
		return cflocale.FormatNumber(number , mask);
	} catch(Exception e) {
		return "";
	}
}


/**
 * Formats a number in the current locale.
 *
 * @param value that is to be parsed
 * @return String
 */

public final String LSNumberFormat(Object value) {
	Locale loc = GetLocaleObj();
	return NumberFormatter.format(value, loc);
}

/**
 * Parse a string to Number according to mask
 *
 * @param NumberAsString that is to be parsed
 * @return Number
 */

public final double LSParseNumber(String NumberAsString) throws CFLocaleMgrException {
	String cfstring = GetLocale();
	CFLocale cflocale = cfLocaleMgr.getCFLocale(cfstring);
	return cflocale.ParseNumber(NumberAsString);
}

/**
 * Parse a string into using LocaleString and mask sent in locale string.
 *
 * @param NumberAsString that is tp be formatted.
 * @param locale CFML Locale String
 * @return Number
 */
public final double LSParseNumber(String NumberAsString,String locale) throws CFLocaleMgrException {
   CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
   return cflocale.ParseNumber(NumberAsString);
}

public final boolean LSIsNumeric(Object NumberAsString) {

           return LSIsNumeric(NumberAsString,null);
}

/**
 * Returns if a number string using a particular locale.
 *
 * @param NumberAsString that is tp be formatted.
 * @param locale CFML Locale String
 * @return Number
 */


public final boolean LSIsNumeric(Object NumberAsString,String locale) {
            if (locale == null ) locale = GetLocale();
        return NumberFormatter.isNumeric(NumberAsString, locale);
}


//------------------------------------------------------------------------------------------

/**
 * returns a structure which represents the info on time zone that can be used as a constant to pass it as parameter to DST Date methods
 *
 */
public final Map GetTimeZoneInfo() {
    return DateUtils.getTimeZoneInfo();
}


/**
 * Returns a number formatted according to the format mask string pattern
 *
 * @param value that is to be parsed
 * @param mask to be used to format the number
 * @return String
 */
public final String NumberFormat(Object value, String mask) {
    return NumberFormatter.format(formattableDouble(value), mask);
}

private double formattableDouble(Object value)
  { if (Cast._String(value).length()==0)
	 return 0;
	else return Cast._double(value);
  }

/**
 * Returns a number formatted according to the pattern provided.
 *
 * @param value that is to be parsed
 * @return String
 */
public final String NumberFormat(Object value) {
    return NumberFormatter.format(value);
}

/**
 * Evaluates one of two CFML expressions depending on the condition.
 *
 * @return Object object which is the result of the expression
 *         if the expression string produces a result.
 */
public final Object IIf (boolean condition,String expr1,String expr2)
throws ParseException {
   Object result=null;
   if (condition)
      result=Evaluate(expr1);
   else result=Evaluate(expr2);
   return result;
}

/**
 * This attempts to evaluate a string expression at runtime. Commonly used to dynamically reference a variable.
 * @param expr CFML Expression to be evaluated at runtime.
 * @return Result of the evaluated expression.
 */


public final Object Evaluate(String expr) throws ParseException
{	
    return ExprClassLoader.evaluate(expr, this);
}

public final Object PrecisionEvaluate(String expr) throws ParseException
{
    return PrecisionEvalExprClassLoader.evaluate (expr, this);
}
// Return the result of the last expression.

public final Object evaluateVaradic(String args[]) throws ParseException{
    Object result = null;
    for(int i=0;i<args.length;i++)
        result = Evaluate(args[i]);
    return result;

}
public final Object precisionEvaluateVaradic(String args[]) throws ParseException{
    Object result = null;
    for(int i=0;i<args.length;i++)
        result = PrecisionEvaluate(args[i]);
    return result;

}

public static String ListAppend (String s,String val) {
    return ListFunc.ListAppend(s,val,",");
}

public static String ListAppend (String s,String val,String delim) {
    return ListFunc.ListAppend(s,val,delim);
}

public static String ListChangeDelims (String s,String delim) {
    return ListFunc.ListChangeDelims(s,delim);
}

public static String ListChangeDelims (String s,String newd,String oldd) {
    return ListFunc.ListChangeDelims(s,newd,oldd);
}

public static int ListContains (String s, String subs) {
    return ListFunc.ListContains(s,subs,",");
}

public static int ListContains (String s, String subs, String d) {
    return ListFunc.ListContains(s,subs,d);
}


public static int ListContainsNoCase (String s, String subs) {
    return ListFunc.ListContainsNoCase(s,subs,",");
}

public static int ListContainsNoCase (String s, String subs, String d) {
    return ListFunc.ListContainsNoCase(s,subs,d);
}

public static String ListDeleteAt (String list, int position) {
    return ListFunc.ListDeleteAt(list,position,",");
}

public static String ListDeleteAt (String s, int pos, String d) {
    return ListFunc.ListDeleteAt(s,pos,d);
}

public static int ListFind (String s, String val) {
    return ListFunc.ListFind(s,val,",");
}
    public static int ListFind (String s, String val, String d) {
        return ListFunc.ListFind(s,val,d);
    }

    public static int ListFindNoCase (String s, String val) {
        return ListFunc.ListFindNoCase(s,val,",");
    }

    public static int ListFindNoCase (String s, String val, String d) {
        return ListFunc.ListFindNoCase(s,val,d);
    }

    public static String ListFirst (String s) {
        return ListFunc.ListFirst(s,",");
    }

    public static String ListFirst (String s, String delim) {
        return ListFunc.ListFirst(s,delim);
    }

    public static String ListGetAt (String s, int p) {
        return ListFunc.ListGetAt(s,p,",");
    }

    public static String ListGetAt (String s, int p, String delim) {
        return ListFunc.ListGetAt(s,p,delim);
    }

    public static String ListInsertAt (String s, int p, String val) {
        return ListFunc.ListInsertAt(s,p,val,",");
    }

    public static String ListInsertAt (String s, int p, String val, String d) {
        return ListFunc.ListInsertAt(s,p,val,d);
    }

    public static String ListLast (String s) {
        return ListFunc.ListLast(s,",");
    }

    public static String ListLast (String s, String delim) {
        return ListFunc.ListLast(s,delim);
    }

    public static int ListLen (String s) {
        return ListFunc.ListLen(s,",");
    }

    public static int ListLen (String s, String delim) {
        return ListFunc.ListLen(s,delim);
    }

    public static String ListPrepend (String s,String val) {
        return ListFunc.ListPrepend(s,val,",");
    }

    public static String ListPrepend (String s, String val, String delim) {
        return ListFunc.ListPrepend(s,val,delim);
    }

    public static String ListRest (String s) {
        return ListFunc.ListRest(s,",");
    }

    public static String ListRest (String s, String delim) {
        return ListFunc.ListRest(s,delim);
    }

    public static String ListSetAt(String list,int position,String value) {
        return ListFunc.ListSetAt(list,position,value,",");
    }

    public static String ListSetAt(String list,int position,String value,String delimeters) {
        return ListFunc.ListSetAt(list,position,value,delimeters);
    }

    public static List ListToArray (String s) {
        return ListFunc.ListToArray(s,",");
    }

    public static List ListToArray (String s, String delim) {
        return ListFunc.ListToArray(s,delim);
    }

    public static List ListToArray(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListToArray(s, delim, includeEmptyFields);
    }

    private static String ListTrim (String s) {
        return ListFunc.ListTrim(s,",");
    }

    private static String ListTrim (String s, String delim) {
        return ListFunc.ListTrim(s,delim);
    }
    
    public static String ListSort (String list,String type,String order,String delimiter)
    {
    	return ListFunc.ListSort(list,type,order,delimiter);
    }
    
    public static String ListSort(String list, String type, String order)
    {
    	return ListSort(list, type, order, ",");
    }
    
    public static String ListSort(String list, String type)
    {
    	return ListSort(list, type, "asc", ",");
    }

    public static int ListValueCount (String list,String value,String delimiters) {
        return ListFunc.ListValueCount(list,value,delimiters);
    }

    public static int ListValueCount (String list,String value) {
        return ListFunc.ListValueCount(list,value,",");
    }

    public static int ListValueCountNoCase (String list,String value,String delimiters) {
        return ListFunc.ListValueCountNoCase(list,value,delimiters);
    }

    public static int ListValueCountNoCase (String list,String value) {
        return ListFunc.ListValueCountNoCase(list,value,",");
    }

    public static String ListQualify (String list,String qualifier,String delim,String elements) {
        return ListFunc.ListQualify(list, qualifier, delim, elements);
    }

    public static String ListQualify(String list, String qualifier,String delim){
        return ListFunc.ListQualify(list,qualifier, delim,"ALL");
    }

    public static String ListQualify(String list, String qualifier){
        return ListFunc.ListQualify(list,qualifier,",","ALL");
    }

    /**
     * Change array to a simple value list, a string of delimited values using a delimiter punctuation character.
     *
     *
     * @param a array to be converted into a list
     *
     */
    public static String ArrayToList(List a) {
        return Array.ArrayToList(a, ",");
    }

    /**
     * Change array to a simple value list, a string of delimited values using a specified delimiter punctuation character.
     *
     *
     * @param a Array to be converted into a list
     * @param delimiter String representing the delimiter
     *
     */
    public static String ArrayToList(List a, String delimiter) {
        return Array.ArrayToList(a, delimiter);
    }

    private static void validatePositive(double num)
      { if (num <= 0)
	     throw new InvalidNumberFormatException(num);
      }
    
/**
 * Returns logarithm of a number to the base 10.
 *
 * @param num GetLog as a double.
 * @return GetLog of the number in base 10 format.
 */
public static double Log10(double num) {
	validatePositive(num);
	return reciprocalLog10*Math.log(num);
}

/**
 * Returns logarithm of a mumber to the base e.
 *
 * @param num GetLog as a double.
 * @return GetLog of the number in base e format.
 */ 
public static double Log(double num)
  { validatePositive(num);
    return Math.log(num);
  }

/**
 * Returns the absolute value of a number.
 *
 * @param num int value.
 * @return absolute value.
 */
public static double Abs(double num) {
	return Math.abs(num);
}

/**
 * Returns ceiling of a number.
 *
 * @param num int value.
 * @return ceiling.
 */
public static double Ceiling(double num) {
    return Math.ceil(num);
}

/**
 * Returns the argument a decremented by 1.
 *
 * @param num int value.
 * @return decremented by 1
 */
public static int DecrementValue(int num) {
	return --num;
}

/**
 * Returns the argument a incremented by 1.
 *
 * @param num int value.
 * @return incremented by 1
 */
public static int IncrementValue(int num) {
	return ++num;
}

/**
 * Returns the arctangent of a number, in angle.
 *
 * @param num int value.
 * @return arctangent of a given number.
 */
public static double Atn(double num) {
	return Math.atan(num);
}

/**
 * Returns the cosine of an angle of radian.
 *
 * @param num int value.
 * @return cosine of an angle of radian.
 */
public static double Cos(double num) {
	return Math.cos(num);
}

/**
 * Returns the sine of an angle of radian.
 *
 * @param num int value.
 * @return sine of an angle of radian.
 */
public static double Sin(double num) {
	return Math.sin(num);
}

/**
 * Returns the tangent of an angle of radian.
 *
 * @param num int value.
 * @return tangent of an angle of radian.
 */
public static double Tan(double num) {
	return Math.tan(num);
}

/**
 * Returns the square root of a number.
 *
 * @param num int or float.
 * @return square root of the given number.
 */
public static double Sqr(double num)  {
	if (num >= 0.0)
	return Math.sqrt(num);
	throw new InvalidFunctionArgException("Sqr", 1, Double.toString(num), RB.getString(CFPage.class, "CFPage.NonNegRealNumber"));
}

/**
 * 	Returns Euler's constant to the power of number.
 *
 * @param num int value. The number be raised to the Euler's constant.
 * @return Raised to the Euler's constant.
 */
public static double Exp(double num) {
	 return Math.exp(num);
}

/**
 * Indicates the sign of a number; returns 1, 0, or -1 depending on whether the number argument is >0, =0, <0.
 *
 * @param n int type.
 * @return sign of the number.
 */
public static int Sgn(double n){
	return (0.0 == n)
	? 0
	: (0.0 > n)
		? -1
		: 1;
}

/**
 * Rounds a number to the closest integer.
 *
 * @param num value to be converted.
 * @return value.rounded up/down to the closest integer
 */
public static double Round(double num){
	 return Math.round(num);
}

/**
 * Obtain the value of Pi.
 *
 * @return value of Pi
 */
public static double Pi(){
	return Math.PI;
}

/**
 * Given two numbers returns the minimum.
 *
 * @param n1 double type.
 * @param n2 double type.
 * @return minimum of n1, n2.
 */
public static double Min(double n1, double n2) {
	return (n1<n2)
	? n1
	: n2;
}
    
   /**
     * Given two numbers returns the maximum.
     *
     * @param n1 double type.
     * @param n2 double type.
     * @return maximum of n1, n2.
     */
public static double Max(double n1, double n2) {
    return (n1>n2)? n1 : n2;
}

/**
 * Returns the arccosine of a number.
 *
 * @param num The value for which the arccosine is requested. The value must be between -1 to 1. An doule value.
 * @return The arccosine of the specified number
 */
public static double ACos(double num) {
	if ((num < -1)||(num > 1)) {
            int min= -1, max = 1;
            throw new IllegalNumRangeException(num, min, max);
	}
	return Math.acos(num);
}

/**
 * Returns arcsine of a mumber
 *
 * @param num The value for which the arcsine is requested. The value must be between -1 to 1. An doule value.
 * @return The arcsine of the specified number
 */
public static double ASin(double num) {
	if ((num < -1)||(num > 1)){
             int min= -1, max = 1;
             throw new IllegalNumRangeException(num, min, max);
        }
	return Math.asin(num);
}

/**
 * Returns the integral portion of a number.
 *
 * @param num With negatives as argument:
 * @return The next higher negative integer instead of next lower. "1.5" ->1;
 * "5.5" -> 5;"-1.5" -> -2; "-2.5" -> -3 and -0 --> 0;
 */
public static double Int(double num) {
	 return Math.floor(num);
}

/**
 * Returns the integer part of a number by truncating decimal.
 *
 * @param n int value for which the fraction must be truncated.
 * @return The integer part of that number.
 */
public static double Fix(double n) {
	return (0.0 == n)
	? 0.0
	: (0.0 > n)
		? Math.ceil(n)
		: Math.floor(n);
}

/**
 * Bitwise And.
 *
 * @param a int type.
 * @param b int type.
 * @return int where, if a bit in each operand is 1 the result is 1, otherwise result is 0.
 */
public static int BitAnd(int a, int b) {
	return (a&b);
}

/**
 * Bitwise Or.
 *
 * @param i1 int type.
 * @param i2 int type.
 * @return int where, if a bit in the first or second operand is 1 the result is 1, otherwise the result is 0.
 */
public static int BitOr(int i1, int i2) {
	return (i1|i2);
}

/**
 * Bitwise XOr.
 *
 * @param i1 int type.
 * @param i2 int type.
 * @return int where if the bits in the operands are not equal, the result is 1.
 */
public static int BitXor(int i1, int i2) {
	return i1^i2;
}

/**
 * Bitwise Not.
 *
 * @param b int type.
 * @return int where,each bit is individually transposed by
 *
 *         <ul>
 *              <li> (1) setting it to 0
 *              <li> (0) setting it to 1
 *         </ul>
 */
public static int BitNot(int b) {
	return ~b;
}

/**
 * Bitwise Shift Left (No circulation) Shifts a number to the left by a stipulated number of bits, filling in the rightmost bits with zeros.
 *
 * @param num int type.
 * @param i int type.
 * @return Shifts a number to the left by a stipulated number of bits, filling in the rightmost bits with zeros .
 */
public static int BitSHLN(int num, int i) {
	if(i > 31 || i < 0){
		throw new InvalidArgumentException("BitSHLN",2,i,0,31);
	}else{
		return num << i;
	}
}

/**
 * Bitwise Shift Right (No circulation) Shifts a number to the right by a stipulated number of bits, filling in the leftmost bits with zeros.
 *
 * @param num int type.
 * @param i int type.
 * @return Shifts a number to the right by a stipulated number of bits, filling in the leftmost bits with zeros .
 * The blank bits that result from the right shift are filled with zeros.
 */
public static int BitSHRN(int num, int i)  {
	if(i > 31 || i < 0){
		throw new InvalidArgumentException("BitSHRN",2,i,0,31);
	}else{
		return num >>> i;
	}
}

/**
 * Turns off bits within the range that are on.
 *
 * @param num int type
 * @param start int type starting position Range(0-31)
 * @param len int type length to be read
 * @return Returns a value in which the bits in the range that are on (1) are turned off (0); does not change bits in the range that are off (0).
 */
public static int BitMaskClear(int num, int start, int len) {
	if(start > 31 || start < 0){
		throw new InvalidArgumentException("BitMaskClear",2,start,0,31);
	}else if(len > 31 ||  len < 0){
		throw new InvalidArgumentException("BitMaskClear",3,len,0,31);
	}else{
	   int m = ~(((1 << len) - 1) << start);
	   return num & m;
	}
}

 /**
 * Reads the bits within the range.
 *
 * @param num int type
 * @param start int type starting position Range(0-31)
 * @param len int type length to be read
 * @return The value of the bits in the range, shifted down to bit 0.
 */
public static int BitMaskRead(int num, int start, int len) {
	if(start > 31 || start < 0){
		throw new InvalidArgumentException("BitMaskRead",2,start,0,31);
    }else if(len > 31 || len < 0) {
		throw new InvalidArgumentException("BitMaskRead",3,len,0,31);
    }else{
	   int m = ((1 << len) - 1);
	   return (num >> start) & m;
    }
}

/**
 * Copies mask into the given range of num.
 *
 * @param num int type The number that must be copied to or changed.
 * @param mask The number that is being copied into or changed.
 * @param start int type starting position Range(0-31)
 * @param len int type length to be copied
 * @return Value equal to num but with mask copied into the specified range.
 */
public static int BitMaskSet(int num, int mask, int start, int len) {
	if(start > 31 || start < 0){
		throw new InvalidArgumentException("BitMaskSet",3,start,0,31);
	}else if(len > 31 || len < 0){
		throw new InvalidArgumentException("BitMaskSet",4,len,0,31);
	}else{
		int m2 = ((1 << len) - 1);
		int m1 = m2 << start;
		mask = mask & m2;
		return ((num & ~m1) | (mask << start));
	}
}

private Random getRandGen()
  { if (pageContext!=null)
	 return pageContext.getRandomNumberGenerator();
	else return new Random(System.currentTimeMillis());
  }

private SecureRandom getRandGen(String algorithm)
  {  if (pageContext!=null)
	 return pageContext.getRandomNumberGenerator(algorithm);
	 else
	 { try
       { return SecureRandom.getInstance(algorithm);
	   }
     catch (NoSuchAlgorithmException nsae)
	   { throw new Encryptor.InvalidAlgorithmException(algorithm);
	   }
	 }
  }
// Random Number generator functions

/**
 * Provides a pseudorandom real number between 0-1.
 *
 * @return The psuedorandom real number between 0 - 1.
 */
public final double Rand() {
	return Rand("CFMX_COMPAT");
}

/**
 * Provides a pseudorandom real number between 0-1, using given algorithm
 *
 * @param algorithm CFMX_COMPAT or the name of a SecureRandom algorithm
 * @return The psuedorandom real number between 0 - 1.
 */
public final double Rand(String algorithm) {
	if (algorithm.equalsIgnoreCase("CFMX_COMPAT")) return getRandGen().nextDouble();
	else return getRandGen(algorithm).nextDouble();
}

/**
 * Seeds the randomizer with an Int value to make the Rand and RandRange functions be deterministic (so that the same numbers are generated each time).
 *
 * @param num Int number used for seeding.
 * @return pseudorandom real number between 0 and 1
 */
public final double Randomize(int num)
  { return Randomize(num,"CFMX_COMPAT");
  }

/**
 * Seeds the randomizer with an Int value to make the Rand and RandRange functions be deterministic (so that the same numbers are generated each time).
 *
 * @param num Int Number used for seeding.
 * @param algorithm Alogithm used for getting the instance.
 * @return pseudorandom real number between 0 and 1
 */
public final double Randomize(int num, String algorithm) {
    if (algorithm.equalsIgnoreCase("CFMX_COMPAT"))
	{
        Random _rand = getRandGen();
        _rand.setSeed(num);
		return _rand.nextDouble();
	} else {
        SecureRandom random = getRandGen(algorithm);
        random.setSeed(num);
		return random.nextDouble();
	}
}

public final int RandRange(int r1, int r2)
  { return RandRange(r1,r2,"CFMX_COMPAT");
  }

/**
 * Provides a pseudorandom integer number between the two specified numbers.
 *
 * @param r1 int value specifying one of the integers.
 * @param r2 int value specifying the second value.
 * @return pseudorandom integer number between the two specified numbers.
 */
public final int RandRange(int r1, int r2, String algorithm)
{  double d;

   if (algorithm.equalsIgnoreCase("CFMX_COMPAT"))
      d=getRandGen().nextDouble();
   else d=getRandGen(algorithm).nextDouble();
   if (r1>r2)
	  { int tmp=r2;
	    r2=r1;
	    r1=tmp;
	  }
   return (int)(r1+d*((r2-r1)+1));
}

// String Functions

/**
 * Returns decimal value of first character.
 *
 * @param str String.
 * @return Decimal value of first character in a given String
 */
public static int Asc (String str) {
	return (0==str.length()) ? 0 :(int)str.charAt(0);
}

/**
 * Converts decimal code value to character
 *
 * @param c int value.
 * @return String representation for decimal value.
 */
public static String Chr (int c) {
	if (0 == c) {
        	return "";
	}

	if(c<0){
		throw new InvalidFunctionArgException("Chr", 1, c, RB.getString(CFPage.class, "CFPage.NonNegInteger"));
	}else if(c == 10){
		return "\n";
	}else if(c == 13){
		return "\r";
	}else{
		return String.valueOf((char)c);
	}	
}

/**
 * Aligns String at center of string.
 *
 * @param str String to modify.
 * @param len Int value specifying the length string to be retained.
 * @return String aligned at center.
 */

public static String CJustify(String str, int len) {
	return StringFunc.Cjustify(str, len);
}

/**
 * Aligns String to left end.
 *
 * @param str String to modify
 * @param len Int value the length of the string requested.
 * @return String to left end.
 */

public static String LJustify(String str, int len) {
	return StringFunc.Ljustify(str, len);
}

/**
 * Aligns String to right end
 *
 * @param str String to modify
 * @param len Int value the length of the string requested.
 * @return String to right end
 */

public static String RJustify(String str, int len) {
	return StringFunc.Rjustify(str, len);
}

/**
 * Compares two string case sensitive
 *
 * @param s1 String value.
 * @param s2 String value.
 * @return negative int if first argument lexicographically precedes the second, zero if argument strings are equal
 */
public static int Compare(String s1, String s2) {
	return StringFunc.compare(s1, s2, false);
}

/**
 * Compares two string ignoring the case
 *
 * @param s1 String value.
 * @param s2 String value.
 * @return negative int if first argument lexicographically precedes the second, zero if argument strings are equal
 */
public static int CompareNoCase(String s1, String s2) {
	return StringFunc.compare(s1, s2, true);
}

/**
 * Returns position of string within other string Finds an occurrence
 * of one String in another String.
 *
 * @param sub String to be found.
 * @param str String to be searched in.
 * @return The index of the Stirng within the main Stirng starting
 * at a given index.
 */
public static int Find(String sub, String str) {

    return StringFunc.Find(sub, str, 1);
}

/**
 * Find the first occurrence of one String in another String starting at specified position.
 * @param str The String to be searched in.
 * @param sub The sequence of characters to be searched for.
 * @param position Position to start search from
 *
 * @return  Returns the index within this String of the first occurrence
         of the specified substring, starting at the specified index.
 */
public static int Find(String sub,String str,int position){
    return StringFunc.Find(sub, str, position);
 }

/**
 * Find the first occurrence of one String in another String ignoring the case
 *
 * @param str The String to be searched in.
 * @param sub The sequence of characters to be searched for.
 *
 * @return  Returns the index within this String of the first occurrence
        of the specified substring, starting at the specified index.
 */
public static int FindNoCase(String sub,String str){
    return StringFunc.FindNoCase(sub,str,1);

}

/**
 * Find the first occurrence of one String in another String starting at specified position ignoring the case.
 *
 * @param str The String to be searched in.
 * @param sub The sequence of characters to be searched for.
 * @param position Position
 *
 * @return  Returns the index within this String of the first occurrence
        of the specified substring, starting at the specified index.
 */

public static int FindNoCase(String sub,String str,int position){
 return StringFunc.FindNoCase(sub,str,position);

}

public static int FindOneOf(String set, String str) {
    return StringFunc.FindOneOf(set, str, 1);
}

public static int FindOneOf(String set, String str, int start) {
    return StringFunc.FindOneOf(set, str, start);
}

/**
 * Pulls word out of a string, based on location passed in and optional delimiters
 *
 * @param str String value to be searched.
 * @param pos Integer value specifying the start position.
 * @return String pulled out based on the location.
 */ 
public static String GetToken (String str, int pos)
{
	return StringFunc.GetToken(str, pos, "\r\n\t ");
}

/**
 * Pulls word out of a string, based on location passed in and optional delimiters
 *
 * @param str String.
 * @param tok Integer value specifying the start position.
 * @param delim String delimiter.
 * @return String pulled out based on the location and delimiter passed.
 */
public static String GetToken (String str, int tok, String delim)
{
	return StringFunc.GetToken(str, tok, delim);
}

/**
 * Inserts a string into another string at the given position.
 *
 * @param sub String value to be inserted.
 * @param str The String to be inserted into.
 * @param pos Specifying the insert position.
 * @return The resulting string.
 */
public static String Insert(String sub, String str, int pos) {

    return StringFunc.Insert(sub, str, pos);
}

/**
 * Changes upper to the lower case.
 *
 * @param str The String which will be changed to lower case.
 * @return Changes upper to the lower case.
 */
public static String LCase (String str) {
	return str.toLowerCase();
}

/**
 * Changes Lower to the Upper case.
 *
 * @param str The String which will be changed to upper case.
 * @return String with Upper case.
 */
public static String UCase (String str) {
    return str.toUpperCase();
}

/**
 * Extracts characters from the left side of a string.
 *
 * @param str String to be extracted from.
 * @param count Integer specifying the number of elements to be extracted.
 * @return String extracted from the left side of a string.
 */
public static String Left(String str, int count) {

    return StringFunc.Left(str, count);
}

/**
 * Extracts characters from the right side of a string.
 *
 * @param str String to be extracted from.
 * @param count Integer specifying the number of elements to be extracted.
 * @return String extracted from the right side of a string.
 */
public static String Right(String str, int count) {

    return StringFunc.Right(str, count);
}

/**
 * Returns characters from the middle of a string; extractor.
 *
 * @param str The String to be passed.
 * @param s Position to extract from.
 * @param c Length of the substring.
 * @return String from the middle of a string.
 */
public static String Mid(String str, int s, int c) {

    return StringFunc.Mid(str, s, c);
}

public static int Len(Object s) {

	// change for byte []
	if (s instanceof byte[])
	   return ((byte[])s).length;
	if (s instanceof String)
	   return ((String) s).length();
	return Cast._String(s).length();
}

/**
 * Removes leading whitespace from the string.
 *
 * @param s The string to be trimmed.
 * @return The trimmed string.
 */
public static String LTrim(String s){
    return StringFunc.LTrim(s);
    }

/**
 * Removes trailing whitespace from the string.
 *
 * @param s The string to be trimmed.
 * @return The trimmed string.
 */

public static String RTrim(String s){
    return StringFunc.RTrim(s);
}

public static String Trim (String s) {
    return s.trim();
}

/**
 * Returns the string after removing count chars starting at start.
 *
 * @param str The string to be sliced.
 * @param start The index for start of slice.
 * @param count The number of chars to be removed.
 * @return The substring of the string.
 */
public static String RemoveChars(String str,int start,int count){
    return StringFunc.RemoveChars(str,start,count);
}

/**
 * Gets a string representing the input string repeated 'n' times.
 *
 * @param Input String, Number of times repeated
 * @return Repeated string.
 */

public static String RepeatString(String str,int count){
    return StringFunc.RepeatString(str,count);

}
/**
 * Replaces the given substrings.
 *
 * @param str The given String.
 * @param s1 The given substring of str to be replaced.
 * @param s2 The replacer string.
 * @return The modified string.
 * Scope by Default is ONE.
 */
public static String Replace(String str, String s1, String s2) {
    return StringFunc.Replace(str, s1, s2, "ONE", true);
}

/**
 * Replaces the given substrings.
 *
 * @param s The given String.
 * @param s1 The given substring of str to be replaced.
 * @param s2 The replacer string.
 * @param scope The scope can be given 'ONE' or 'ALL'
 * If ONE is used, only the first occurance is replaced and when ALL is used all are replaced
 * @return The modified string.
 */
public static String Replace(String s, String s1, String s2, String scope)
{
    return StringFunc.Replace(s, s1, s2, scope, true);
}


/**
 * Replaces the given substring case insensitively.
 *
 * @param str The given String.
 * @param s1 The substring of str to be replaced.
 * @param s2 The replacer string.
 * @return The modified string.
 * Scope by Default is ONE.
 */
public static String ReplaceNoCase(String str, String s1, String s2) {
    return StringFunc.Replace(str, s1, s2, "ONE", false);
}

/**
 * Replaces the given substring case insensitively.
 *
 * @param s The given String.
 * @param s1 The substring of str to be replaced.
 * @param s2 The replacer string.
 * @param scope The scope can be given 'ONE' or 'ALL'
 * If ONE is used, only the first occurance is replaced and when ALL is used all are replaced
 * @return The modified string.
 */
public static String ReplaceNoCase(String s, String s1, String s2, String scope)
{
    return StringFunc.Replace(s, s1, s2, scope, false);
}


/**
 * Replaces the list  of given substrings from a given string.
 *
 * @param s The given String.
 * @param s1s The given substrings of  s to be replaced.
 * @param s2s The replacer string.
 * @return The modified string.
 */
public static String ReplaceList (String s,String s1s,String s2s) {
    return StringFunc.ReplaceList(s,s1s,s2s);
}

/**
 * Reverses the given String.
 *
 * @param s The given String.
 * @return The inverted string.
 */
public static String Reverse(String s)	{
	return new StringBuffer(s).reverse().toString();
}

/**
 * Wraps the text lines in a given string.
 *
 * @param s The given String.
 * @param limit The wrapping limit.
 * @param strip Whether to strip existing line breaks
 * @return The wrapped text lines in a given string.
 */
public static String Wrap(String s,int limit,boolean strip) {
    return StringFunc.Wrap(s, limit, strip);
}

public static String Wrap(String s, int limit) {
	return StringFunc.Wrap(s,limit,false);
}


/**
 * Returns the number at the beginning of the string.
 *
 * @param s The string to be checked..
 * @return The leading number, or 0 if there is none.
 */
public static double Val(String s){

	s = s.trim();
	int len = s.length();
	int cnt = 0;
	int x;
	for (x = 0; x < len; x++){
		char c = s.charAt(x);
		if ( c == '.') {
			cnt++;
		}
		if ( ( (c >= '0') && (c <= '9') )
		|| ( (c == '.') && (cnt <= 1) )
		|| ( (c == '-') && (x <= 0) )
		|| ( (c == '+') && (x <= 0) ) )
		{
			continue;
		} else {
			break;
		}
	}

	try {
		if (x <= 0) return 0;
        return Cast._double(s.substring(0, x));
	}
	catch (Exception ex){
		return 0;
	}
}

/**
 * returns a portion of string up to
 * but not including the first character specified in char.
 *
 * @param s The string to be sliced.
 * @param toCompare The string to be compared in s
 * @return a portion of string up to but not including the first character specified in char.
 */
public static String SpanExcluding(String s,String toCompare)
{
    return StringFunc.SpanExcluding(s,toCompare);
}

/**
 * returns a portion of string that contains only characters
 * specified in char, up to the first character not specified in char.
 *
 * @param s The string to be sliced.
 * @param toCompare The string to be compared in s
 * @return the leading portion of string consisting of characters in toCompare.
 */
public static String SpanIncluding(String s,String toCompare)
{
 return StringFunc.SpanIncluding(s,toCompare);
}

/**
 * Finds the first match of a regular expression, case sensitive.
 *
 * @param regexpr The regular expression.
 * @param str The string to be searched.
 * @return The position of the match
 */
public static Integer REFind(String regexpr, String str){
    return (Integer)StringFunc.REFind(regexpr, str, 1, false, true);
}

/**
 * Finds the first match of a regular expression, case sensitive.
 *
 * @param regexpr The regular expression.
 * @param str The string to be searched.
 * @param start The position to start the search from
 * @return The position of the match
 */
public static Integer REFind(String regexpr, String str, int start){
    return (Integer)StringFunc.REFind(regexpr, str, start, false, true);
}

/**
 * Finds the first match of a regular expression, case sensitive,
 * optionally returning subexpressions.
 */
public final Object REFind(String regexpr, String str, int start, boolean subexpr)
{
    return StringFunc.REFind(regexpr, str, start, subexpr, true);
}

/**
 * Find the substring within a given string which matches the regexpr
 * @param regexpr The regular expression.
 * @param str The string to be searched.
 * @return The position of the match
 */
public static Integer REFindNoCase(String regexpr, String str){
    return (Integer)StringFunc.REFind(regexpr, str, 1, false, false);
}

/**
 * Find the substring within a given string which matches the regexpr
 * @param regexpr The regular expression.
 * @param str The string to be searched.
 * @param start The position to start the search from
 * @return The position of the match
 */
public static Integer REFindNoCase(String regexpr, String str, int start){
    return (Integer)StringFunc.REFind(regexpr, str, start, false, false);
}

/**
 * Find a regular expression within string ignoring case, optionally returning subexpressions.
 *
 * @param regexpr The regular expression.
 * @param str The sring to be searched.
 * @return The match information.
 */
public static Object REFindNoCase (String regexpr, String str, int start, boolean returnSubexpressions) {
    return StringFunc.REFind(regexpr, str, start, returnSubexpressions, false);
    }

    /**
     * Replace occurrences of a regular expression with a string within replacement.
     *
     * @param str Any string.
     * @param regexpr The regular expression
     * @param substr Substring used as replacement, or a function returning each replacement
     * @param scope ONE/ALL
     * @return The string result of replacement.
     */
    public static String REReplace (String str,String regexpr,Object substr,String scope) {
        if (substr instanceof UDFMethod)
            return StringFunc.REReplace(str,regexpr,(UDFMethod)substr,scope,true);
        return StringFunc.REReplace(str,regexpr,Cast._String(substr),scope,true);
    }

    /**
     * Replace the first occurrence of a regular expression with a string within replacement.
     *
     * @param regexpr The regular expression.
     * @param str The string to be searched.
     * @return The string result of replacement.
     */
    public static String REReplace(String str, String regexpr, String substr) {
        return StringFunc.REReplace(str, regexpr, substr, "ONE", true);
    }

    /**
     * Replace the first occurrence of a regular expression ignoring case.
     *
     * @param regexpr The regular expression.
     * @param str The string to be searched.
     * @return The string result of replacement.
     */
    public static String REReplaceNoCase(String str, String regexpr, String substr) {
        return StringFunc.REReplace(str, regexpr, substr, "ONE", false);
    }
    /**
     * Replace occurrences of a regular expression ignoring case.
     *
     * @param regexpr The regular expression.
     * @param str The string to be searched.
     * @param scope The scope can be given 'ONE' or 'ALL'
     * If ONE is used, only the first occurance is replaced and when ALL is used all are replaced
     * @return The string result of replacement.
    */
    public static String REReplaceNoCase(String str, String regexpr, String substr, String scope) {
        return StringFunc.REReplace(str, regexpr, substr, scope, false);
    }

/**
 * Returns an array of the substrings matching the regular expression, case sensitive.
 */

public static Array REMatch(String regexpr, String str) {
    return StringFunc.REMatch2(str, regexpr, true);
}

/**
 * Returns an array of the substrings matching the regular expression, case insensitive.
 */
public static Array REMatchNoCase(String regexpr, String str) {
    return StringFunc.REMatch2(str, regexpr, false);
}

/**
 * Returns a boolean true if the file is found
 *
 * @param absolute_path Absolute path to the file.
 * @return boolean true if the file is found.
 */
public final boolean FileExists(String absolute_path) {
	getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_EXISTS);
    File f = new File(absolute_path);
   	return f.isFile();
}

/**
 * Method for copying a file.
 *
 * @param source Source file path to copy from
 * @param destination Source file path to copy to
 *
 */
public void FileCopy(String source, String destination) {
    FileUtils.verifyFile(source);
    FileUtils.copy(Utils.getFileFullPath(source,pageContext), Utils.getFileFullPath(destination,pageContext));
}
/**
 * Method for moving a file.
 *
 * @param source Source file path to copy from
 * @param destination Source file path to copy to
 *
 */
public void FileMove(String source, String destination) {
    FileUtils.verifyFile(source);
    FileUtils.move(Utils.getFileFullPath(source,pageContext), Utils.getFileFullPath(destination,pageContext));
}
/**
 * Method for deleting a file.
 * @param file path of file to be deleted
 *
 */
public void FileDelete(String file) {
    FileUtils.verifyFile(file);
    FileUtils.delete(Utils.getFileFullPath(file,pageContext));
}

/**
* Method for opening a file.
 * @param path - filepath
 * @return Object FileStreamWrapper referencing the file
 */
public FileStreamWrapper FileOpen(String path) {
    return FileOpen(path,"read");
}

/**
* Method for opening a file.
 * @param path - filepath
 * @param mode - file mode default is read. Other modes are write, readwrite, append, readbinary, writebinary , readwritebinary
 * @return Object FileStreamWrapper referencing the file
 */
public FileStreamWrapper FileOpen(String path, String mode) {
    return FileOpen(path,mode,FileUtils.DEFAULT_CHARSET);
}

/**
* Method for opening a file.
 * @param path - filepath
 * @param mode - file mode default is read. Other modes are write, readwrite, append, readbinary, writebinary , readwritebinary
 * @param charset - character set for the file.
 * @return Object FileStreamWrapper referencing the file
 */
public FileStreamWrapper FileOpen(String path, String mode, String charset) {
    FileUtils.verifyFile(path);
    String filepath = Utils.getFileFullPath(path,pageContext);
    return new FileStreamWrapper(filepath,mode,charset);
}

/**
* Method for reading contents of an opened file or file path.
 * @param fileObjOrPath file object from FileOpen, or a file path
 * @param bufferSizeOrCharset number of bytes to read for a file object, or the charset for a file path
 * @return contents of the file read
 */
public Object FileRead(Object fileObjOrPath, String bufferSizeOrCharset) {
    if (fileObjOrPath instanceof FileStreamWrapper) {
        int bufferSize = Integer.parseInt(bufferSizeOrCharset);
        FileStreamWrapper fileObj = (FileStreamWrapper)fileObjOrPath;
        return fileObj.read(bufferSize);
    } else {
        String file = fileObjOrPath.toString();
        FileUtils.verifyFile(file);
        file = Utils.getFileFullPath(file,pageContext);
        return FileUtils.readFile(file, bufferSizeOrCharset);
    }
}

/**
 * Method for reading contents of a file.
 *
 * @param filepath String Path to the file that is being read.
 * @return  String Contents of the file.
 */

public String FileRead(String filepath)
{
    FileUtils.verifyFile(filepath);
    return FileUtils.readFile(Utils.getFileFullPath(filepath,pageContext), null);
}


/**
 * Method for reading a line from a file.
 * @param fileobj file object from FileOpen
 * @return string contents from the file at the current position of the file pointer upto but not including the newline characters
 */
public String FileReadLine(FileStreamWrapper fileobj) {
    return fileobj.readLine();
}


/**
 * Reads contents of a file as binary.
 *
 * @param filepath Path to the file being read.
 * @return byte array.
 */



public byte[] FileReadBinary(String filepath)
{
    FileUtils.verifyFile(filepath);
    return FileUtils.readBinaryFile(Utils.getFileFullPath(filepath,pageContext));
}

/**
 * Writes a line in a file.
 *
 * @param fileObj file object to be written to.
 * @return none.
 */


public void FileWriteLine(FileStreamWrapper fileObj, String content){
	content = content + IOUtils.lineSeparator;
    fileObj.write(content);
}

/**
 * File Write.
 * @param fileObjOrPath file object or path of the file to be written to
 * @param content the data that is intended to be written to the file
 * @return none
 */
public void FileWrite(Object fileObjOrPath, Object content){
    if (fileObjOrPath instanceof FileStreamWrapper) {
        ((FileStreamWrapper)fileObjOrPath).write(content);
    }
    else {
        FileWrite(fileObjOrPath.toString(), content, FileUtils.DEFAULT_CHARSET);
    }
}

/**
 * Method for writing a file.
 *
 * @param filepath Path to the source file being written to.
 * @param content  Data source that is intended to be written to a file.
 * @param charset  Data that specifies the character set.
 *
 */
public void FileWrite(String filepath,Object content,String charset){
    FileUtils.verifyFile(filepath);
    filepath = Utils.getFileFullPath(filepath,pageContext);
    FileUtils.writeFile(filepath,content,charset);
}

/**
 * checks to see if the file pointer is at the end of the file or not.
 * @param fileObj Name of the file object
 * retrieved via FileOpen().
 * @return boolean.
 */
public boolean FileIsEOF(FileStreamWrapper fileObj){
    return fileObj.isEndOfFile();
}

/**
 * Close the opened file object pointed to.
 * @param fileObj An open file object retrieved
 * via FileOpen().
 * @return none.
 */

public void FileClose(FileStreamWrapper fileObj){
     fileObj.close();
}

/**
 * Sets the attributes of a file as NORMAL,READONLY,TEMPORARY or HIDDEN.
 *
 * @param filepath The absolute path of the file in which the document are to be set
 * @param attribute The attribute value; may not be set at times when attributes cannot be set.
 *
 */
public void FileSetAttribute(String filepath, String attribute)
{
	FileUtils.verifyFile(filepath);
    FileUtils.setFileAttributes(Utils.getFileFullPath(filepath, pageContext) , attribute);
}

/**
 * Sets the access mode of a file.
 *
 * @param filepath The Absolute path of the file in which it is to be set
 * @param mode Int value of the mode that is to be set.
 * @return none.
 */

public void FileSetAccessMode(String filepath, int mode)
{
	FileUtils.verifyFile(filepath);
    FileUtils.setUnixAccessMode(Utils.getFileFullPath (filepath,pageContext), mode);

}

/**
 * Sets the last modified date of a file.
 *
 * @param filepath The Absolute path of the file who`s last modified date has to be set
 * @param date The date Object that has to be set
 * @return none.
 */
public void FileSetLastModified(String filepath, Date date)
{
	FileUtils.verifyFile(filepath);
    FileUtils.setLastModified(Utils.getFileFullPath(filepath,pageContext),date);
}

/**
 * Gets the info of a file.
 *
 * @param filepath The absolute path of the file for which the info has to be got
 * @return the file metadata.
 */

public Map GetFileInfo(String filepath)
{
   return FileUtils.getFileMetadata(Utils.getFileFullPath(filepath,pageContext));
}
  private static SecurityService getSecurityService() {
	  return ServiceFactory.getSecurityService();
  }
  /**
   * DirectoryExists(absolute_path) <br>
   * Description: Checks for the existance of a Directory. Returns Yes if the Directory is found and No if it is not.
   *
   * @param absolute_path  Absolute Path of the Directory whose existance has to be checed
   * @return  Returns a boolean indicating if the Directory exists or not
   */

public final boolean DirectoryExists(String absolute_path)
  { getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_EXISTS);
    File f = new File(absolute_path);
    return f.isDirectory();
  }

  /**
   *  Returns the absolute path of a given relative path
   * @param path
   */
  public final String ExpandPath(String path) {
    return Utils.expandPath(path,pageContext);  
  }

  
  /**
   * Returns base template path of the request.
   * @return base template path
   */
public final String GetBaseTemplatePath()
  { return Utils.getBaseTemplatePath(pageContext);
  }


  /**
   *  returns the path of the current page
   */
public final String GetCurrentTemplatePath()
  { return getPagePath();
  }


  public final NeoPageContext GetPageContext()
  {
	  return pageContext;
  }

/**
 * Implementation of the GetPrinter Info function. it acts mostly as a wrapper for the PrinterInfo object.
 * @param printer printer name
 * @return a struct containing printer information
 */
public final Struct GetPrinterInfo(String printer)
  { getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_PRINTER_INFO);
	return PrinterInfo.getInfo(pageContext,printer);
  }

public final Struct GetPrinterInfo()
  { return GetPrinterInfo(null);
  }


/**
 * Implementation of the GetPrinter List function. Returns a comma delimited list of all printer names
 * @param none
 * @return a comma delimited list containing printer names
 */

public final String GetPrinterList()
  { getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_PRINTER_INFO);
	Object[] printers = PrinterInfo.getPrinters();
    String pList = "";
    for(int i=0;i<printers.length;i++)
       pList = ListFunc.ListAppend(pList, (String)printers[i], ",");
    return pList;
  }

/**
 * Returns the context root as required.
 */
public final String GetContextRoot() {
    Object req = GetPageContext().getRequest();
    if (req instanceof HttpServletRequest)
	return ((HttpServletRequest)req).getContextPath();
    return "/";
}


public static String GetDirectoryFromPath(String path) {
    return Utils.getDirectoryFromPath(path);
}

public static String GetFileFromPath(String path) {
    return Utils.getFileFromPath(path);
}

// K2 server functions


/**
 * Retrieve number of documents currently in K2 catalogs.
 *
 * @return Integer value representing the number of documents
 */

public final int GetK2ServerDocCount()
 {
     VerityService vs = ServiceFactory.getVerityService();
	 return (int)vs.getDocumentCount();
 }

/**
 * Retrieve maximum number of documents to be used on this K2 server, as defined in the license limit.
 *
 * @return Integer value representing the number of documents
 */

public final int GetK2ServerDocCountLimit()
 {
     LicenseService ls = ServiceFactory.getLicenseService();
     return (int)ls.getVerityLimit();
 }

 /**
  * Determine if the number of K2 server documents exceeds the limit, as defined in the license.
  *
  * @return Returns a Boolean type value. Returns TRUE if the number of documents exceeds the limit, otherwise false is returned
  */

 public final boolean IsK2ServerDocCountExceeded() {
     VerityService vs = ServiceFactory.getVerityService();
	 long current = vs.getDocumentCount();
	 long limit = GetK2ServerDocCountLimit();
	 return (current > limit);
 }



 /**
  * Determine if the K2 server in this environment is currently acting as the K2 broker for a number of K2 servers.
  *
  * @return  Always false.
  */
 public final boolean IsK2ServerABroker()
 {
     return false;
 }

  /** Determine if the K2 server is currently running.
  *
  * @return Returns a Boolean type value. Returns TRUE if the server is currently running, otherwise returns false
  */

 public final boolean IsK2ServerOnline()
  {
     try
       { VAdministration admin = coldfusion.tagext.search.Utils.adminConnect();
         coldfusion.tagext.search.Utils.adminDisconnect(admin);
     	return true;
       }
     catch (SearchServiceUnavailableException e)
       { return false;
       }
  }

  /**
   * Return the directory used for temporary file storage by the ColdFusion server.
   *
   * @return Returns a string type value representing the directory used for temporary file storage
   */

   public final String GetTempDirectory()
      { return Utils.getTempDir(pageContext);
     }


   /**
    * Returns the name of an empty temporary file.
    *
    * @param dir Full path to the directory in which the tmp file is to be stored.
    * @param prefix The prefix to be used to name the tmp file.
    * @return A string type value representing the temporary file name
    */

   public final String GetTempFile(String dir, String prefix)
      { return Utils.getTempFile(pageContext,dir,prefix);
      }

   /**
    * Returns the base template path of the page request.
    *
    *
    * @return A string type value representing ColdFusion template path for a particular page request.
    */
   public final String GetTemplatePath()
      { getSecurityService().checkPermission(coldfusion.security.SecurityManager.TEMPLATE_PATH);
        return GetBaseTemplatePath();
      }


//----------------------------------------------------------------------------

   /**
    * returns Yes if the parameter represents a true value, No otherwise or when empty.
    * @param b Boolean expression or any expression resulting in boolean value
    * @return Yes or No depending upon the boolean parameter
    */
   public static String YesNoFormat (Object b) {
	  if(Cast._String(b).length()==0)
		 return "No";
	  return (Cast._boolean(b)) ? "Yes" : "No";
   }

   public final boolean DeleteClientVariable (String name) {
	 return OtherFunc.DeleteClientVariable(pageContext,name);
   }

   public final String GetClientVariablesList()
	 { return OtherFunc.GetClientVariablesList(pageContext);
	 }

   public final String PreserveSingleQuotes (String str)
	 { return _autoscalarize(pageContext.findAttribute(str)).toString();
	 }

   /**
    * strip carriage returns from a string. It should work even with null values for str.
    * @param str The string to be stripped
    * @return The string without carriage returns
    */
   public static String StripCr (String str) {
      if (str == null) {
         return str;
      }
      return str.replaceAll("[\\r]","");
   }
   
   public static String ParagraphFormat (String string) {
      return StringFormatter.paragraphFormat(string);
   }

   public final String URLEncodedFormat(String str)
      { String enc = pageContext.getResponse().getCharacterEncoding();
        if (enc==null)
           enc = RuntimeServiceImpl.getDefaultCharset();
        return URLEncodedFormat(str, enc);
      }

    public static String URLEncodedFormat (String str, String charset)
      { try
           { return URLEncoder.encode(str, charset);
           }
        catch (IOException ex)
           { throw new Encryptor.InvalidCharacterEncodingException(ex);
           }
      }



   public static String URLDecode (String str,String charset)
        {
          try {
                return URLDecoder.decode (str, charset);
                } catch (IOException ex) {
                  throw new Encryptor.InvalidCharacterEncodingException(ex);
                }
        }


    public String URLDecode (String urlEncodedString)
      { return URLDecode(urlEncodedString, getRequestCharset());
      }

  public final String ValueList(String colName,String delimiter){
    return OtherFunc.ValueList(pageContext,colName,delimiter,"");
  }

  public final String ValueList(String colName){
    return ValueList(colName,",");
  }

  public final String QuotedValueList(String colName,String delimiter){
    return OtherFunc.ValueList(pageContext,colName,delimiter,"'");
  }

  public final String QuotedValueList(String colName){
    return QuotedValueList(colName,",");
  }


  public boolean ParameterExists(String varName){
     return IsDefined(varName);
}

  /**
   * Determines if the variable is a structure
   *
   * @param variable variable value to check
   * @return true if the variable is a structure
   */
public static boolean IsStruct(Object variable) {
	return Struct.IsStruct(variable);
}
  /**
   * Appends n to m, rewriting any duplicates
   *
   * @param m structure being appended
   * @param n structure being used as source for append
   */


public static boolean StructAppend(Map m, Map n) {
return StructAppend(m,n,true);
}

public static boolean StructAppend(Map m, Map n,boolean overWriteFlag) {
	return Struct.StructAppend(m,n,overWriteFlag);
}

public final boolean StructClear(Map m) {
	return Struct.StructClear(m);
}

public final Map StructCopy(Map struct) throws Throwable
{
    if(struct instanceof XmlNodeMap)
    	throw new XmlUnsupportedFunctionException("StructCopy");
   return Struct.StructCopy(struct);
}


/**
 * Returns the number of elements in a structure
 *
 * @param m structure being counted
 */
public final int StructCount(Map m) {
	return Struct.StructCount(m);
}

/**
 * deletes key from structure
 *
 * @param s structure being mutated
 * @param key key value to delete
 */

public final boolean StructDelete(Map s, String key) {
    return StructDelete(s, key, false);
}

public final boolean StructDelete(Map s, String key, boolean indicateEx) {
    return Struct.StructDelete(s, key, indicateEx);
}

private boolean IsConvertableToMap(Object obj)
  { try
	{ Object temp = Cast._Map(obj);
	  if (temp==null) // possible for xmlNodeMap since it throws no exceptions
		 return false;
	  return true;
	} 
	catch (Exception e)
	{ return false;
	}
  }
// Token kinds of UndottedCFMLLexer: 0 end of input, 99 '.', 100 '[', 101 ']',
// 120 integer literal, 122 identifier
public final Object StructGet(String path)
  { if (path==null)
	   throw new InvalidPathException("StructGet", path);
	if (path.length()==0)
	   throw new InvalidPathException("StructGet", path);

    UndottedCFMLLexer lex = new UndottedCFMLLexer(path);
    Token currentToken = lex.getNextToken();
	Object currentContainer;

    if (currentToken.kind != 122) {
	  throw new ArgumentMismatchException("StructGet","variable name",currentToken.image + " " +
				 currentToken.kind);
	}

	String varName = currentToken.image;

	currentToken = lex.getNextToken();

	if (currentToken.kind == 99 ||
	    currentToken.kind == 0) {
	  if (!IsDefined(varName) ||
		  !IsConvertableToMap(this._get(varName))) 
		 { currentContainer = new Struct();
		   _set(varName, currentContainer);
		 }
	  else currentContainer = this._get(varName);
	} else if (currentToken.kind == 100) {
	  if (!IsDefined(varName) ||
		  !IsArray(this._get(varName))) 
		 { currentContainer = new Vector();
		   _set(varName, currentContainer);
		 }
	  else currentContainer = this._get(varName);
	} else currentContainer = this._get(varName);

	while (currentToken.kind != 0) {
	  if (currentToken.kind == 99) {
		 Map s = Cast._Map(currentContainer);
		 Token structKey = lex.getNextToken();

		 if (structKey.kind != 122) {
		   throw new ArgumentMismatchException("StructGet","structure key",structKey.image);
		 }

		 currentToken = lex.getNextToken();

		 if (currentToken.kind == 99 ||
			 currentToken.kind == 0) { // Create structure
		   if (!s.containsKey(structKey.image) ||
			   !IsConvertableToMap(s.get(structKey.image))) 
			  s.put(structKey.image,new Struct()); 
		 } else 
		 if (currentToken.kind == 100) {
		   if (!s.containsKey(structKey.image) ||
			   !IsArray(s.get(structKey.image))) 
			  s.put(structKey.image,new Array()); 
		 } else {
		   throw new ArgumentMismatchException("StructGet", "'.' or '['", currentToken.image);
		 }

		 currentContainer = s.get(structKey.image);
	  } else
	  if (currentToken.kind == 100) {
		 Array a = Cast._Array(currentContainer);
		 Token indexToken = lex.getNextToken();

		 currentToken = lex.getNextToken();

		 if (currentToken.kind != 101) {
			 throw new ArgumentMismatchException("StructGet", "']'", currentToken.image);
		 }

		 if (indexToken.kind != 120) {
		   throw new ArgumentMismatchException("StructGet", "integer", indexToken.image);
		 }

		 int index = Integer.parseInt(indexToken.image) - 1;
		 if (a.size()<index+1)
			a.setSize(index+1);

		 currentToken = lex.getNextToken();
		 if (currentToken.kind == 99 ||
			 currentToken.kind == 0) { // Create structure
		   if (a.elementAt(index) == null || 
			   !IsStruct(a.elementAt(index))) 
			  a.set(index, new Struct());
		 } else
		 if (currentToken.kind == 100) {
		   if (a.elementAt(index) == null || 
			   !IsArray(a.elementAt(index))) 
			  a.set(index,new Array());
		 } else throw new ArgumentMismatchException("StructGet", 
												"'.' or '['", 
												currentToken.image);

		 currentContainer = a.elementAt(index);
	  } else {
		 throw new ArgumentMismatchException("StructGet", 
										 "'.' or '['", 
										 currentToken.image);
	  }
	}
	return currentContainer;
  }

/**
 * Returns the value stored under a key within a structure
 *
 * @param s structure being scanned
 * @param key key being searched for
 */

public final Object StructFind(Map s, String key) {
	return Struct.StructFind(s,key);
}


/**
* Finds one or more keys in a structure by using a key name.
 * @param s structure being scanned
 * @param key given key name by which the matches will be searched
 */

public final Array StructFindKey(Map s, String key) {
	return StructFindKey(s, key, "ONE");
}

public final Array StructFindKey(Map s, String key, String scope) {
	if(s instanceof XmlNodeMap){
		throw new XmlUnsupportedFunctionException("StructFindKey");
	}
	return Struct.StructFindKey(s,key,scope);
}

/**
 * Finds one or more keys by value in a structure.
 * @param s structure being scanned
 * @param val given value by which the matches will be searched
 */
public final Array StructFindValue(Map s, String val) {
	return StructFindValue(s, val, "ONE");
}

public final Array StructFindValue(Map s, String val, String scope) {
   if(s instanceof XmlNodeMap){
	throw new XmlUnsupportedFunctionException("StructFindValue");
   }
   return Struct.StructFindValue(s,val,scope);

}

/**
 * Inserts a key value pair into a structure with error checking.
 * @param s structure being used
 * @param key key to insert
 * @param value value to insert
 */
public final boolean StructInsert (Map s, String key, Object value) {
    return StructInsert(s, key, value, false);
}

public final boolean StructInsert (Map s, String key, Object value, boolean allowOverWrite) {

	return Struct.StructInsert(s, key, value,allowOverWrite);
}

/**
 * Returns boolean depending on whether structure is empty or not
 * @param s the structure in question
 */
public final boolean StructIsEmpty(Map s){
	return Struct.StructIsEmpty(s);
}

/**
 * Returns an array of keys.
 * @param struct Structure the keys of which are being gotten.
 */
public final Array StructKeyArray(Map struct) {
	return Struct.StructKeyArray(struct);
}

public final boolean StructKeyExists(Map struct, String key) {
	return Struct.StructKeyExists(struct, key);
}

/**
 * Returns a delimited list of keys.
 * @param struct Structure the keylist of which is being gotten.
 */
public final String StructKeyList(Map struct) {
	return Struct.StructKeyList(struct);
}

public final String StructKeyList(Map struct, String delimiter) {
	return Struct.StructKeyList(struct, delimiter);
}

public static FastHashtable StructNew() {
	return Struct.StructNew();
}

/**
 * Returns an array of the keys sorted by their values.
 * @param struct Structure the keys of which are being sorted.
 */

public final Array StructSort(Map struct,String sortType,String sortOrder,String path) {
	if(struct instanceof XmlNodeMap){
		throw new XmlUnsupportedFunctionException("StructSort");
	}

	return Struct.StructSort(struct,sortType,sortOrder,path);
}


/**
 * Returns an array of the keys sorted by their values.
 * @param struct Structure the keys of which are being sorted.
 */
public final Array StructSort(Map struct, String sortType, String sortOrder) {
    return StructSort(struct, sortType, sortOrder, "");
}

/**
 * Returns an array of the keys sorted by their values, in ascending order.
 * @param struct Structure the keys of which are being sorted.
 */

public final Array StructSort(Map struct, String sortType) {
    return StructSort(struct, sortType, "asc");
}

/**
 * Returns an array of the keys sorted by their values as text, in ascending order.
 * @param struct Structure the keys of which are being sorted.
 */

public final Array StructSort(Map struct) {
    return StructSort(struct, "text");
}

/**
 * Updates the value of an existing key with error checking.
 * @param struct Structure the key being updated.
 * @param key The key being updated.
 * @param value The value in key being updated.
 */
public final boolean StructUpdate(Map struct,String key,Object value) {
	return Struct.StructUpdate(struct, key, value);
}

//----------------------------------------------------------------------------

public final String GetTickCount() {
    return String.valueOf(System.currentTimeMillis());
}


    private double roundoff(double num, String number) {
        if(number.indexOf(".")>0) {
            String preCnt = number.substring(number.indexOf("."), number.length());
            int nPrec = preCnt.length()-2;
            if(nPrec==2) {
                double dPow10 = Math.pow( (double) 10, (double) nPrec);
                return (num >= 0.0) ?    Math.floor ((dPow10 * num) + 0.5)/dPow10: -Math.ceil (
                        (dPow10 * num) - 0.5) / dPow10;
            }
            else return num;
        } else return num;
    }


    /**
     * Returns the number formatted as a dollar amount, with negative
     * values in parentheses.
     * This function always formats the value as it appears in the English locale.
     *
     * @param number Input value
     * @return The formatted String.
     */
    public final String DollarFormat(String number) {
        if (number == null || number.length()==0)
   	       return "$0.00";
        StringBuffer ret = new StringBuffer();
        try{
           double num = Double.parseDouble(number);
           boolean neg = false;
           if (num < 0) {
               neg = true;
               number = number.substring(1, number.length());
               num = -num;
           }
           if (neg) {
               ret.append('(');
           }
           ret.append('$');
           synchronized (decimalFormatter) {
               ret.append(decimalFormatter.format(roundoff(num, number)));
           }
           if (neg) {
               ret.append(')');
           }
           return ret.toString();
        }catch(NumberFormatException e){
           throw new InvalidFunctionArgException("DollarFormat", 1, number, RB.getString(CFPage.class, "CFPage.Number"));
        }

    }

    /**
     * Formats the number with two decimal places.
     *
     * @param value Input value
     * @return The formatted number.
     */

public final String DecimalFormat(Object value) {
    double number = formattableDouble(value);
    synchronized (decimalFormatter) {
	  return decimalFormatter.format(Math.round(number * 100.0) / 100.);
    }
}

// Conversion Functions

/**
 * Formats a base 10 (decimal) number as a string in a specified base from 2 to 36.
 *
 * @param number int value to be converted.
 * @param radix int value for base.
 * @return The number in the given base.
 */
public static String  FormatBaseN(int number, int radix) {
	if ( radix >= 2 && radix <= 36) {
		try {
			if(radix==2 || radix==16)
				return java.lang.Long.toString(unsignedInt(number),radix);
			else return java.lang.Long.toString(number,radix);
		} catch (NumberFormatException ex) {
			throw new IllegalFuncArgumentException("FormatBaseN", java.lang.Integer.toString(number), 1, int.class);
		}
	} else throw new InvalidRadixException("FormatBaseN", radix);
}

/**
 * Converts a string in a specified base from 2 to 36 to a base 10 number.
 *
 * @param string String to be used
 * @param radix int value specifying the base of the number.
 * @return The equivalent base 10 number.
 */

public static int InputBaseN( String string, int radix) 
  {
	try 
	{	if(string.startsWith("0x"))
			string=string.substring(2,string.length());

	  if(string.length()>32){
		throw new InvalidBaseNumberException(string, radix);
	  }
	        Long lng = new Long(java.lang.Long.parseLong(string,radix));
		return lng.intValue();
	}catch (NumberFormatException ne){
		throw new InvalidBaseNumberException(string, radix);
	}
  }

// the int's bit pattern read as an unsigned value
protected static long unsignedInt( int arg ) { return (arg & 0xFFFFFFFFL); }

/**
 * Converts a value to a string; binary values are decoded with the response encoding.
 *
 * @param any_value Input value
 * @return The string.
 */
public final String ToString(Object any_value) {
	if(any_value instanceof byte[]) {
            String responseEncoding = pageContext.getResponse().getCharacterEncoding();
            try 
			{ return new String((byte[]) any_value, responseEncoding);
			} 
	        catch(UnsupportedEncodingException ex) 
			{ throw new EncodingException(responseEncoding);
		    }
        }
        return Cast._String(any_value);
}

/**
 * Converts a binary value to a string with the given encoding.
 *
 * @param any_value Object that needs to be printed.
 * @param encoding Specifies encoding of the binary value.
 * @return String equivalent of object.
 */
public final String ToString(Object any_value, String encoding) {
    if(any_value instanceof byte[]){
		 
            try {
                return new String((byte[]) any_value, encoding);
             } catch(UnsupportedEncodingException ex) {
                throw new EncodingException(encoding);
             }
        }else{
            throw new InvalidEncodingUsageException("toString");
        }
}

/**
 * Always throws; toString requires an argument.
 */
public final String toString() {
	throw new InvalidFunctionNoArgException("toString");
}

 public final String CreateUUID() {
    return UUIDUtils.createUUID(true);
 }

/**
 * Formats the html for display as code.
 *
 * @param html in html format.
 * @return decorated string.
 */
public static String HTMLCodeFormat(String html, double version) 
  { return StringFormatter.htmlCodeFormat(html, version);
  }

public static String HTMLCodeFormat(String html) {
	   return HTMLCodeFormat(html, 2.0);
}

/**
 * Escapes the html for display.
 *
 * @param html in html format.
 * @return decorated string.
 */
public static String HTMLEditFormat(String html, double version) 
  { return StringFormatter.htmlEditFormat(html, version);
  }

public static String HTMLEditFormat(String html) {
	   return HTMLEditFormat(html, 2.0);
}

public final Map GetFunctionList() {
	if (functionList == null) {
	    Map list = StructNew();
	    Method[] methods = getClass().getMethods();
	    for (int i=0; i < methods.length; i++) {
		String name = methods[i].getName();
		char c = name.charAt(0);
		if (c != '_' && c == Character.toUpperCase(c)) {
		    list.put(name, "");
		}
	    }
	    functionList = list;
	}
        return functionList;
    }

public final boolean WriteOutput(String string) throws java.io.IOException {
	JspWriter outWriter = pageContext.getOut();
    if (outWriter instanceof CFOutput)
       ((CFOutput)outWriter).cfoutput(true);
	outWriter.print(string);
    if (outWriter instanceof CFOutput)
       ((CFOutput)outWriter).cfoutput(false);
	
	return true;
}

public static String XMLFormat(String string) {
    return StringFormatter.xmlFormat(string);
}

public static String JSStringFormat(String string) {
    return StringFormatter.jsStringFormat(string);
}

public final String GetHttpTimeString(Object date) {
    String retString = "";

    if(date instanceof Date) {
       synchronized(httpDateFormatter){
          retString = httpDateFormatter.format(date);
       }

    } else if (date instanceof String) {
       synchronized(httpDateFormatter){
          retString = httpDateFormatter.format(ParseDateTime((String)date));
       }
    } else {
    Date d = Cast._Date(date);
     synchronized(httpDateFormatter){
               retString = httpDateFormatter.format(d);
         }
    }
    return retString;
}

public final String GetHttpTimeString() {
    return GetHttpTimeString(new OleDateTime(new java.util.Date()));
}

/**
 * Hash functions

 * @param string string to encode
 * @param algorithm algorithm to use
 * @return string of hashed string.
 */
public static String Hash(String string,String algorithm,String encoding) throws java.io.IOException{
   if (algorithm.equalsIgnoreCase("CFMX_COMPAT"))
   {
    MD5 md5=new MD5(string);
    md5.getDigest();
    return md5.getStringDigest();
   }
   byte[] buf = string.getBytes(encoding);
   MessageDigest md;
   try { md = MessageDigest.getInstance(algorithm); }
   catch (NoSuchAlgorithmException e) { throw new Encryptor.InvalidAlgorithmException(algorithm); }
   md.reset();
   md.update(buf);
   return MD5.stringify(md.digest());
}

public static String Hash(String string, String algorithm) throws java.io.IOException {
   return Hash(string, algorithm, RuntimeServiceImpl.getDefaultCharset());
}

public static String Hash(String string) throws java.io.IOException{
    return Hash(string,"CFMX_COMPAT");
}


public final Object SetVariable(String name,Object value) {
   value = CfJspPage._arrayAssign(value);
   try {
      ExprClassLoader.set(name,value,this);
   } catch (ParseException ex) {
      throw new InvalidVariableNameException(name,"SetVariable");
   }
   return value;
}

/**
 * Returns a string value representing the currently set locale settings
 *
 */
 public final String GetLocale()
  {
     Locale locale = GetLocaleObj();
     CFLocale cflocale = null;
	 try{
	      cflocale = cfLocaleMgr.getCFLocale(locale);
	 }catch(CFLocaleMgrException cf){
           // Handled below
    }
    if (cflocale == null) cflocale = cfLocaleMgr.getDefaultCFLocale();
    return cflocale.GetCFLocaleString();
  }

/**
 * Returns the display name of the current locale on the page
 *
 */
 public final String GetLocaleDisplayName()
  {
    Locale current = GetLocaleObj();
    return current.getDisplayName(current);

   }

public final String GetLocaleDisplayName(String locale)
  {
	CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
	return cflocale.GetJavaLocaleObj().getDisplayName(GetLocaleObj());
  }


public final String GetLocaleDisplayName(String locale,String inLocale)
  {
	CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
	CFLocale display  = cfLocaleMgr.getCFLocale(inLocale);
	return cflocale.GetJavaLocaleObj().getDisplayName(display.GetJavaLocaleObj());
  }

/**
 * Gets the current locale of the page from Locale Manager
 *
 */
private Locale GetLocaleObj()
  { return cfLocaleMgr.getLocaleObj(pageContext);
  }

 /**
  * sets the locale of the response
  *
  * @param new_locale new locale to be set in content language header.
  * @return The old locale string.
  */

public final String SetLocale(String new_locale)
  { HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
    String oldLocale = GetLocale();
    Locale newLocale;
    try{
	  CFLocale cflocale = cfLocaleMgr.getCFLocale(new_locale);
	  newLocale = cflocale.GetJavaLocaleObj();
	}
	catch(CFLocaleMgrException e){
		throw new RuntimeWrapper(e);
	}
    String orig_encoding = response.getCharacterEncoding();
    response.setLocale(newLocale);
    response.setHeader("Content-Language", newLocale.getLanguage() + "-"
      + newLocale.getCountry());
    if (orig_encoding.equalsIgnoreCase(RuntimeServiceImpl.getDefaultCharset()))
      response.setContentType("text/html; charset=" +
          RuntimeServiceImpl.getDefaultCharset());
    else // setLocale resets the 'content-type' & charset, so lets reset it back...
     { String localeEncoding = response.getCharacterEncoding();
       if (!orig_encoding.equalsIgnoreCase(localeEncoding))
         response.setContentType("text/html; charset=" + orig_encoding);
     }
    return oldLocale;
  }


/*
 * Function to import key based on string data
 */
public static String generate3DesKey(String string)  {

		return Encryptor.generate3DesKey(string);
}

/*
 *function to generate a secret key of an algorithm system generated
 */
public final String GenerateSecretKey(String algorithm)  {

	return Encryptor.generateSecretKey(algorithm, -1);
}

public final String GenerateSecretKey(String algorithm, int keysize)  {

	return Encryptor.generateSecretKey(algorithm, keysize);
}

public static String Encrypt( String string, String key,String algorithm,String encoding) {
	        return Encrypt(string, key, algorithm, encoding, null, 0);
}

public static String Encrypt( String string, String key,String algorithm,String encoding, byte[] iv) {
	        return Encrypt(string, key, algorithm, encoding, iv, 0);
}

public static String Encrypt( String string, String key,String algorithm,String encoding, byte[] iv, int iterationCount) {
 		return Encryptor.encrypt(string, key, algorithm, encoding, iv, iterationCount);
}

public static byte[] EncryptBinary( byte[] bytes, String key) {
	        return EncryptBinary(bytes, key, "CFMX_COMPAT");
}

public static byte[] EncryptBinary( byte[] bytes, String key,String algorithm) {
	        return EncryptBinary(bytes, key, algorithm, null, 0);
}

public static byte[] EncryptBinary( byte[] bytes, String key,String algorithm, byte[] iv) {
				return Encryptor.encrypt(bytes, key, algorithm, iv, 0);
}

public static byte[] EncryptBinary( byte[] bytes, String key,String algorithm, byte[] iv, int iterationCount) {
	        return Encryptor.encrypt(bytes, key, algorithm, iv, iterationCount);
}

public static String Encrypt( String string, String key,String algorithm) {
	        return Encrypt(string, key, algorithm, "UU");
}

public static String Encrypt( String string, String key) {
	        return Encrypt(string, key, "CFMX_COMPAT");
}

public static String Decrypt( String string, String key,String algorithm,String encoding) {
			return Decrypt(string, key, algorithm, encoding, null, 0);
}

public static String Decrypt( String string, String key,String algorithm,String encoding, byte[] iv) {
			return Decrypt(string, key, algorithm, encoding, iv, 0);
}

public static String Decrypt( String string, String key,String algorithm,String encoding, byte[] iv, int iterationCount) {
			return Encryptor.decrypt(string, key, algorithm, encoding, iv, iterationCount);
}

public static byte[] DecryptBinary( byte[] bytes, String key) {
			return DecryptBinary(bytes, key, "CFMX_COMPAT");
}

public static byte[] DecryptBinary( byte[] bytes, String key,String algo) {
			return DecryptBinary(bytes, key, algo, null, 0);
}
	
public static byte[] DecryptBinary( byte[] bytes, String key,String algorithm, byte[] iv) {
			return Encryptor.decrypt(bytes, key, algorithm, iv, 0);
}

public static byte[] DecryptBinary( byte[] bytes, String key,String algorithm, byte[] iv, int iterationCount) {
			return Encryptor.decrypt(bytes, key, algorithm, iv, iterationCount);
}

public static String Decrypt( String string, String key,String algorithm) {
			return Decrypt(string, key, algorithm, "UU");
}

public static String Decrypt( String string, String key) {
			return Decrypt(string, key, "CFMX_COMPAT", "UU");
}

public static String BinaryEncode( Object inputbinary, String encoding) {
	return Encryptor.binaryEncode(inputbinary, encoding);
}


public final byte[] CharsetDecode(String string, String charencoding)
  { return _Binary(string,charencoding);
  }

public final String CharsetEncode(Object inputbytes, String charencoding) {
	if(inputbytes instanceof byte[])
	{
	   byte[] inputbinary = Cast._Binary(inputbytes);
	   try
	     { return new String(inputbinary, charencoding);
	     }
	   catch (UnsupportedEncodingException uee)
	     { throw new EncodingException(charencoding);
	     }
	}
	throw new Encryptor.InvalidInputBinaryException(inputbytes.toString(),"CharsetEncode");
}


public static byte[] BinaryDecode( String string, String encoding) {
        return Encryptor.binaryDecode(string, encoding);
	}

public static String cfusion_encrypt (String sMsg, String sKey) {
    return (new CFusionCryptor (sKey)).encryptString (sMsg);
}
public static String cfusion_decrypt (String sEnc, String sKey) {
    return (new CFusionCryptor (sKey)).decryptString (sEnc);
}

public final Object CreateObject(String componentType, String className) throws ClassNotFoundException, Throwable {
	if(componentType.equalsIgnoreCase("COMPONENT"))
		return createObjectProxy(componentType, className, new HashMap(4));
	return CreateObject(componentType, className, null, null);
}

public final Object CreateObject(String componentType, String className, Object thirdarg)
throws ClassNotFoundException, Throwable{
	if(componentType.equalsIgnoreCase("webservice") && thirdarg instanceof Struct)
			return createObjectProxy(componentType, className, (Struct)thirdarg);
	else if(componentType.equalsIgnoreCase("DOTNET") || componentType.equalsIgnoreCase(".NET") ||
	componentType.equalsIgnoreCase("webservice") || componentType.equalsIgnoreCase("CORBA") || componentType.equalsIgnoreCase("COM")){
			return CreateObject(componentType, className, Cast._String(thirdarg), null);
	}else{
		throw new UnknownObjectTypeException(componentType);
	}
}

public final Object CreateObject(String componentType, String className, String contextOrWSPortName,
                                 String serverOrLocale) throws ClassNotFoundException, Throwable {
	if(componentType.equalsIgnoreCase("DOTNET") || componentType.equalsIgnoreCase(".NET"))
		return CreateObject(componentType, className, contextOrWSPortName, serverOrLocale, null);
	return CreateObject(componentType, className, contextOrWSPortName, serverOrLocale, "CREATE");
}

public final Object CreateObject(String componentType, String className, String contextOrWSPortNameOrAssembly,
                                 String serverOrLocale, String actionOrDotnetPort) throws ClassNotFoundException, Throwable {
   return CreateObject(componentType, className, contextOrWSPortNameOrAssembly, serverOrLocale, actionOrDotnetPort, "tcp", false);
}

public final Object CreateObject(String componentType, String className, String contextOrWSPortNameOrAssembly,
                                 String serverOrLocale, String actionOrDotnetPort, String protocol, boolean secure) throws ClassNotFoundException, Throwable {
    java.util.Map props = new java.util.HashMap();

	if(componentType.equalsIgnoreCase("COMPONENT")){
		// do nothing actually
	}
	else if(componentType.equalsIgnoreCase("webservice")){
		props.put("port",contextOrWSPortNameOrAssembly);
		props.put("wsdl2javaargs",serverOrLocale);
	}else if(componentType.equalsIgnoreCase("DOTNET") || componentType.equalsIgnoreCase(".NET")){
		props.put("ASSEMBLY",contextOrWSPortNameOrAssembly);
		props.put("server",serverOrLocale);

		int port = ServiceFactory.getDotNetService().getLocalDotnetPort();
		try {
			if(actionOrDotnetPort != null)
				port = Integer.parseInt(actionOrDotnetPort);
		} catch(NumberFormatException nfe) {
	        	throw new InvalidPortException(actionOrDotnetPort);
		}

		props.put("port", String.valueOf(port));
		props.put("protocol", protocol);
		props.put("secure",secure);

	} else if(componentType.equalsIgnoreCase("CORBA")){
        	props.put("context",contextOrWSPortNameOrAssembly);
		props.put("protocol",serverOrLocale);
	} else if(componentType.equalsIgnoreCase("COM")){
        	props.put("context",contextOrWSPortNameOrAssembly);
		props.put("server",serverOrLocale);
		props.put("action",actionOrDotnetPort);
	}
	return createObjectProxy(componentType, className, props);
}

public final Object createObjectProxy(String componentType, String className, Map properties) throws Throwable{
   if(0 == className.trim().length())
	  throw new ObjectTag.InvalidClassException();

   getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_OBJECT);
   properties.put("pageContext", pageContext);

	if(componentType.equalsIgnoreCase("DOTNET") || componentType.equalsIgnoreCase(".NET")){
		DotNetService dotNetService = ServiceFactory.getDotNetService();
		String outputDir = dotNetService.getOutputDir();
		if (outputDir == null) {
		    outputDir = (String)pageContext.getServletContext().getAttribute("coldfusion.compiler.outputDir");
		    File outputDirFile = new File(outputDir, "dotNetProxy");
		    if (!outputDirFile.exists())
			outputDirFile.mkdir();
		    dotNetService.setOutputDir(outputDirFile.getAbsolutePath());
		}
	}

    return ProxyFactory.getProxy(componentType, className, properties);
}

public static boolean IsObject(Object object) {

    if ((object instanceof Invokable)||(object instanceof NamedInvokable))
	return true;
    else if (!IsSimpleValue(object) && !IsStruct(object)
	&& !IsArray(object) && !IsCustomFunction(object)
	&& !QueryFunction.IsQuery(object) && !IsXml(object)) {
	return true;
    } else
	return false;
}


public final void ReleaseComObject(Object obj) throws Throwable  {
    if (obj instanceof ComProxy) {
        ComProxy z = (ComProxy)obj;
        z.release();
    }
}



public static String DE (String input)
  { StringBuffer result=new StringBuffer();
    result.append('"');
    for (int i=0; i<input.length(); i++)
	{ char c=input.charAt(i);
	  if (c=='"') result.append('"');
	  result.append(c);
	}
    result.append('"');
    return result.toString();
  }


public static Object Duplicate (Object obj)
throws IllegalAccessException {
    return ObjectDuplicator.duplicate(obj, null);
}


public final String GetBaseTagList()
  { return GetBaseTagList(parent);
  }
public final String GetBaseTagList(Tag caller)
  { StringBuffer list=new StringBuffer();
    while (caller!=null)
      { String nextTagName;
	    if (caller instanceof GenericTag)
	       { nextTagName=((GenericTag)caller).getTagPublicName();
	  	     if (nextTagName!=null)
			    nextTagName=nextTagName.toUpperCase();
	       }
	    else nextTagName=caller.toString();
        if (nextTagName!=null)
		   { if (list.length()>0)
		        list.append(',');
		     list.append(nextTagName);
		   }
	    caller=caller.getParent();
      }
    return list.toString();
  }


public final boolean IsValid(String type, Object val)
{
     String upperType = type.toUpperCase();

     if(upperType.equals("REGEX") || upperType.equals("REGULAR_EXPRESSION"))
         throw new InvalidRegexValidationTypeException();

     if(upperType.equals("RANGE"))
         throw new InvalidRangeValidationTypeException();
	if(upperType.equals("COMPONENT")){
		return IsInstanceOf(val, "component");
	}
	else{
		 try
		  {  CFTypeValidator validator = CFTypeValidatorFactory.getExtendedValidator(type.trim());

  		 if(validator == null)
		     throw new IllegalParamTypeException();

  		 validator.validate(val);
			return true;
		 } 
		 catch (CFTypeValidationException ex)
		  { return false;
		  }
	}
}


/**
 * This method uses the new extended validators to validate the data type.
 * This method calls IsValid().
 * @param type rhe type to be checked
 * @param val the object that is to be checked upon
 */
public final boolean isValid(String type, Object val)
  { return IsValid(type, val);
  }

public final boolean IsValid(String type, String val, double min, double max)
{
    if(!type.toUpperCase().equals("RANGE"))
        throw new InvalidValidationTypeException("RANGE");

     try
     {
        CFNumberValidator validator = new CFNumberValidator();

        validator.setLowerBound(false, min);
        validator.setUpperBound(false, max);

        validator.validate(val);
        return true;
     }
     catch (CFTypeValidationException ex)
     {
        return false;
     }
}

public final boolean isValid(String type, String val, double min, double max)
  { return IsValid(type, val, min, max);
  }

public final boolean IsValid(String type, String val, String pattern)
{
    if(!type.toUpperCase().equals("REGEX") && !type.toUpperCase().equals("REGULAR_EXPRESSION"))
        throw new InvalidValidationTypeException("REGEX");

    try {
        CFTypeValidator validator = CFTypeValidatorFactory.getRegExValidator(pattern);

        validator.validate(val);

		if(validator == null)
             throw new IllegalParamTypeException();

        validator.validate(val);
	return true;
    } catch (CFTypeValidationException ex) {
        return false;
    }

}


	public final boolean IsBinary(Object o)
	  { return o instanceof byte[];
	  }

	public static boolean IsBoolean ( Object runtimeValue ) {
		return internalIsBoolean (runtimeValue);
	}

	public static boolean IsCustomFunction(Object cfValue)
	  { return cfValue instanceof UDFMethod;
	  }

	public final Object JavaCast(String type, Object o) {
		if (type.equalsIgnoreCase("byte"))
			return new Byte(Cast._byte(o));
		else if (type.equalsIgnoreCase("char"))
			return new Character(Cast._char(o));
		else if (type.equalsIgnoreCase("short"))
		   return new Short(Cast._short(o));
		else if (type.equalsIgnoreCase("int"))
			return new Integer(Cast._int(o));
		else if (type.equalsIgnoreCase("long"))
		   return new Long(Cast._long(o));
		else if (type.equalsIgnoreCase("float"))
		   return new Float(Cast._double(o));
		else if (type.equalsIgnoreCase("double"))
		   return new Double(Cast._double(o));
		else if (type.equalsIgnoreCase("boolean"))
			return (Cast._boolean(o))? Boolean.TRUE : Boolean.FALSE;
		else if (type.equalsIgnoreCase("string"))
			return Cast._String(o);
		else if (type.equalsIgnoreCase("bigdecimal"))
	   	return Cast._BigDecimal(o);
		else if (type.equalsIgnoreCase("null"))
		   return null;
		else if (type.endsWith("[]") && o instanceof List)
		{   type = type.substring(0, type.length() - 2);
			return Cast.toJavaArray(type, (List)o);
		}
		else
		{   throw new JavaCastException(type);
		}
	}

	  public static boolean IsWddx(Object o)
		{ String wddx;
		   try
		  	{ wddx = Cast._String(o);
		  	}
		  catch (Exception ex)
		  	{ return false;
		  	}
		  WddxValidator validator=wddxValidator;
		  if (wddxValidator==null)
		     { validator = wddxValidator = new WddxValidator();
		     }
		  synchronized (wddxValidator)
		  { try
			  	{ validator.validate(wddx);
			  	  return true;
			  	}
			  catch (Exception ex)
			  	{
			  	}
		  	return false;
		  }
		}

	  private static WddxValidator wddxValidator;


	  public final String ToBase64(Object o) {
		   if(o instanceof String){
    		String responseEncoding = pageContext.getResponse().getCharacterEncoding();
    		return Base64Encoder.encode(_Binary((String)o, responseEncoding));
		  }else
    		return Base64Encoder.encode(Cast._Binary(o));
	  }

	  public final String ToBase64(Object o, String encoding) {
           if(o instanceof String){
            	return Base64Encoder.encode(_Binary((String)o, encoding));
		  } else return Base64Encoder.encode(Cast._Binary(o));
	  }

  	 public final byte[] ToBinary(Object o) throws IOException,PDFException
	  {
	   String val = "";
		if(o instanceof byte[]) {
			 return (byte[])o;
		}
		if(o instanceof PDFDocWrapper)
		{

			PDFDocWrapper newDoc=PDFDocWrapper.deepCopy((PDFDocWrapper) o, null);
			return (byte[])(new PDFDocOperation()).getSourceAsByte(newDoc, newDoc.getPassword());
		}
		else{
			try
				{ val = Cast._String(o);
				  return Base64Encoder.decode(val);
				}
			catch (Exception iaex)
				{ throw new InvalidBinaryValueException(o.toString());
				}
		}
	  }

  public Map GetBaseTagData(String baseTagName,int instancenumber)
    { Tag tag=parent;
	  while (tag!=null)
	    {
		   String tagName=_templateName(tag);
            if (baseTagName.equalsIgnoreCase(tagName))
                {
                    if (--instancenumber==0)
                        { CfJspPage template = ((IncludeTag) tag).getTemplate();
                          return new PageScope(template.pageContext);
                        }
                }
              tag=tag.getParent();
		}
      throw new BaseTagNotFoundException(baseTagName,"GetBaseTagData");
    }

    public Map GetBaseTagData(String baseTagName)
    { return GetBaseTagData(baseTagName,1);
    }

	public final String GetProfileString(String iniPath, String section, String entry) {
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);
    	try {
    		IniUtils ini = new IniUtils(iniPath);
    		return ini.getProfileString(section, entry);
    	} catch (Exception e) {
    		CFLogs.APPLICATION_LOG.warn("GetProfileString: " + e);
    		return "";
    	}
    }

   public final FastHashtable GetProfileSections(String iniPath) {
       getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);
       IniUtils ini = new IniUtils(iniPath);
	   return ini.getProfileSections();
   }

   public final String SetProfileString(String iniPath, String section, String entry, String value) {
       getSecurityService()
       .checkPermission(
               coldfusion.security.SecurityManager.SET_PROFILE_STRING);

       try{
           IniUtils ini = new IniUtils(iniPath);
           ini.setProfileString(section, entry, value);
           return "";
       }catch(Exception e){
           return e.getMessage();
       }

   }

   private String removeQuotes(String s) {
	   if ((s != null) && (s.startsWith("\"")) && (s.endsWith("\"")))
		  return s.substring(1, s.length()-1);
	   else
		  return s;
	}

	public final FastHashtable GetHTTPRequestData() {
		FastHashtable httpData = new Struct();
	    FastHashtable headers = new Struct();
	    boolean bBinary = true;
	    HttpServletRequest httpRequest =
	        (HttpServletRequest)pageContext.getRequest();
	    httpData.put("protocol", httpRequest.getProtocol());

	    String key, contentType, char_encoding;

	    Enumeration e = httpRequest.getHeaderNames();
	    while (e.hasMoreElements()) {
	    	key = (String)e.nextElement();
	    	headers.put(key, httpRequest.getHeader(key));
	    }
	    contentType = removeQuotes(httpRequest.getContentType());
	    char_encoding = removeQuotes(httpRequest.getCharacterEncoding());
	    if ((contentType == null) || (contentType.toLowerCase().startsWith("text/")) || (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))) bBinary = false;

	    httpData.put("headers",headers);
	    httpData.put("method", httpRequest.getMethod());
	    Object sData;
	    if (httpRequest.getContentLength() > -1) {
	    	try {
	    		byte [] cData =	FusionContext.getCurrent().getRequestContent();
	    		if (bBinary)
	    			sData = cData;
	    		else {
	    			if ((char_encoding != null) && (char_encoding.length()>0))
	    				sData = new String(cData, char_encoding);
	    			else
	    				sData = new String(cData);
	    		}

			    httpData.put("content", sData);
			} catch(Exception e1) {
		        httpData.put("content", "");
		    }
		} else {
	    	httpData.put("content", "");
	    }

	    return httpData;
   }

  public Object GetMetricData (String metric) {
    MetricsService ms = ServiceFactory.getMetricsService();
    if(metric.toUpperCase().equals("PERF_MONITOR")) {
    	return ms.getPerfmonMetrics();
    } else {
        int value = ms.getMetric(metric.toUpperCase());
        if(value == -1) {
        	throw new InvalidMetricException(metric);
        } else {
        	return Integer.toString(value);
        }
    }
  }

  public static String ToScript (Object obj, String varName) {
      return ToScript(obj, varName, true, false);
   }

  public static String ToScript (Object obj, String varName, boolean wddxFormat) {
        return ToScript(obj, varName, wddxFormat, false);
   }

  public static String ToScript(Object obj, String varName, boolean wddxFormat, boolean ASFormat) {
	return StringFormatter.scriptFormat(obj, varName, wddxFormat, ASFormat);
  }

  public final boolean IsSOAPRequest()
    {  return SOAPFunc.isSOAPRequest();
	 }

  public final XmlNodeList GetSOAPRequest()
    { return SOAPFunc.getSOAPRequest(null);
    }

  public final XmlNodeList GetSOAPRequest(ServiceProxy webservice)
    { return SOAPFunc.getSOAPRequest(webservice);
    }

  public final XmlNodeList GetSOAPResponse(ServiceProxy webservice)
    { return SOAPFunc.getSOAPResponse(webservice);
    }

  public final Object GetSOAPResponseHeader(ServiceProxy wsproxy, String headerNamespace, String headerName)
    { return SOAPFunc.getSOAPResponseHeader(wsproxy,headerNamespace,headerName,false);
    }

  public final Object GetSOAPResponseHeader(ServiceProxy wsproxy, String headerNamespace, String headerName,boolean asXML)
    { return SOAPFunc.getSOAPResponseHeader(wsproxy,headerNamespace,headerName,asXML);
    }

  public final Object GetSOAPRequestHeader(String headerNamespace, String headerName)
    { return SOAPFunc.getSOAPRequestHeader(headerNamespace,headerName,false);
    }

  public final Object GetSOAPRequestHeader(String headerNamespace, String headerName,boolean asXML)
    { return  SOAPFunc.getSOAPRequestHeader(headerNamespace,headerName,asXML);
    }

  public final boolean AddSOAPResponseHeader(String headerNamespace, String headerName, Object headerValue)
    { return SOAPFunc.addSOAPResponseHeader(headerNamespace,headerName,headerValue,false);
    }

  public final boolean AddSOAPResponseHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand)
    { return  SOAPFunc.addSOAPResponseHeader(headerNamespace,headerName,headerValue,mustUnderstand);
    }

  public final boolean AddSOAPRequestHeader(ServiceProxy wsproxy, String headerNamespace, String headerName, Object headerValue)
    { return SOAPFunc.addSOAPRequestHeader(wsproxy,headerNamespace,headerName,headerValue,false);
    }

  public final boolean AddSOAPRequestHeader(ServiceProxy wsproxy, String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand)
    { return  SOAPFunc.addSOAPRequestHeader(wsproxy,headerNamespace,headerName,headerValue,mustUnderstand);
    }

  public final boolean IsLocalHost (String ip)
	{ return IPAddressUtils.isLocalHost(ip);
	}

  public static String GetLocalHostIP()
    { return IPAddressUtils.getLocalHostIP();
    }

    /** GetMetaData(obj): a component's or function's metadata, else the Java class. */
    public static Object GetMetaData(Object obj)
        {   return obj instanceof Metadata ? ((Metadata)obj).getMetadata() : obj.getClass();
        }

    public static boolean IsInstanceOf (Object obj,String typeName)
        {   if (obj instanceof TemplateProxy)
                return ((TemplateProxy)obj).isInstanceOf(typeName);
            if (obj instanceof JavaProxy)
            {   Class typeNameClass;
				try {
					typeNameClass= Class.forName(typeName,false, CFPage.class.getClassLoader());
                    }
                catch (Throwable e)
                    { return false;
                    }
                JavaProxy proxy=(JavaProxy)obj;
                if (proxy.getObject()==null)
                   { if (typeNameClass.isAssignableFrom(proxy.getClazz()))
                        return true;
                   }
                 else if (typeNameClass.isInstance(((JavaProxy)obj).getObject()))
                      return true;
                 return false;
			}
            Class typeNameClass;
            try {
				typeNameClass= Class.forName(typeName,false, CFPage.class.getClassLoader());
	    	}
            catch (Throwable e)
				{ return false;
				}
            return typeNameClass.isAssignableFrom(obj.getClass());
        }


    public final String GetReadableImageFormats() {
        RequestMonitorEventProcessor.onFunctionStart("GetReadableImageFormats");
        String formats="";
        if(System.getProperty("os.name").startsWith("Mac OS"))
            formats = ImageReader.getReadableFormatsForOSX();
        else
            formats = ImageReader.getReadableFormats();
        RequestMonitorEventProcessor.onFunctionEnd("GetReadableImageFormats");
        return formats;
    }

    public final String GetWriteableImageFormats() {
        RequestMonitorEventProcessor.onFunctionStart("GetWriteableImageFormats");
        String formats="";
        if(System.getProperty("os.name").startsWith("Mac OS"))
            formats = ImageWriter.getWritableFormatsForOSX();
        else
            formats = ImageWriter.getWritableFormats();
        RequestMonitorEventProcessor.onFunctionEnd("GetWriteableImageFormats");
        return formats;
    }

    public final boolean IsImage(Object obj) {
        return (obj instanceof Image);
    }

    public final boolean IsImageFile(String path) {
        RequestMonitorEventProcessor.onFunctionStart("isImageFile");
        boolean isImage = false;
        try {
            new Image(path,pageContext);
            isImage = true;
        } catch(Exception e) {
            isImage = false;
        }
        RequestMonitorEventProcessor.onFunctionEnd("isImageFile");
        return isImage;
    }

    public final Struct ImageInfo (Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageInfo");
        Struct info = img.info();
        RequestMonitorEventProcessor.onFunctionEnd("ImageInfo");
        return info;
    }

     public final BufferedImage ImageGetBufferedImage (Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetBufferedImage");
        BufferedImage bufferedImage = img.getCurrentImage();
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetBufferedImage");
        return bufferedImage;
    }

    public final byte[] ImageGetBLOB (Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetBLOB");
        byte[] bytes = img.getImageBytes(null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetBLOB");
        return bytes;
    }

    public final Image ImageNew() {
        RequestMonitorEventProcessor.onFunctionStart("ImageNew");
        Image newImage = new Image();
        RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
        return newImage;
    }

    public final Image ImageNew(Object source) {
        RequestMonitorEventProcessor.onFunctionStart("ImageNew");
        Image newImage = null;
        if (source == null)
            throw new InvalidInputTypeException();
        else if (source instanceof Image)
            newImage = new Image((Image)source);
        else if (source instanceof byte[])
            newImage = new Image((byte[])source);
        else if (source instanceof String)
            newImage = new Image((String)source,pageContext);
		else if (source instanceof BufferedImage)
			newImage = new Image((BufferedImage)source);
        else if (source instanceof JavaProxy) {
            Object bImg = ((JavaProxy)source).getObject();
            if (bImg instanceof BufferedImage)
                newImage = new Image((BufferedImage)bImg);
            else
                throw new InvalidInputTypeException();
        }
        else
            throw new InvalidInputTypeException();
        RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
        return newImage;
    }

    public final void ImageWrite(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageWrite");
        img.write(null, 0.75f, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageWrite");
    }

    public final void ImageWrite(Image img, String destination) {
        RequestMonitorEventProcessor.onFunctionStart("ImageWrite");
        img.write(Utils.getFileFullPath(destination, pageContext, true), 0.75f, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageWrite");
    }

    public final void ImageWrite(Image img, String destination, double quality) {
        RequestMonitorEventProcessor.onFunctionStart("ImageWrite");
        img.write(Utils.getFileFullPath(destination, pageContext, true), (float)quality, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageWrite");
    }

    public final Image ImageReadBase64 (String data) {
        RequestMonitorEventProcessor.onFunctionStart("ImageReadBase64");
        Image img = new Image();
        img.readBase64(data);
        RequestMonitorEventProcessor.onFunctionEnd("ImageReadBase64");
        return img;
    }

    public final void ImageWriteBase64 (Image img, String destination, String format) {
        RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64");
        img.writeBase64(Utils.getFileFullPath(destination, pageContext, true),format,false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageWriteBase64");
    }

    public final void ImageWriteBase64 (Image img, String destination, String format, boolean inHTMLFormat) {
        RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64");
        img.writeBase64(Utils.getFileFullPath(destination, pageContext, true),format,inHTMLFormat);
        RequestMonitorEventProcessor.onFunctionEnd("ImageWriteBase64");
    }

    public final Image ImageNew(String source, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageNew");
  		Image newImage = ImageNew(source, width, height, "rgb");
  		RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
  		return newImage;
    }

    public final Image ImageNew(String source, int width, int height, String type) {
        RequestMonitorEventProcessor.onFunctionStart("ImageNew");
        Image newImage = new Image(source, width, height, type);
        RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
        return newImage;
    }

    public final Image ImageNew(String source, int width, int height, String type, String canvasColor) {
        RequestMonitorEventProcessor.onFunctionStart("ImageNew");
		if(type.trim().length()==0)
			type = "rgb";
		Image newImage = new Image(source, width, height, type, canvasColor);
		RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
		return newImage;
    }

    //Image Attibute Functions
    public final void ImageClearRect(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageClearRect");
        img.clearRect(x, y, width, height);
        RequestMonitorEventProcessor.onFunctionEnd("ImageClearRect");
    }

    public final void ImageSetDrawingTransparency(Image img, double percentage) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingTransparency");
        img.setTranparency(percentage);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingTransparency");
    }

    public final void ImageSetDrawingColor(Image img, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingColor");
        img.setColor(color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingColor");
    }

    public final int ImageGetWidth(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetWidth");
        int width = img.getWidth();
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetWidth");
        return width;
    }

    public final int ImageGetHeight(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetHeight");
        int height = img.getHeight();
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetHeight");
        return height;
    }

    public final void ImageXORDrawingMode(Image img, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageXORDrawingMode");
        img.setXorMode(color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageXORDrawingMode");
    }

    public final void ImageSetAntiAliasing(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing");
        img.setAntiAliasing("on");
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetAntiAliasing");
    }

    public final void ImageSetAntiAliasing(Image img, String value) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing");
        img.setAntiAliasing(value);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetAntiAliasing");
    }

    //Image drawing axis functions
    public final void ImageTranslateDrawingAxis(Image img, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImageTranslateDrawingAxis");
        img.translateAxis(x, y);
        RequestMonitorEventProcessor.onFunctionEnd("ImageTranslateDrawingAxis");
    }

    public final void ImageRotateDrawingAxis(Image img, double angle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotateDrawingAxis");
        img.rotateAxis(angle);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotateDrawingAxis");
    }

    public final void ImageRotateDrawingAxis(Image img, int x, int y, double angle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotateDrawingAxis");
        img.rotateAxis(x, y, angle);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotateDrawingAxis");
    }

    public final void ImageShearDrawingAxis(Image img, double shx, double shy) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShearDrawingAxis");
        img.shearAxis(shx, shy);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShearDrawingAxis");
    }

    //Image manipulation functions
    public final void ImageShear(Image img, double shear) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        img.shear((float)shear, null, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final void ImageShear(Image img, double shear, String direction) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        img.shear((float)shear, direction, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final void ImageShear(Image img, double shear, String direction, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageShear");
        img.shear((float)shear, direction, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
    }

    public final Image ImageCopy(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
        Image newImage = img.copyArea(x, y, width, height);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
        return newImage;
    }

    public final Image ImageCopy(Image img, int x, int y, int width, int height, int destX, int destY) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
        Image newImage = img.copyArea(x, y, width, height, destX, destY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
        return newImage;
    }

    public final Image ImageRead(String path) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRead");
        Image img = new Image(path, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRead");
        return img;
    }

    public final void ImageOverlay(Image img1, Image img2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
        img1.overlay(img2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");
    }

    public final void ImageCrop(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCrop");
        img.crop(x, y, width, height);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCrop");
    }

    public final void ImageSetBackgroundColor(Image img, String color) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetBackgroundColor");
        img.setBackground(color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetBackgroundColor");
    }

    public final void ImageNegative(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageNegative");
        img.invert();
        RequestMonitorEventProcessor.onFunctionEnd("ImageNegative");
    }

    public final void ImagePaste(Image img1, Image img2, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImagePaste");
        img1.paste(img2, x, y);
        RequestMonitorEventProcessor.onFunctionEnd("ImagePaste");
    }

    public final void ImageDrawText(Image img, String str, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");
        img.drawString(str, x, y, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
    }

    public final void ImageDrawText(Image img, String str, int x, int y, Struct attr) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");
        img.drawString(str, x, y, attr);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
    }

    public Struct ImageGetExifMetaData(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetExifMetaData");
        Struct exifdata = img.getExifMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetExifMetaData");
        return exifdata;
    }

    public Struct ImageGetIptcMetaData(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIptcMetaData");
        Struct iptcdata = img.getIptcMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIptcMetaData");
        return iptcdata;
    }

    public String ImageGetEXIFTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetEXIFTag");
        String exifTag = img.getExifTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetEXIFTag");
        return exifTag;
    }

    public String ImageGetIPTCTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIPTCTag");
        String iptcTag = img.getIptcTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIPTCTag");
        return iptcTag;
    }

    // Image drawing functions
    public final void ImageDrawRect(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
        img.drawRect(x, y, width, height, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
    }

    public final void ImageDrawRect(Image img, int x, int y, int width, int height, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
        img.drawRect(x, y, width, height, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
    }

    public final void ImageDrawRoundRect(Image img, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
        img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
    }

    public final void ImageDrawRoundRect(Image img, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
        img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
    }

    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords) {
        ImageDrawLines(img, xcoords, ycoords, false, false);
    }

    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords, boolean isPolygon) {
        ImageDrawLines(img, xcoords, ycoords, isPolygon, false);
    }

    public final void ImageDrawLines(Image img, Array xcoords, Array ycoords, boolean isPolygon, boolean isFilled) {
		RequestMonitorEventProcessor.onFunctionStart("ImageDrawLines");
		int[] x = new int[xcoords.size()];
		int[] y = new int[ycoords.size()];
        if (x.length!=y.length)
            throw new IllegalArgumentException();
        for (int i=0; i<x.length; i++){
			x[i] = Cast._int(xcoords.get(i));
			y[i] = Cast._int(ycoords.get(i));
        }
		img.drawLines(x, y, isPolygon, isFilled);
		RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLines");
    }

    public final void ImageAddBorder(Image img, int thickness) {
        RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
        img.addBorder(thickness,"zero",null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageAddBorder(Image img, int thickness, String color) {
         RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
         img.addBorder(thickness,"constant",color);
         RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageAddBorder(Image img, int thickness, String color, String type) {
        RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
        img.addBorder(thickness,type,color);
        RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        img.draw3DRect(x, y, width, height, false, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height, boolean raised) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        img.draw3DRect(x, y, width, height, raised, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawBeveledRect(Image img, int x, int y, int width, int height, boolean raised, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
        img.draw3DRect(x, y, width, height, raised, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
    }

    public final void ImageDrawOval(Image img, int x, int y, int width, int height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
        img.drawOval(x, y, width, height, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
    }

    public final void ImageDrawOval(Image img, int x, int y, int width, int height, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
        img.drawOval(x, y, width, height, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
    }

    public final void ImageDrawArc(Image img, int x, int y, int width, int height, int startAngle, int arcAngle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
        img.drawArc(x, y, width, height, startAngle, arcAngle, false);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
    }

    public final void ImageDrawArc(Image img, int x, int y, int width, int height, int startAngle, int arcAngle, boolean filled) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
        img.drawArc(x, y, width, height, startAngle, arcAngle, filled);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
    }

    public final void ImageDrawPoint(Image img, int x, int y) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawPoint");
        img.drawPoint(x, y);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawPoint");
    }

    public final void ImageDrawLine(Image img, int x1, int y1, int x2, int y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawLine");
        img.drawLine(x1, y1, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLine");
    }

    public final void ImageSetDrawingStroke(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
        img.setDrawingStroke(null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");
    }

    public final void ImageSetDrawingStroke(Image img, Struct attr) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
        img.setDrawingStroke(attr);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");
    }

    public final void ImageDrawQuadraticCurve(Image img, double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawQuadraticCurve");
        img.drawQuadraticCurve(x1, y1, ctrlx, ctrly, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawQuadraticCurve");
    }

    public final void ImageDrawCubicCurve(Image img, double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2) {
        RequestMonitorEventProcessor.onFunctionStart("ImageDrawCubicCurve");
        img.drawCubicCurve(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);
        RequestMonitorEventProcessor.onFunctionEnd("ImageDrawCubicCurve");
    }
    
    public final void ImageGrayscale(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGrayScale");
        img.grayscale();
        RequestMonitorEventProcessor.onFunctionEnd("ImageGrayScale");
    }

    public final void ImageRotate(Image img, double angle) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        img.rotate(img.getWidth()/2, img.getHeight()/2, (float)angle, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double angle, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
        img.rotate(img.getWidth()/2, img.getHeight()/2, (float)angle, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double x, double y, double angle) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    	img.rotate((float)x, (float)y, (float)angle, null);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageRotate(Image img, double x, double y, double angle, String interpolation) {
    	RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    	img.rotate((float)x, (float)y, (float)angle, interpolation);
    	RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
    }

    public final void ImageTranslate(Image img, int xTrans, int yTrans) {
        RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
        img.translate(xTrans, yTrans, null);
        RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");
    }

    public final void ImageTranslate(Image img, int xTrans, int yTrans, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
        img.translate(xTrans, yTrans, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        img.scaleToFit(fitWidth, fitHeight, Image.HIGHESTQUALITY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        img.scaleToFit(fitWidth, fitHeight, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation, double blurFactor) {
        RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
        img.scaleToFit(fitWidth, fitHeight, interpolation, blurFactor);
        RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");
    }

    public final void ImageResize(Image img, String width, String height) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        img.resize(width, height, Image.HIGHESTQUALITY);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageResize(Image img, String width, String height, String interpolation) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        img.resize(width, height, interpolation);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageResize(Image img, String width, String height, String interpolation, double blurFactor) {
        RequestMonitorEventProcessor.onFunctionStart("ImageResize");
        img.resize(width, height, interpolation,blurFactor);
        RequestMonitorEventProcessor.onFunctionEnd("ImageResize");
    }

    public final void ImageFlip(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
        img.flip("VERTICAL");
        RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");
    }

    public final void ImageFlip(Image img, String transpose) {
        RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
        img.flip(transpose);
        RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");
    }

    public final void ImageBlur(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
        img.blur(3);
        RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
    }

    public final void ImageBlur(Image img, int blurRadius) {
        RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
        img.blur(blurRadius);
        RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
    }

    public final void ImageSharpen(Image img){
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        img.sharpen(1.0f);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");        
    }

    public final void ImageSharpen(Image img, double gain){
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        img.sharpen((float)gain);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final String SerializeJSON(Object o) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }
    
    public final String SerializeJSON(Object o, boolean serializeQueryByColumns) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, serializeQueryByColumns);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, boolean serializeQueryByColumns, boolean secure) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, serializeQueryByColumns, secure);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final Object DeserializeJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(s,true);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final Object DeserializeJSON(Object s, boolean strictTypes) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(s,strictTypes);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final boolean IsJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("IsJSON");
        boolean isJson = JSONUtils.isJSON(s);
        RequestMonitorEventProcessor.onFunctionEnd("IsJSON");
        return isJson;
    }

	// Indicates whether the specifed object is a PDF object
    public final boolean IsPDFObject(Object obj)
    {
        return (obj instanceof PDFDocWrapper);
    }


    public final boolean IsPDFFile(Object obj)
      { if (obj instanceof String)
	       { String fname = Utils.getFileFullPath((String)obj, pageContext, true);
	  	     return PDFDocHandler.readFile(fname);
	       }
	    else return false;
      }

	public final boolean IsDDX(Object obj)
	  { boolean valid=false;
	    if (obj instanceof String)
	       { try
	            { PDFDocOperation.validateDDX((String)obj, pageContext);
	  	      valid = true;
	            }
	          catch(PDFDocException pex)
	            { valid = false;
	            }
	       }
	    return valid;
	  } // function IsDDX ends


	public final String getAssemblerFontSet()
	{		return PDFM7Factory.getPdfFontSet().toString();
	}


    public void Sleep(long duration) throws InterruptedException{
        java.lang.Thread.sleep(duration);
    }

    public final String AjaxLink (String url) {
    	HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext,false);
    	String containerId = htmlAssembler.getContainerId();

		if (containerId == null)
			return url;

		StringBuffer linkbuffer = new StringBuffer();

		linkbuffer.append("javascript:").append("ColdFusion.navigate(").append(HtmlAssembler.singleQuote(url)).append(',').append(" ").append(HtmlAssembler.singleQuote(containerId)).append(");");
		return linkbuffer.toString();
	}

	public final void AjaxOnLoad(String functionName){

		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext,false);
		htmlAssembler.openScriptTag();
		htmlAssembler.setEventOnLoad(functionName,true);
		htmlAssembler.closeScriptTag();
		htmlAssembler.writeHead(pageContext.getOut());
	}

	public final void verifyClient(){
		AjaxUtils.verifyClient();
	}

	public static Object DotNetToCFType( Object obj ) {
		if( obj instanceof JavaProxy ) {
			obj = ((JavaProxy)obj).getObject();
		}
		if( !ServiceFactory.getDotNetService().isDotNetObject(obj) )
			return obj;
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader( obj.getClass().getClassLoader() );
			return CFDotNetTranslator.dotnetToCF( obj );
		} finally {
			Thread.currentThread().setContextClassLoader( oldLoader );
		}
	}

	public static Throwable GetException (Object o) {
		if(o == null) {
			return null;
		} else if(o instanceof JavaProxy) {
			o = ((JavaProxy)o).getObject();
		}
		return o != null ? ExceptionCache.pop(o) : null;
	}

    public static Object prepareCondition(String condition) {
        return ExprClassLoader.compileStatement(condition);
    }

    public final boolean evaluateCondition(Object expression) {
        return Cast._boolean( ((EvaluateFunction) expression).evaluate (this,null));
    }

    // Cache functions: coldfusion.tagext.io.cache.CacheFunctions does the work.
    public final void CachePut(String id, Object value) { coldfusion.tagext.io.cache.CacheFunctions.cachePut(id, value, null, null, null, false); }
    public final void CachePut(String id, Object value, Object timeSpan) { coldfusion.tagext.io.cache.CacheFunctions.cachePut(id, value, timeSpan, null, null, false); }
    public final void CachePut(String id, Object value, Object timeSpan, Object idleTime) { coldfusion.tagext.io.cache.CacheFunctions.cachePut(id, value, timeSpan, idleTime, null, false); }
    public final void CachePut(String id, Object value, Object timeSpan, Object idleTime, String region) { coldfusion.tagext.io.cache.CacheFunctions.cachePut(id, value, timeSpan, idleTime, region, false); }
    public final void CachePut(String id, Object value, Object timeSpan, Object idleTime, String region, boolean throwOnError) { coldfusion.tagext.io.cache.CacheFunctions.cachePut(id, value, timeSpan, idleTime, region, throwOnError); }
    public final Object CacheGet(String id) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGet(id, null, false); }
    public final Object CacheGet(String id, Object regionOrThrowOnError) { return regionOrThrowOnError instanceof Boolean ? coldfusion.tagext.io.cache.CacheFunctions.cacheGet(id, null, ((Boolean) regionOrThrowOnError).booleanValue()) : coldfusion.tagext.io.cache.CacheFunctions.cacheGet(id, regionOrThrowOnError, false); }
    public final Object CacheGet(String id, String region, boolean throwOnError) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGet(id, region, throwOnError); }
    public final boolean CacheIdExists(String id) { return coldfusion.tagext.io.cache.CacheFunctions.cacheIdExists(id, null); }
    public final boolean CacheIdExists(String id, String region) { return coldfusion.tagext.io.cache.CacheFunctions.cacheIdExists(id, region); }
    public final void CacheRemove(Object ids) { coldfusion.tagext.io.cache.CacheFunctions.cacheRemove(ids, false, null, true); }
    public final void CacheRemove(Object ids, boolean throwOnError) { coldfusion.tagext.io.cache.CacheFunctions.cacheRemove(ids, throwOnError, null, true); }
    public final void CacheRemove(Object ids, boolean throwOnError, String region) { coldfusion.tagext.io.cache.CacheFunctions.cacheRemove(ids, throwOnError, region, true); }
    public final void CacheRemove(Object ids, boolean throwOnError, String region, boolean exact) { coldfusion.tagext.io.cache.CacheFunctions.cacheRemove(ids, throwOnError, region, exact); }
    public final void CacheRemoveAll() { coldfusion.tagext.io.cache.CacheFunctions.cacheRemoveAll(null); }
    public final void CacheRemoveAll(String region) { coldfusion.tagext.io.cache.CacheFunctions.cacheRemoveAll(region); }
    public final List CacheGetAllIds() { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetAllIds(null, false); }
    public final List CacheGetAllIds(String region) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetAllIds(region, false); }
    public final List CacheGetAllIds(String region, boolean throwOnError) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetAllIds(region, throwOnError); }
    public final Map CacheGetMetadata(String id) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetMetadata(id, null, null); }
    public final Map CacheGetMetadata(String id, String objectType) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetMetadata(id, objectType, null); }
    public final Map CacheGetMetadata(String id, String objectType, String region) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetMetadata(id, objectType, region); }
    public final List CacheGetProperties() { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetProperties(null); }
    public final List CacheGetProperties(String objectTypeOrRegion) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetProperties(objectTypeOrRegion); }
    public final void CacheSetProperties(Map properties) { coldfusion.tagext.io.cache.CacheFunctions.cacheSetProperties(properties, null); }
    public final void CacheSetProperties(Map properties, String region) { coldfusion.tagext.io.cache.CacheFunctions.cacheSetProperties(properties, region); }
    public final boolean CacheRegionExists(String region) { return coldfusion.tagext.io.cache.CacheFunctions.cacheRegionExists(region); }
    public final void CacheRegionNew(String region) { coldfusion.tagext.io.cache.CacheFunctions.cacheRegionNew(region, null, true); }
    public final void CacheRegionNew(String region, Map properties) { coldfusion.tagext.io.cache.CacheFunctions.cacheRegionNew(region, properties, true); }
    public final void CacheRegionNew(String region, Map properties, boolean throwOnError) { coldfusion.tagext.io.cache.CacheFunctions.cacheRegionNew(region, properties, throwOnError); }
    public final void CacheRegionRemove(String region) { coldfusion.tagext.io.cache.CacheFunctions.cacheRegionRemove(region); }
    public final Object CacheGetSession(String objectTypeOrRegion) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetSession(objectTypeOrRegion, false); }
    public final Object CacheGetSession(String objectTypeOrRegion, boolean isKey) { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetSession(objectTypeOrRegion, isKey); }
    public final Map CacheGetEngineProperties() { return coldfusion.tagext.io.cache.CacheFunctions.cacheGetEngineProperties(); }

    public static class InvalidDateException extends ExpressionException {
        public String name;
        InvalidDateException(String functionName) {
            name = functionName;
        }
    }

    public static class InvalidPortException extends coldfusion.runtime.ApplicationException{
       public String port;

       public InvalidPortException(String port) {
           super();
           this.port = port;
       }
   }

    public static class InvalidGatewaySpecifiedException extends coldfusion.runtime.ExpressionException {
        public String gateway;
        public InvalidGatewaySpecifiedException(String gateway) {
          super();
          this.gateway = gateway;
        }
     }

    public static class InvalidVariableNameException extends ExpressionException {
        public String sVal;
        public String function;
        InvalidVariableNameException(String val, String function) {
            sVal = val;
            this.function = function;
        }
    }

    public static class InvalidBinaryValueException extends ExpressionException {
        public String bVal;
        InvalidBinaryValueException(String b) {
            bVal = b;
        }
    }

    public static class FormParsingIOException extends ExpressionException {
        public FormParsingIOException(String encoding, Throwable e) {
            super(e);
            charset = encoding;
        }
        public String charset;
    }

    public static class FormURLScopeOnlyException extends ExpressionException {
    }

    public static class InvalidEncodingUsageException extends ExpressionException {
        public String funcName;
        InvalidEncodingUsageException(String fName) {
            funcName = fName;
        }
    }

    public static class InvalidArgumentException extends ExpressionException {
        public String functionName;
        public int argValue;
        public int num;
        public int low;
        public int high;
        InvalidArgumentException(String functionName, int argnum, int val, int low, int high) {
            this.functionName = functionName;
            num = argnum;
            argValue = val;
            this.low = low;
            this.high = high;
        }
    }
    public static class InvalidNumberFormatException extends ExpressionException {
        public double argValue;
        InvalidNumberFormatException(double b) {
            argValue = b;
        }
    }
    public static class InvalidBaseNumberException extends ExpressionException {
        public String funcName;
        public String argValue;
        public int radix;
        InvalidBaseNumberException(String b, int radix) {
            argValue = b;
            this.radix = radix;
        }
    }
    public static class InvalidRadixException extends ExpressionException {
        public String funcName;
        public int radix;
        InvalidRadixException(String fname, int b) {
            funcName = fname;
            radix = b;
        }
    }

    public static class InvalidMetricException extends ExpressionException {
        public String metric;
        InvalidMetricException(String b) {
            metric = b;
        }
    }
    public static class InvalidInputTypeException extends NeoException {
    }

    public static class IllegalParamTypeException extends ExpressionException {
    }

    public static class InvalidValidationTypeException extends ExpressionException{
        public String validType;
        InvalidValidationTypeException(String type)
          { validType=type;
          }
    }
    public static class InvalidRangeValidationTypeException extends ExpressionException {
    }

    public static class InvalidRegexValidationTypeException extends ExpressionException {
    }

}

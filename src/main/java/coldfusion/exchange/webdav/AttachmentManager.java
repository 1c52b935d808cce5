/*
 * Reads, creates and deletes the attachments of Exchange items over WebDAV, using
 * WebDAVFolderManager helpers and the inherited HTTP client. Listing runs an EnumAttsMethod
 * against an item href and turns each response entry into an ExchangeAttachment through
 * createAttachmentObj. When content is wanted, each attachment is then fetched with a GET on its
 * own href. A 501 from any GET makes the whole list be rebuilt through
 * Exchange2007AttachmentManager. Creation PUTs the bytes under the item href and then PROPPATCHes
 * a MIME type property; the request method classes are loaded by name once and kept in static
 * fields.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeAbstractObject;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.webservice.Exchange2007AttachmentManager;
import coldfusion.util.MimeTypeUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.ResponseEntity;

@SuppressWarnings("unchecked")
public class AttachmentManager extends WebDAVFolderManager {
	
	/**
	 * Each field is filled on first use by the conditional assignments below and then reused by
	 * every instance; loadClass turns a missing class into NoClassDefFoundError.
	 */
	static Class enumAttsMethodClass, getMethodClass, propPatchMethodClass;

	AttachmentManager(WebDAVConnection con) {
		super(con);
		
	}

	/**
	 * Lists attachment metadata without fetching content, as deleteAttachmentsFor needs. Any
	 * status outside 200 through 300 inclusive raises WebDAVExceptions. Each entry's own href is
	 * stored so the attachment can later be fetched or deleted.
	 */
	ArrayList getAttachments(String href) throws Throwable {
		ArrayList attachments = new ArrayList();
        Object[] results = executWebDAVMethodHelper (enumAttsMethodClass == null ? enumAttsMethodClass = loadClass("coldfusion.exchange.webdav.EnumAttsMethod") : enumAttsMethodClass, getHttpClient(), href, null, true);
        int code = ((Integer)results[0]).intValue();
        if (code < 200 || code > 300)
            throw new WebDAVExceptions(2, code, null, "Error enumerating attachments"); 
        EnumAttsMethod method = (EnumAttsMethod)results[1];
        Enumeration enm = method.getResponses();
        while (enm.hasMoreElements()) {
            ResponseEntity entity = (ResponseEntity)enm.nextElement();
            ExchangeAttachment atch = createAttachmentObj(entity);
            atch.setHref(entity.getHref());
            attachments.add(atch);
        }
	    
		return attachments;
	}
	
	/**
	 * Same enumeration as the href-only overload, but when getContent is true each attachment body
	 * is requested with a GET; folderPath is used only by the Exchange 2007 fallback.
	 */
	ArrayList getAttachments(ExchangeAbstractObject exchObj, boolean getContent, String folderPath) throws Throwable {
		String href = exchObj.getHref();
		ArrayList attachments = new ArrayList();
        Object[] results = executWebDAVMethodHelper (enumAttsMethodClass == null ? enumAttsMethodClass = loadClass("coldfusion.exchange.webdav.EnumAttsMethod") : enumAttsMethodClass, getHttpClient(), href, null, true);
        int code = ((Integer)results[0]).intValue();
        if (code < 200 || code > 300)
            throw new WebDAVExceptions(2, code, null, "Error enumerating attachments"); 
        EnumAttsMethod method = (EnumAttsMethod)results[1];
        Enumeration enm = method.getResponses();
        Exception webDAVException = null;
        while (enm.hasMoreElements()) {
            ResponseEntity entity = (ResponseEntity)enm.nextElement();
            ExchangeAttachment atch = createAttachmentObj(entity);
            atch.setHref(entity.getHref());
            // After one GET has returned 501, later attachments are still listed but no further
            // GETs are sent.
            if (getContent && webDAVException == null) {
	            results = executeHttpMethod(getMethodClass == null ? getMethodClass = loadClass("org.apache.commons.httpclient.methods.GetMethod") : getMethodClass, getHttpClient(), entity.getHref(), true);
                code = ((Integer)results[0]).intValue();
	            GetMethod getMethod = (GetMethod)results[1];
		        // A 501 is recorded and the loop goes on; any other status outside 200 to 300
		        // throws at once.
		        if (code < 200 || code > 300) {
                	webDAVException = new WebDAVExceptions(2, code, null, 
                			"Error getting attachments - " + entity.getHref()); 
                	if (code != 501)
                		throw webDAVException;
                }
		        // This also runs after a 501, so that attachment gets the body stream of the
		        // failed response.
		        atch.setFileContent(getMethod.getResponseBodyAsStream());
            }
            attachments.add(atch);
        }
        //When WebDAV could not return the attachment content, fall back to the Exchange 2007 web service
        if (webDAVException != null) {
        	ArrayList atchmts2007 = null;
        	// If the web service call fails, the recorded WebDAV error is thrown in place of the
        	// web service error.
        	try {
            	atchmts2007 = getAttachmentsForExchange2007(exchObj, folderPath);
        	} catch (Throwable t) {
        		throw webDAVException;
        	}
        	Iterator it = attachments.iterator();
           //The content-id is not included in the WebService call. It is copied over when the file name matches exactly one attachment
          while (it.hasNext()) {
           ExchangeAttachment atch = (ExchangeAttachment)it.next();
           // Attachments flagged as messages are carried over from the WebDAV list into the web
           // service list.
           if (atch.isMessage())
        	   atchmts2007.add(atch);
           if (atch.getCID() != null) {
        	   ArrayList lst = findAttachmentInArray(atchmts2007, atch);
        	   // With zero or several same-named entries the match is ambiguous, so no CID is
        	   // copied; two files both named a.png both keep none.
        	   if (lst.size() == 1) {
        		   ExchangeAttachment wsAtch = (ExchangeAttachment)lst.get(0);
        		   wsAtch.setCID(atch.getCID());
        	   }
           }
          }
        	return atchmts2007;
        }
		return attachments;
	}
	
	/**
	 * Returns every entry whose file name equals atch's file name, compared case-sensitively; an
	 * empty list means no match.
	 */
	private ArrayList findAttachmentInArray(ArrayList wsAtchmts, ExchangeAttachment atch) {
		ArrayList resultArray = new ArrayList();
		Iterator it = wsAtchmts.iterator();
		while (it.hasNext()) {
			ExchangeAttachment wsAtchmt = (ExchangeAttachment)it.next();
			if (!wsAtchmt.getFileName().equals(atch.getFileName()))
				continue;
			resultArray.add(wsAtchmt);
		}
		return resultArray;
	}
	private ArrayList getAttachmentsForExchange2007(ExchangeAbstractObject exchObj, String folderPath) throws Throwable {
		// A new web service manager is built on the same connection for each fallback.
		Exchange2007AttachmentManager atchMgr = new Exchange2007AttachmentManager(this.connection);
		return atchMgr.getAttachments(exchObj, folderPath);
	}
	
	void deleteAttachment(String href) throws Throwable {
		deleteAtHref(href);
	}
	
	/**
	 * An empty listing returns without requests, and a failed delete is ignored so the remaining
	 * attachments are still attempted.
	 */
	void deleteAttachmentsFor(String href) throws Throwable {
		ArrayList atchs = getAttachments(href);
		if (atchs == null || atchs.size() == 0)
			return;
		for (int i = 0; i < atchs.size(); i++) {
			ExchangeAttachment atch = (ExchangeAttachment)atchs.get(i);
			try {
				deleteAtHref(atch.getHref());
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * A null fileName gets a generated name made of attach followed by the current time in
	 * milliseconds.
	 */
	void crateAttachment(String href, String fileName, byte[] content) throws Throwable {
		String uri = null;
        if(fileName != null)
        	uri = href + "/" + fileName;
        else
        	uri = href + "/attach" + Calendar.getInstance().getTimeInMillis();
        PutMethod putMethod = new PutMethod(uri);
        putMethod.setRequestBody(new ByteArrayInputStream(content));
        HttpClient client = getHttpClient();
        // Only a status from 200 through 300 inclusive counts as a successful upload.
        int code = client.executeMethod(putMethod);
        if(code >= 200 && code <= 300) {
	        // When no MIME type can be guessed, the upload counts as done and no PROPPATCH is
	        // sent.
	        String mimeType = MimeTypeUtils.guessMimeType(fileName);
	        if (mimeType == null)
	        	return;
	        String strXMLNSInfo = "xmlns:g=\"DAV:\" xmlns:d=\"http://schemas.microsoft.com/mapi/proptag/\" xmlns:x=\"xml:\" xmlns:mail=\"urn:schemas:httpmail:\" ";
	        // Sets property x370e001f, the same property createAttachmentObj reads back as the
	        // MIME type.
	        String strAtchTypeRequest = "<?xml version=\"1.0\"?><g:propertyupdate " + strXMLNSInfo + ">" + "<g:set><g:prop>"+
	        	"<d:x370e001f>"  + mimeType + "</d:x370e001f>" + "</g:prop></g:set>" +	"</g:propertyupdate>";	
	        code = executeWebDAVMethod(propPatchMethodClass == null ? propPatchMethodClass = loadClass("org.apache.webdav.lib.methods.PropPatchMethod") : propPatchMethodClass, getHttpClient(), uri, strAtchTypeRequest, true);  
	        if(code >= 200 && code <= 300) {
	            return;
	        } else {
	        	throw new WebDAVExceptions(2, code, null, "Error setting mime-type of the attachment");
	        }
        }
        // Reached only when the PUT status falls outside 200 to 300.
        throw new WebDAVExceptions(2, code, null, "Error adding attachment");
	}

	/**
	 * The arrays must be the same length and each content a byte[]. Attachments are created in
	 * order, and a failure stops the loop while earlier uploads stay in place.
	 */
	void createAttachments(String href, String[] fileNames, Object[] contents) throws Throwable {
		if (fileNames.length != contents.length)
			throw new WebDAVExceptions(9,
					"Error adding attachments. Number of filenames do not match number of attachments");
		
		for (int i = 0; i < fileNames.length; i++) {
			if (!(contents[i] instanceof byte[]))
				throw new WebDAVExceptions(10,
				"Invalid argument value to createAttachments. Contnet of the file should be byte[]");
			crateAttachment(href, fileNames[i], (byte[])contents[i]);
		}
	}

	/**
	 * Builds an attachment from the MAPI properties of a WebDAV response entry.
	 **/
	
	private ExchangeAttachment createAttachmentObj(ResponseEntity entity) {
		// Properties with a null or empty value are skipped, so this method leaves their fields
		// unset.
		ExchangeAttachment atch = new ExchangeAttachment();
        Enumeration propertyEnum = entity.getProperties();
        while (propertyEnum.hasMoreElements()) {
            BaseProperty prop = (BaseProperty) propertyEnum.nextElement();
            String propName = prop.getLocalName();
            String propValue = prop.getPropertyAsString();
            if (propValue == null || propValue.length() == 0)
            	continue;
            if (propName.equalsIgnoreCase("x3703001f"))
            	atch.setFileExt(propValue);
            else if (propName.equalsIgnoreCase("x3704001f"))
            	atch.setShortFileName(propValue);
            else if (propName.equalsIgnoreCase("x37050003")) {
            	// Value 5 marks the attachment as a message and any other number clears the flag;
            	// here and for the two size and number properties, Integer.parseInt throws
            	// NumberFormatException on non-numeric text.
            	if (Integer.parseInt(propValue) == 5)
            		atch.setMessage(true);
             	else
            		atch.setMessage(false);
            }
            else if (propName.equalsIgnoreCase("x370e001f"))
            	atch.setMimeType(propValue);
            else if (propName.equalsIgnoreCase("x0e200003"))
            	atch.setFileSize(Integer.parseInt(propValue));
            else if (propName.equalsIgnoreCase("x0e210003"))
            	atch.setAttachmentNum(Integer.parseInt(propValue));
            else if (propName.equalsIgnoreCase("attachmentfilename"))
            	atch.setFileName(propValue);
            else if (propName.equalsIgnoreCase("x3712001f"))
            	atch.setCID(propValue);
        }
        return atch;
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked Error, so the lazy field
	 * assignments above need no try block.
	 */
	static Class loadClass(String str) {
		try {
			return Class.forName(str);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


}

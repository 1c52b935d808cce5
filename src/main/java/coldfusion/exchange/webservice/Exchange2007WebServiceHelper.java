/*
 * Builds SOAP request documents as strings for fetching one item, fetching one attachment,
 * searching for a folder by display name and searching for items. Each public create...Request
 * method makes a SOAPMessage with the given encoding, builds a root operation element, adds it to
 * the message body and returns the printed document. Passing a parent to an XMLElement constructor
 * appends the new node to that parent, so the order of construction is the order of output. Search
 * restrictions for items are built as raw strings: each test is printed on its own, the tests are
 * joined inside an And, and the result is attached as one raw XMLElement. Every caller value
 * placed in an attribute goes through escapeAttribute first.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeAbstractObject;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.webdav.Utils;

public class Exchange2007WebServiceHelper {
	/**
	 * Returns a GetItem request for one item with the Default base shape and MIME content turned
	 * off. ItemShape is attached before ItemIds, so it prints first.
	 */
	public static String createGetItemRequest(String itemId, String changeKey,String encoding) throws Exception {
		StringBuffer buf = null;
		SOAPMessage msg = new SOAPMessage(encoding);

		XMLElement getItemElm = new XMLElement("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">", "</GetItem>", null);
		XMLElement itemShapeElm = new XMLElement("<ItemShape>", "</ItemShape>", null, getItemElm);
		XMLElement baseShapeElm = new XMLElement("<t:BaseShape>", "</t:BaseShape>", "Default", itemShapeElm);
		XMLElement mimeContentElm = new XMLElement("<t:IncludeMimeContent>", "</t:IncludeMimeContent>", "false", itemShapeElm);

		XMLElement itemidsElm = new XMLElement("<ItemIds>", "</ItemIds>", null, getItemElm);
		// The ItemId tag is self-closing, so the whole tag is the start string and both the end
		// tag and the value are null.
		buf = new StringBuffer("<t:ItemId Id=\"");
		buf.append(escapeAttribute(itemId));
		buf.append("\" ChangeKey=\"");
		buf.append(escapeAttribute(changeKey));
		buf.append("\" />");
		XMLElement itemIdElm = new XMLElement(buf.toString(), null, null, itemidsElm);
		msg.addMessageElement(getItemElm);
		return msg.toString();
	}

	/**
	 * Returns a GetAttachment request for one attachment id, with AttachmentShape written as an
	 * empty self-closing tag ahead of AttachmentIds.
	 */
	public static String createGetAttachmentRequest(String atchId,String encoding) throws Exception {
		StringBuffer buf = null;
		SOAPMessage msg = new SOAPMessage(encoding);
		XMLElement getAtchElm = new XMLElement("<GetAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">", "</GetAttachment>", null);
		XMLElement atchShapeElm = new XMLElement("<AttachmentShape/>", null, null, getAtchElm);

		XMLElement atchidsElm = new XMLElement("<AttachmentIds>", "</AttachmentIds>", null, getAtchElm);
		buf = new StringBuffer("<t:AttachmentId Id=\"");
		buf.append(escapeAttribute(atchId));
		buf.append("\" />");
		XMLElement itemIdElm = new XMLElement(buf.toString(), null, null, atchidsElm);
		msg.addMessageElement(getAtchElm);
		return msg.toString();
	}

	/**
	 * Returns a shallow FindFolder request matching folders whose display name equals folderName.
	 * The folder searched is chosen by parentId, as below, and rootFolder is read only when
	 * parentId is null.
	 */
	public static String createFindFolderRequest(String folderName, String rootFolder, String parentId, String parentChangeKey,String encoding)
		throws Exception {
		StringBuffer buf = null;
		SOAPMessage msg = new SOAPMessage(encoding);

		XMLElement findFolderElm = new XMLElement( "<FindFolder " + " Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">", "</FindFolder>", null);
		XMLElement taskFolderShapeElm = new XMLElement("<FolderShape>", "</FolderShape>", null, findFolderElm);
		XMLElement baseShapeElm = new XMLElement( "<t:BaseShape>", "</t:BaseShape>", "Default", taskFolderShapeElm);

		// create restriction for find folder
		XMLElement restElm = createEqualToRestriction("folder:DisplayName",folderName, findFolderElm);

		// Parent Folder
		XMLElement parentFolderIds = new XMLElement("<ParentFolderIds>", "</ParentFolderIds>", null, findFolderElm);
		// A null parentId selects the distinguished folder named by rootFolder; otherwise the
		// FolderId with parentId and parentChangeKey is used.
		if (parentId == null) {
			buf = new StringBuffer("<t:DistinguishedFolderId Id=\"");
			buf.append(escapeAttribute(rootFolder));
			buf.append("\"/>");
			XMLElement distinguishedParentFolderId =
				new XMLElement(buf.toString(), null, null, parentFolderIds);
		} else {
			buf = new StringBuffer("<t:FolderId Id=\"");
			buf.append(escapeAttribute(parentId));
			buf.append("\" ChangeKey=\"");
			buf.append(escapeAttribute(parentChangeKey));
			buf.append("\"/>");
			XMLElement parentFolderId =
				new XMLElement(buf.toString(), null, null, parentFolderIds);
		}
		msg.addMessageElement(findFolderElm);
		return msg.toString();
	}

	/**
	 * Wraps one IsEqualTo test in a Restriction attached to parent and returns the Restriction,
	 * not the test. Restriction has no prefix, so it takes the default namespace that the
	 * enclosing root declares.
	 */
	private static XMLElement createEqualToRestriction(
			String field,
			String value,
			XMLElement parent)
			throws Exception {
		XMLElement restrictionElm = new XMLElement("<Restriction>", "</Restriction>",null, parent);
		XMLElement equalTo = createEqualToElement(field, value, restrictionElm);
		return restrictionElm;
		
	}
	
	/**
	 * Builds a field-equals-value test. It declares its own ns5 namespace, so it can be built with
	 * a null parent, printed on its own and pasted into a raw string. Example: ("item:Subject",
	 * "a&b") gives Constant Value="a&amp;b".
	 */
	private static XMLElement createEqualToElement(
			String field,
			String value,
			XMLElement parent)
			throws Exception {
		StringBuffer buf;
		// FieldURI is attached straight to IsEqualTo and the Constant sits inside
		// FieldURIOrConstant; building them in this order prints the field before the constant.
		XMLElement equalToElm = new XMLElement( "<ns5:IsEqualTo xmlns:ns5=\"http://schemas.microsoft.com/exchange/services/2006/types\">", "</ns5:IsEqualTo>", null, parent);
		
		buf = new StringBuffer("<ns5:FieldURI FieldURI=\"");
		buf.append(escapeAttribute(field));
		buf.append("\"/>");
		XMLElement fieldUriElm = new XMLElement(buf.toString(), null, null, equalToElm);

		XMLElement fieldUriContElm = new XMLElement("<ns5:FieldURIOrConstant>", "</ns5:FieldURIOrConstant>", null, equalToElm);
		
		buf = new StringBuffer("<ns5:Constant Value=\"");
		buf.append(escapeAttribute(value));
		buf.append("\" />");
		XMLElement constantElm = new XMLElement(buf.toString(), null, null, fieldUriContElm);
		return equalToElm;
	}

	/**
	 * Replaces each of the five XML special characters with its entity and copies every other char
	 * unchanged, so x"<y becomes x&quot;&lt;y. A null input returns null, which
	 * StringBuffer.append then writes as the text null in the callers. The buffer starts at the
	 * input length and grows as entities add chars.
	 */
	private static String escapeAttribute(String str) {
		if (str == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Builds an And of equality tests as one string and attaches it to parent as a single raw
	 * node. HasAttachments equal to true and the start time are always tested; the end time is
	 * tested only when it is non-null and the subject only when it is non-null and non-empty. Each
	 * test keeps its own ns5 declaration because it is printed on its own with a null parent.
	 */
	public static XMLElement createCalendarRestriction(ExchangeAppointment apt,XMLElement parent)
		throws Exception {
		String tmpStr;
		StringBuffer xmlBuf = new StringBuffer("<Restriction>\n");

		xmlBuf.append(
			"<And xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\n");
		
		// Add has attachments property.
		XMLElement tmpElm = createEqualToElement("item:HasAttachments","true",null);
		// The first test is appended without a trailing newline while later ones add one; this
		// changes only whitespace.
		xmlBuf.append(tmpElm.toString());

		// Add start time for appointment
		tmpElm =
			createEqualToElement("calendar:Start",Utils.localToLongExchangeDate(apt.getStartTime(), true),null);
		xmlBuf.append(tmpElm.toString() + "\n");

		if (apt.getEndTime() != null) {
			tmpElm = createEqualToElement("calendar:End",Utils.localToLongExchangeDate(apt.getEndTime(), true),null);
			xmlBuf.append(tmpElm.toString() + "\n");
		}

		tmpStr = apt.getSubject();
		if (tmpStr != null && tmpStr.length() > 0) {
			tmpElm = createEqualToElement("item:Subject",tmpStr,null);
			xmlBuf.append(tmpElm.toString() + "\n");
		}

		xmlBuf.append("</And>\n</Restriction>");
		// The two-argument constructor stores the text as raw XML, so toString returns it
		// unchanged and the node has no structured children.
		return new XMLElement(xmlBuf.toString(), parent);
	}

	/**
	 * Returns a shallow FindItem request with the AllProperties base shape. The restriction is
	 * chosen by the runtime type of exchObj, checked as appointment, contact, task and then
	 * message; any other type, or null, adds no Restriction. The root declares only the messages
	 * namespace, so each types-namespace tag below declares its own prefix.
	 */
	public static String createFindItemRequest(ExchangeAbstractObject exchObj,String folderName, String parentFolderId, String parentFolderChangeKey,String encoding)
		throws Exception {
		StringBuffer buf = null;
		SOAPMessage msg = new SOAPMessage(encoding);

		XMLElement findItemElm = new XMLElement("<FindItem" + " Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">", "</FindItem>", null);
		XMLElement itemShapeElm = new XMLElement("<ItemShape>", "</ItemShape>", null, findItemElm);
		XMLElement baseShapeElm = new XMLElement("<ns2:BaseShape xmlns:ns2=\"http://schemas.microsoft.com/exchange/services/2006/types\">", "</ns2:BaseShape>", "AllProperties", itemShapeElm);
		XMLElement restElm = null;
		
		// The Restriction is attached here, after ItemShape and before ParentFolderIds, which
		// fixes its place in the output.
		if (exchObj instanceof ExchangeAppointment) {
			restElm = createCalendarRestriction((ExchangeAppointment) exchObj,findItemElm);
		} else if (exchObj instanceof ExchangeContact) {
			restElm = createContactRestriction((ExchangeContact) exchObj,findItemElm);
		} else if(exchObj instanceof ExchangeTask) {
			restElm = createTaskRestriction((ExchangeTask) exchObj,findItemElm);
		} else if(exchObj instanceof ExchangeMessage) {
			restElm = createMessageRestriction((ExchangeMessage) exchObj,findItemElm);
		}
		
		// Parent Folder
		XMLElement parentFolderIds = new XMLElement("<ParentFolderIds>", "</ParentFolderIds>", null, findItemElm);
		// A null parentFolderId makes folderName the distinguished folder id; otherwise
		// parentFolderId and parentFolderChangeKey name the folder.
		if (parentFolderId == null) {
			buf = new StringBuffer("<ns3:DistinguishedFolderId Id=\"");
			buf.append(escapeAttribute(folderName));
			buf.append("\" xmlns:ns3=\"http://schemas.microsoft.com/exchange/services/2006/types\"/>");
			XMLElement distinguishedParentFolderId = new XMLElement( buf.toString(), null, null, parentFolderIds);
		} else {
			buf = new StringBuffer("<t:FolderId Id=\"");
			buf.append(escapeAttribute(parentFolderId));
			buf.append("\" ChangeKey=\"");
			buf.append(escapeAttribute(parentFolderChangeKey));
			buf.append("\"  xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"/>");
			XMLElement parentFolderIdElm = new XMLElement(buf.toString(), null,null, parentFolderIds);
		}
		msg.addMessageElement(findItemElm);
		return msg.toString();
	}

	 /**
	  * Tests HasAttachments equal to true, plus GivenName, MiddleName, Surname and CompanyName for
	  * each of those values that is non-null. An empty string still adds a test here, unlike the
	  * calendar subject. Example: first name Ann and the rest null give an And of two tests,
	  * HasAttachments and GivenName equal to Ann.
	  */
	 private static XMLElement createContactRestriction(ExchangeContact contact,XMLElement parent)
		throws Exception {
		StringBuffer xmlBuf = new StringBuffer("<Restriction>\n");
		xmlBuf.append("<And xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\n");
		
		XMLElement tmpElm;
				
        // Add has attachments property.
		tmpElm = createEqualToElement("item:HasAttachments","true",null);
		xmlBuf.append(tmpElm.toString());
		
		if (contact.getFirstName() != null) {
			tmpElm = createEqualToElement("contacts:GivenName", contact.getFirstName(),null);
			xmlBuf.append(tmpElm.toString() + "\n");
		}

		if (contact.getMiddleName() != null) {
			tmpElm = createEqualToElement("contacts:MiddleName", contact.getMiddleName(),null);
			xmlBuf.append(tmpElm.toString() + "\n");
		}

		if (contact.getLastName() != null) {
			tmpElm = createEqualToElement("contacts:Surname", contact.getLastName(),null);
			xmlBuf.append(tmpElm.toString() + "\n");
		}

		if (contact.getCompany() != null) {
			tmpElm = createEqualToElement("contacts:CompanyName",contact.getCompany(),null);
			xmlBuf.append(tmpElm.toString() + "\n");
        }
       
		xmlBuf.append("</And>\n</Restriction>");
		return new XMLElement(xmlBuf.toString(), parent);
	}

    /**
     * Tests HasAttachments equal to true together with a case-insensitive substring Contains on
     * the message's InternetMessageId, using msg.getId() as the constant.
     */
    private static XMLElement createMessageRestriction(ExchangeMessage msg,XMLElement parent)
		throws Exception {
		StringBuffer xmlBuf = new StringBuffer("<Restriction>\n");
		xmlBuf.append("<And xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\n");
		
		//Add has attachments clause
		XMLElement tmpElm = createEqualToElement("item:HasAttachments","true",null);
		xmlBuf.append(tmpElm.toString());
        
		// Add Contains
		XMLElement containsElm = new XMLElement( "<ns5:Contains ContainmentComparison=\"IgnoreCase\" ContainmentMode=\"Substring\" xmlns:ns5=\"http://schemas.microsoft.com/exchange/services/2006/types\">", "</ns5:Contains>", null, null);
		XMLElement fieldElm = new XMLElement("<ns5:FieldURI FieldURI=\"message:InternetMessageId\"/>",null, null, containsElm);
		XMLElement constElm = new XMLElement("<ns5:Constant Value=\"" + escapeAttribute(msg.getId()) + "\" />",null, null, containsElm);
		xmlBuf.append(containsElm.toString());			
		xmlBuf.append("</And>\n</Restriction>");
		return new XMLElement(xmlBuf.toString(), parent);
	}

	/**
	 * Tests HasAttachments equal to true, plus an item:Subject equality only when the task subject
	 * is non-null.
	 */
	private static XMLElement createTaskRestriction(ExchangeTask tsk,XMLElement parent) throws Exception {
		StringBuffer xmlBuf = new StringBuffer("<Restriction>\n");
		xmlBuf.append("<And xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">\n");
        XMLElement tmpElm = createEqualToElement("item:HasAttachments", "true",null);
		xmlBuf.append(tmpElm.toString());
		if(tsk.getSubject() != null) {
			tmpElm = createEqualToElement("item:Subject",tsk.getSubject(),null);
			xmlBuf.append(tmpElm.toString() + "\n");
		}		
		xmlBuf.append("</And>\n</Restriction>");
		return new XMLElement(xmlBuf.toString(), parent);
	}
}

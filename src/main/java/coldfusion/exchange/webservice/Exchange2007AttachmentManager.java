/*
 * Fetches the file attachments of an Exchange appointment, message, contact or task through
 * Exchange Web Services SOAP calls, built on the base manager's posting, parsing and XPath
 * helpers. getAttachments picks an item element name and a folder from the object's type.
 * findItemIdHelper resolves that folder and runs a FindItem query to get the item's Id and
 * ChangeKey. getAttachmentIDs runs GetItem to collect FileAttachment ids, and getAttachmentContent
 * runs GetAttachment per id and decodes the Base64 content. Each step posts its own request and
 * validates the reply before reading it.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeAbstractObject;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.webdav.Utils;
import coldfusion.exchange.webdav.WebDAVConnection;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.apache.axis.encoding.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Exchange2007AttachmentManager extends Exchange2007Manager
{
	public Exchange2007AttachmentManager( WebDAVConnection con )
	{
		super(con);
	}

	/**
	 * Returns null for an unsupported object type, when no single matching item is found, or when
	 * the item has no FileAttachment nodes. Otherwise it returns a list of ExchangeAttachment,
	 * skipping any id whose content lookup gives null. Messages use the given folder path, or
	 * "inbox" when it is null; the other types use fixed folder names.
	 */
	public ArrayList getAttachments( ExchangeAbstractObject exchangeObj, String folderPath ) throws Exception
	{
		 String[] ids = null;

		 String keyName = null;
		 String folderName = null;

		 if ( exchangeObj instanceof ExchangeAppointment)
		 {
			 keyName = "CalendarItem";
			 folderName = "calendar";
		 }
		 else if ( exchangeObj instanceof ExchangeMessage)
		 {
			 keyName = "Message";
			 if( folderPath == null )
				 folderName = "inbox";
			 else
				 folderName = folderPath;
		 }
		 else if ( exchangeObj instanceof ExchangeContact)
		 {
			 keyName = "Contact";
			 folderName = "contacts";
		 }
		 else if ( exchangeObj instanceof ExchangeTask)
		 {
			 keyName = "Task";
			 folderName = "tasks";
		 }
		 else
			 return null;

		// keyName is also the item element name read from the FindItem and GetItem replies, e.g.
		// "t:CalendarItem" for an appointment.
		ids = findItemIdHelper(exchangeObj, folderName, keyName);

		if(ids == null)
			return null;

		String itemId = ids[0];
		String changeKey = ids[1];

		ArrayList attachIds = getAttachmentIDs(itemId, changeKey, keyName);
		if(attachIds != null)
		{
			ArrayList attachments = new ArrayList();
			for(int i=0; i < attachIds.size(); i++)
			{
				ExchangeAttachment atch = getAttachmentContent(attachIds.get(i).toString());
				if(atch != null)
				{
					attachments.add(atch);
				}
			}
			return attachments;
		}
		else
			return null;
	}

	/**
	 * Throws Exchange2007Exception code 7 when the folder path can't be resolved. A single item
	 * element is taken as is. With several, it keeps those whose DateTimeReceived equals the
	 * object's received time in long Exchange format and whose HasAttachments is "true", and
	 * returns null unless exactly one remains. The result is {Id, ChangeKey}, read from the item's
	 * ItemId attributes.
	 */
	private String[] findItemIdHelper( ExchangeAbstractObject exchObj, String folderPath, String itemKeyName ) throws Exception
	{
		String parentFoldeId = null;
		String parentFolderChangeKey = null;

		String ids[] = getSubFolderId(folderPath);
		if(ids == null)
		{
			throw new Exchange2007Exception(7, "Folder "+folderPath+" not found");
		}
		else
		{
			parentFoldeId = ids[0];
			parentFolderChangeKey = ids[1];
		}

		String msg = Exchange2007WebServiceHelper.createFindItemRequest(
				exchObj,
				folderPath,
				parentFoldeId,
				parentFolderChangeKey,
				null );

		String response = postExchangeRequest(msg);
		Document doc = parseResponseXML(response);
		validateResponse(doc);

		String messagePath =
			 "soap:Envelope/soap:Body/" +
			 "m:FindItemResponse/m:ResponseMessages/m:FindItemResponseMessage/m:RootFolder/t:Items";

		Object resultObjs = searchNode(doc, messagePath);

		// searchNode gives a Node[] when several Items nodes match and null when none match, so
		// anything but a single node ends the lookup with null.
		if(resultObjs instanceof Node ==  false)
			return null;

		Node itemsNode = (Node)resultObjs;
		Object resultObj = searchNode(itemsNode, "t:"+itemKeyName);

		if(resultObj == null)
			return null;

		Node ctNode = null;

		if( resultObj instanceof Node )
		{
			ctNode = (Node)resultObj;
		}
		else if( resultObj instanceof Node[] )
		{
			Node[] resultNodes = (Node[])resultObj;
			ArrayList matches = new ArrayList();

			String itemTimeReceived =
				 Utils.localToLongExchangeDate(exchObj.getTimeReceived(), true);

			for( int i=0; i < resultNodes.length; i++ )
			{
				String timeReceived = getNodeValue( resultNodes[i], "t:DateTimeReceived" );
				if(timeReceived != null && itemTimeReceived.equals(timeReceived))
				{
					String hasAttachment = getNodeValue( resultNodes[i], "t:HasAttachments" );
					if( hasAttachment != null &&
						hasAttachment.equalsIgnoreCase("true"))
					{
						matches.add(resultNodes[i]);
					}
				}
			}

			if(matches.size() == 0)
				return null;
			// Two items received at the same instant, both with attachments, can't be told apart,
			// so the lookup returns null instead of picking one.
			if(matches.size() > 1)
				return null;

			ctNode = (Node)matches.get(0);
		}

		Object itemObj = searchNode( ctNode, "t:ItemId");

		 if(itemObj != null)
		 {
			Node itemNode = (Node)itemObj;
			NamedNodeMap attribMap = itemNode.getAttributes();
			String wsItemId = attribMap.getNamedItem("Id").getNodeValue();
			String changeKey = attribMap.getNamedItem("ChangeKey").getNodeValue();

			return new String[] {wsItemId, changeKey};
		 }
		 else
			return null;
	}

	/**
	 * Posts a GetItem for the item and collects the Id attribute of each FileAttachment's
	 * AttachmentId under the keyName element. Returns null when no FileAttachment exists.
	 * FileAttachments without an AttachmentId are skipped, so the list can be shorter than the
	 * node count.
	 */
	private ArrayList getAttachmentIDs( String exchangeItemId, String changeKey, String keyName ) throws Exception
	{
		String msg = Exchange2007WebServiceHelper.createGetItemRequest(
			exchangeItemId,
			changeKey,
			null );

		String response = postExchangeRequest(msg);
		Document doc = parseResponseXML(response);
		validateResponse(doc);

		String attachmentPath = "soap:Envelope/soap:Body/" +
			 "m:GetItemResponse/m:ResponseMessages/m:GetItemResponseMessage/m:Items/t:"+keyName+"/t:Attachments/t:FileAttachment";
		Object msgObjs = searchNode(doc, attachmentPath);
		if(msgObjs == null)
			return null;

		Node[] msgNodes = null;

		// A single match is wrapped in a one-element array so one loop handles both result shapes.
		if( msgObjs instanceof Node)
		{
			msgNodes = new Node[1];
			msgNodes[0] = (Node)msgObjs;
		}
		else if( msgObjs instanceof Node[] )
		{
			msgNodes = (Node[])msgObjs;
		}

		if(msgNodes != null)
		{
			ArrayList ids = new ArrayList();
			for( int i=0; i < msgNodes.length; i++)
			{
				Object attachObj = searchNode( msgNodes[i], "t:AttachmentId");

				if(attachObj != null)
				{
					Node attachNode = (Node)attachObj;
					NamedNodeMap attribMap = attachNode.getAttributes();
					ids.add(attribMap.getNamedItem("Id").getNodeValue());
				}

			}
			return ids;
		} //msgNodes != null
		else
			return null;

	}

    /**
     * Posts a GetAttachment for one id and, if several FileAttachment nodes come back, reads only
     * the first. Content, name and MIME type are each set only when present, so a reply without
     * Content leaves the attachment without content or size.
     */
    private ExchangeAttachment getAttachmentContent( String atchId ) throws Exception
	{
		String msg = Exchange2007WebServiceHelper.createGetAttachmentRequest(atchId, null);

		String response = postExchangeRequest(msg);
		Document doc = parseResponseXML(response);
		validateResponse(doc);

		String attachmentPath = "soap:Envelope/soap:Body/" +
			 "m:GetAttachmentResponse/m:ResponseMessages/m:GetAttachmentResponseMessage/m:Attachments/t:FileAttachment";
		Object msgObjs = searchNode(doc, attachmentPath);
		if(msgObjs == null)
			return null;

		Node atchNode = null;
		if( msgObjs instanceof Node)
		{
			atchNode = (Node)msgObjs;
		}
		else if( msgObjs instanceof Node[] )
		{
			atchNode = ((Node[])msgObjs)[0];
		}

		if(atchNode != null)
		{
			ExchangeAttachment attachmentObj = new ExchangeAttachment();
			String contentB64 = getNodeValue( atchNode, "t:Content" );
			if( contentB64 != null)
			{
				byte[] contentBytes = Base64.decode(contentB64);
				attachmentObj.setFileContent( new ByteArrayInputStream( contentBytes ) );
				// Size is the decoded byte count, not the Base64 length: a 4-character unpadded
				// Base64 string decodes to 3 bytes.
				attachmentObj.setFileSize( contentBytes.length );
			}

			String fileName = getNodeValue( atchNode, "t:Name" );
			if(fileName != null)
				attachmentObj.setFileName(fileName);

			String contentType = getNodeValue( atchNode, "t:ContentType" );
			if(contentType != null)
				attachmentObj.setMimeType(contentType);
			return attachmentObj;
		}
		else
			return null;
	}

}

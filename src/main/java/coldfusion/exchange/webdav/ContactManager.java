/*
 * Creates, searches, updates and deletes Exchange contact items over WebDAV, and manages their
 * file attachments. createContact gives a new contact a fresh item URI, and saveContact writes the
 * contact's non-null fields to that URI with a PROPPATCH, then reads back the server's DAV:uid as
 * the contact's id. getContacts turns a ContactFilterInfo into an SQL SEARCH against the contact
 * folder and maps each response to an ExchangeContact through createContactObj. deleteContacts,
 * modifyContacts and the attachment methods first resolve uids to items through getContacts and
 * then act on each item's href, with attachment work handed to AttachmentManager. The static
 * propPatchMethodClass holds the PROPPATCH method class, loaded the first time saveContact runs.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeContact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.methods.SearchMethod;
import org.w3c.dom.NodeList;

/**
 * The connection and loginInfo fields used below are not declared here and come from
 * WebDAVFolderManager, as do getHttpClient, encodeXMLContent, executeWebDAVMethod and
 * deleteAtHref.
 */
public class ContactManager extends WebDAVFolderManager {
	/**
	 * Package-private, so only code in this package can build a manager; the connection is handed
	 * straight to the superclass.
	 */
	ContactManager(WebDAVConnection con) {
		super(con);
	}

	/**
	 * Passing null for both attachment arrays makes the three-argument overload skip its
	 * attachment step.
	 */
	void createContact(ExchangeContact ct) throws Throwable {
		createContact(ct, null, null);
	}

	/**
	 * Order matters: the href must be set before saveContact, because the PROPPATCH is sent to
	 * ct.getHref(), and attachments can only be added once the item exists. Attachments are added
	 * only when both arrays are non-null; if either is null they are skipped without an error.
	 */
	void createContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable{
		ct.setHref(createURI());
	  saveContact(ct);
		
		if(attachedFileNames != null && attachedFileContents != null){
			addAttachments(ct.getHref(), attachedFileNames, attachedFileContents);
		}
	}

  /**
   * Used for both new and modified contacts. Only non-null fields become property elements, so a
   * null field is simply left out of the update. After a status check it reads the item's uid back
   * from the server and stores it in ct's id, so ct is changed in place.
   */
  void saveContact(ExchangeContact ct) throws Throwable {

    // The string ends with "> ", which closes the g:propertyupdate start tag opened in strBody, so
    // these declarations must stay the last thing inside that tag.
    String strXMLNSInfo = "xmlns:g=\"DAV:\" xmlns:e=\"http://schemas.microsoft.com/exchange/\" "
           + "xmlns:mapi=\"http://schemas.microsoft.com/mapi/\" "
           + "xmlns:x=\"xml:\" "
           + "xmlns:cal=\"urn:schemas:calendar:\" "
           + "xmlns:mail=\"urn:schemas:httpmail:\" "
           + "xmlns:c=\"urn:schemas:contacts:\"> ";


      // strNameInfo collects one element per non-null field; every free-text value passes through
      // encodeXMLContent so characters such as < or & cannot break the XML body.
      String strNameInfo = "";
      String tmpStr = null;
      if((tmpStr = ct.getFirstName()) !=null) {
        strNameInfo += "<c:givenName>" + encodeXMLContent(tmpStr) + "</c:givenName>";
      }
      if((tmpStr = ct.getMiddleName()) !=null) {
        strNameInfo += "<c:middlename>" + encodeXMLContent(tmpStr) + "</c:middlename>";
      }
      if((tmpStr = ct.getLastName()) !=null) {
        strNameInfo += "<c:sn>" + encodeXMLContent(tmpStr) + "</c:sn>";
      }
      // The display name is encoded once and written twice, as c:fileas and as mail:subject;
      // createContactObj reads it back from fileas.
      if((tmpStr = ct.getDislpayName()) !=null) {
        tmpStr = encodeXMLContent(tmpStr);
        strNameInfo += "<c:fileas>" + tmpStr + "</c:fileas>";
        strNameInfo += "<mail:subject>" + tmpStr + "</mail:subject>";
      }
      if((tmpStr = ct.getJobTitle()) !=null) {
        strNameInfo += "<c:title>" + encodeXMLContent(tmpStr) + "</c:title>";
      }
      if((tmpStr = ct.getCompany()) !=null) { //o
        strNameInfo += "<c:o>" + encodeXMLContent(tmpStr) + "</c:o>";
      }
      if((tmpStr = ct.getBusinessHomePage()) !=null) { // businesshomepage
        strNameInfo += "<c:businesshomepage>" + encodeXMLContent(tmpStr) + "</c:businesshomepage>";
      }
      if ((tmpStr = ct.getEMail1()) != null) { // email1
        strNameInfo += "<c:email1>" + encodeXMLContent(tmpStr) + "</c:email1>";
      }
      if ((tmpStr = ct.getEMail2()) != null) { // email2
        strNameInfo += "<c:email2>" + encodeXMLContent(tmpStr) + "</c:email2>";
      }
      if ((tmpStr = ct.getEMail3()) != null) { // email3
        strNameInfo += "<c:email3>" + encodeXMLContent(tmpStr) + "</c:email3>";
      }
      if ((tmpStr = ct.getBusinessFax()) != null) { // facsimiletelephonenumber
        strNameInfo += "<c:facsimiletelephonenumber>" + encodeXMLContent(tmpStr) + "</c:facsimiletelephonenumber>";
      }
      // Unlike the text fields, the mailing address type is appended without encodeXMLContent;
      // createContactObj later reads this property back with Integer.parseInt.
      if(ct.getMailingAdressType() != null) {
        strNameInfo += "<c:mailingaddressid>" + ct.getMailingAdressType() + "</c:mailingaddressid>";
      }
      //business address
      if(ct.getBusinessAddress() != null) {
        ContactAddress addr = ct.getBusinessAddress();
        if ((tmpStr = addr.getStreet()) != null) { //street
         strNameInfo += "<c:street>" + encodeXMLContent(tmpStr) + "</c:street>";
        }
        if ((tmpStr = addr.getCity()) != null) { //l
          strNameInfo += "<c:l>" + encodeXMLContent(tmpStr) + "</c:l>";
        }
        if ((tmpStr = addr.getCountry()) != null) { //co
          strNameInfo += "<c:co>" + encodeXMLContent(tmpStr) + "</c:co>";
        }
        if ((tmpStr = addr.getPostalCode()) != null) { //postalcode
          strNameInfo += "<c:postalcode>" + encodeXMLContent(tmpStr) + "</c:postalcode>";
        }
        if ((tmpStr = addr.getState()) != null) { //st
          strNameInfo += "<c:st>" + encodeXMLContent(tmpStr) + "</c:st>";
        }
      }
      //home address
      if(ct.getHomeAddress() != null) {
        ContactAddress addr = ct.getHomeAddress();
        if ((tmpStr = addr.getStreet()) != null) {
         strNameInfo += "<c:homeStreet>" + encodeXMLContent(tmpStr) + "</c:homeStreet>";
        }
        if ((tmpStr = addr.getCity()) != null) {
          strNameInfo += "<c:homeCity>" + encodeXMLContent(tmpStr) + "</c:homeCity>";
        }
        if ((tmpStr = addr.getCountry()) != null) {
          strNameInfo += "<c:homeCountry>" + encodeXMLContent(tmpStr) + "</c:homeCountry>";
        }
        if ((tmpStr = addr.getPostalCode()) != null) {
          strNameInfo += "<c:homePostalCode>" + encodeXMLContent(tmpStr) + "</c:homePostalCode>";
        }
        if ((tmpStr = addr.getState()) != null) {
          strNameInfo += "<c:homeState>" + encodeXMLContent(tmpStr) + "</c:homeState>";
        }
      }
      //other address
      if(ct.getOtherAddress() != null) {
        ContactAddress addr = ct.getOtherAddress();
        if ((tmpStr = addr.getStreet()) != null) {
         strNameInfo += "<c:otherstreet>" + encodeXMLContent(tmpStr) + "</c:otherstreet>";
        }
        if ((tmpStr = addr.getCity()) != null) {
          strNameInfo += "<c:othercity>" + encodeXMLContent(tmpStr) + "</c:othercity>";
        }
        if ((tmpStr = addr.getCountry()) != null) {
          strNameInfo += "<c:othercountry>" + encodeXMLContent(tmpStr) + "</c:othercountry>";
        }
        if ((tmpStr = addr.getPostalCode()) != null) {
          strNameInfo += "<c:otherpostalcode>" + encodeXMLContent(tmpStr) + "</c:otherpostalcode>";
        }
        if ((tmpStr = addr.getState()) != null) {
          strNameInfo += "<c:otherstate>" + encodeXMLContent(tmpStr) + "</c:otherstate>";
        }
      }
      // The business phone is stored as c:telephoneNumber, the name getContacts filters on and
      // createContactObj maps back to setBusinessPhone.
      if((tmpStr = ct.getHomePhone()) !=null) {
        strNameInfo += "<c:homePhone>" + encodeXMLContent(tmpStr) + "</c:homePhone>";
      }
      if((tmpStr = ct.getBusinessPhone()) !=null) {
        strNameInfo += "<c:telephoneNumber>" + encodeXMLContent(tmpStr) + "</c:telephoneNumber>";
      }
      if((tmpStr = ct.getMobilePhone()) !=null) {
        strNameInfo += "<c:mobile>" + encodeXMLContent(tmpStr) + "</c:mobile>";
      }
      if((tmpStr = ct.getPager()) !=null) {
        strNameInfo += "<c:pager>" + encodeXMLContent(tmpStr) + "</c:pager>";
      }
      // The encoded string is split on commas by createCategoriesXML into separate values, e.g.
      // "Work,VIP" becomes <e:keywords-utf8><x:v>Work</x:v><x:v>VIP</x:v></e:keywords-utf8>.
      if((tmpStr = ct.getCategories()) != null) {
				strNameInfo += createCategoriesXML(encodeXMLContent(tmpStr));    
    	}
      // The description is written as htmldescription; on reading, createContactObj fills the
      // description from textdescription and the HTML message from htmldescription.
      if ((tmpStr = ct.getDescription()) != null) {
         strNameInfo += "<mail:htmldescription>" + encodeXMLContent(tmpStr) + "</mail:htmldescription>";
      }
      //other details
      if(ct.getDetails() != null) {
        // The details fields are written only when the ContactOtherDetails object exists; each of
        // its null fields is skipped like the top-level ones.
        ContactOtherDetails dtl = ct.getDetails();

        if ((tmpStr = dtl.getDepartment()) != null) { //department
         strNameInfo += "<c:department>" + encodeXMLContent(tmpStr) + "</c:department>";
        }
        if ((tmpStr = dtl.getAssistant()) != null) { //assistant
          strNameInfo += "<c:secretarycn>" + encodeXMLContent(tmpStr) + "</c:secretarycn>";
        }
        if ((tmpStr = dtl.getManager()) != null) { //manager
          strNameInfo += "<c:manager>" + encodeXMLContent(tmpStr) + "</c:manager>";
        }
        if ((tmpStr = dtl.getNickname()) != null) { //nickname
          strNameInfo += "<c:nickname>" + encodeXMLContent(tmpStr) + "</c:nickname>";
        }
        if ((tmpStr = dtl.getOffice()) != null) { //office
          strNameInfo += "<c:roomnumber>" + encodeXMLContent(tmpStr) + "</c:roomnumber>";
        }
        if ((tmpStr = dtl.getPartner()) != null) { //spouse
          strNameInfo += "<c:spousecn>" + encodeXMLContent(tmpStr) + "</c:spousecn>";
        }
        if ((tmpStr = dtl.getProfession()) != null) { //profession
          strNameInfo += "<c:profession>" + encodeXMLContent(tmpStr) + "</c:profession>";
        }
      }
      if((tmpStr = ct.getOtherPhone()) !=null) {
        strNameInfo += "<c:otherTelephone>" + encodeXMLContent(tmpStr) + "</c:otherTelephone>";
      }
			// contentclass and outlookmessageclass are set on every save, so each item written
			// here carries the person content class and the contact message class whatever fields
			// are present.
			String strBody = "<?xml version=\"1.0\"?>"
	       + "<g:propertyupdate " + strXMLNSInfo
	       + "<g:set> <g:prop>"
	       + "<g:contentclass>urn:content-classes:person</g:contentclass>"
	       + "<e:outlookmessageclass>IPM.Contact</e:outlookmessageclass>"
	       + strNameInfo
	       + "</g:prop></g:set></g:propertyupdate>";
	
    // The ternary loads the PROPPATCH class on the first call and stores it in the static field,
    // so later calls reuse the cached Class object.
    int code = executeWebDAVMethod(propPatchMethodClass == null? (propPatchMethodClass = loadClass("org.apache.webdav.lib.methods.PropPatchMethod")) : propPatchMethodClass, getHttpClient(), ct.getHref(), strBody, true);

		// Statuses from 200 through 300 inclusive count as success, e.g. 207 Multi-Status passes;
		// anything else throws WebDAVExceptions with code 2 and the status.
		if(code < 200 || code > 300){
		  throw new WebDAVExceptions(2, code, null, "Error getting appointments");
		}
		
    	// The uid is assigned by the server, so it is fetched with a separate property lookup on
    	// the item's href; this id is what getContacts matches against DAV:uid. If it comes back
    	// null, code 11 is thrown even though the PROPPATCH has already succeeded.
    	String uid = Utils.findProperty(ct.getHref(), "uid", "DAV:", getHttpClient());
		if(uid == null) {
			throw new WebDAVExceptions(11, null, "Error getting UID of the new contact");
		}
		
		ct.setId(uid);
	}

	/**
	 * The folder URL is wrapped in double quotes because it is placed in the SQL FROM clause,
	 * where a URL must be quoted.
	 */
	private String getContactURL(){
		return "\"" + getContactFolderUrl() + "\"";
	}

	/**
	 * Builds one condition per non-null filter field, ANDs them, and sends the query as a SEARCH
	 * on the contact folder. Text fields match as substrings with LIKE '%value%'. The filter must
	 * not be null, since its getters are called directly. The result is always a new list, which
	 * is empty when nothing matches.
	 */
	public ArrayList getContacts(ContactFilterInfo filter) throws Throwable {
    // The select list is fixed whatever the filter is; two columns carry the aliases categories
    // and receiptTime, which createContactObj matches by those exact names rather than by the
    // property names.
    String selectSql = "select \"urn:schemas:contacts:initials\",\"urn:schemas:contacts:l\",\"DAV:contentclass\",\"urn:schemas:contacts:sn\",\"urn:schemas:contacts:fileas\",\"urn:schemas:contacts:location\",\"urn:schemas:contacts:givenName\",\"urn:schemas:contacts:co\",\"urn:schemas:contacts:facsimiletelephonenumber\",\"urn:schemas:contacts:mailingaddressid\",\"DAV:uid\",\"urn:schemas:contacts:middlename\",\"DAV:isfolder\",\"http://schemas.microsoft.com/exchange/outlookmessageclass\",\"DAV:creationdate\",\"urn:schemas:contacts:l\",\"urn:schemas:contacts:postalcode\",\"urn:schemas:mailheader:subject\",\"urn:schemas:contacts:co\",\"urn:schemas:contacts:st\",\"DAV:ishidden\",\"urn:schemas:httpmail:subject\",\"urn:schemas:contacts:title\",\"urn:schemas:contacts:mailingpostaladdress\",\"urn:schemas:contacts:st\",\"DAV:displayname\",\"DAV:href\",\"urn:schemas:contacts:department\",\"DAV:uid\",\"urn:schemas:contacts:personaltitle\",\"urn:schemas:contacts:o\",\"urn:schemas:contacts:businesshomepage\",\"urn:schemas:contacts:otherstreet\",\"urn:schemas:contacts:otherTelephone\",\"urn:schemas:contacts:telephoneNumber\",\"urn:schemas:contacts:mobile\",\"urn:schemas:contacts:pager\",\"http://schemas.microsoft.com/exchange/keywords-utf8\" as categories,\"urn:schemas:contacts:othermobile\",\"urn:schemas:contacts:homeCity\",\"urn:schemas:contacts:homeStreet\",\"urn:schemas:contacts:facsimiletelephonenumber\",\"urn:schemas:httpmail:hasattachment\",\"urn:schemas:contacts:cn\",\"urn:schemas:httpmail:datereceived\" as receiptTime,\"urn:schemas:contacts:street\",\"urn:schemas:contacts:profession\",\"urn:schemas:httpmail:textdescription\",\"urn:schemas:httpmail:htmldescription\",\"urn:schemas:contacts:othercountry\",\"urn:schemas:contacts:secretarycn\",\"urn:schemas:contacts:otherpostalcode\",\"urn:schemas:contacts:otherTelephone\",\"urn:schemas:contacts:homeCountry\",\"urn:schemas:contacts:othercity\",\"urn:schemas:contacts:manager\",\"urn:schemas:contacts:homeState\",\"urn:schemas:contacts:homePhone\",\"urn:schemas:contacts:roomnumber\",\"urn:schemas:contacts:homePostalCode\",\"urn:schemas:contacts:otherstate\",\"urn:schemas:contacts:postalcode\",\"urn:schemas:contacts:nickname\",\"urn:schemas:contacts:spousecn\",\"urn:schemas:contacts:telephonenumber2\",\"urn:schemas:contacts:email1\",\"urn:schemas:contacts:email2\",\"urn:schemas:contacts:email3\",\"urn:schemas:contacts:postalcode\" ";
    // getContactURL supplies the quoted folder URL, so the scope is the same folder used as the
    // search path below.
    String fromSql = " from " + getContactURL() + " ";
    ArrayList conds = new ArrayList();

    String tmpStr = null;
           // Single quotes are doubled before the value is placed inside a quoted SQL literal,
           // then the whole condition is XML-encoded because it travels inside the d:sql element;
           // e.g. O'Brien becomes LIKE '%O''Brien%' before encoding.
           if ((tmpStr = filter.getFirstName()) != null) {
            conds.add("\"urn:schemas:contacts:givenName\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = filter.getMiddleName()) != null) {
            conds.add("\"urn:schemas:contacts:middlename\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = filter.getLastName()) != null) {
            conds.add("\"urn:schemas:contacts:sn\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = filter.getDislpayName()) != null) {
            conds.add("\"urn:schemas:contacts:fileas\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = filter.getBusinessFax()) != null) {
            conds.add("\"urn:schemas:contacts:facsimiletelephonenumber\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        // The mailing address type is compared with = and without quotes, so it is matched as a
        // number rather than as a substring.
        if (filter.getMailingAdressType() != null) {
            conds.add("\"urn:schemas:contacts:mailingaddressid\" = " + filter.getMailingAdressType());
        }
        if ((tmpStr = filter.getJobTitle()) != null) { //title
          conds.add("\"urn:schemas:contacts:title\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = filter.getCompany()) != null) { //o
          conds.add("\"urn:schemas:contacts:o\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = filter.getBusinessHomePage()) != null) { //businesshomepage
          conds.add("\"urn:schemas:contacts:businesshomepage\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        // Any of the three email filter values is matched against all three email properties, so a
        // value found in email2 still matches a filter set on email1; if several email values are
        // set, each OR group must hold, because groups are joined with AND.
        if((tmpStr = filter.getEMail1()) != null) {
          conds.add("((\"urn:schemas:contacts:email1\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:email2\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:email3\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'))");
        }
        if((tmpStr = filter.getEMail2()) != null) {
          conds.add("((\"urn:schemas:contacts:email1\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:email2\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:email3\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'))");
        }
        if((tmpStr = filter.getEMail3()) != null) {
          conds.add("((\"urn:schemas:contacts:email1\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:email2\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:email3\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'))");
        }
        //business address
      if(filter.getBusinessAddress() != null) {
        ContactAddress addr = filter.getBusinessAddress();
        if ((tmpStr = addr.getStreet()) != null) { //street
         conds.add("\"urn:schemas:contacts:street\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getCity()) != null) { //l
          conds.add("\"urn:schemas:contacts:l\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getCountry()) != null) { //co
          conds.add("\"urn:schemas:contacts:co\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getPostalCode()) != null) { //postalcode
          conds.add("\"urn:schemas:contacts:postalcode\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getState()) != null) { //st
          conds.add("\"urn:schemas:contacts:st\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
      }

      //home address
      if(filter.getHomeAddress() != null) {
        ContactAddress addr = filter.getHomeAddress();
        if ((tmpStr = addr.getStreet()) != null) {
         conds.add("\"urn:schemas:contacts:homeStreet\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getCity()) != null) {
          conds.add("\"urn:schemas:contacts:homeCity\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getCountry()) != null) {
          conds.add("\"urn:schemas:contacts:homeCountry\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getPostalCode()) != null) {
          conds.add("\"urn:schemas:contacts:homePostalCode\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getState()) != null) {
          conds.add("\"urn:schemas:contacts:homeState\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
      }

      //other address
      if(filter.getOtherAddress() != null) {
        ContactAddress addr = filter.getOtherAddress();
        if ((tmpStr = addr.getStreet()) != null) {
         conds.add("\"urn:schemas:contacts:otherstreet\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getCity()) != null) {
          conds.add("\"urn:schemas:contacts:othercity\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getCountry()) != null) {
          conds.add("\"urn:schemas:contacts:othercountry\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getPostalCode()) != null) {
          conds.add("\"urn:schemas:contacts:otherpostalcode\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = addr.getState()) != null) {
          conds.add("\"urn:schemas:contacts:otherstate\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
      }
      if ((tmpStr = filter.getHomePhone()) != null) {
        conds.add("\"urn:schemas:contacts:homePhone\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
      }
      if ((tmpStr = filter.getBusinessPhone()) != null) {
        conds.add("\"urn:schemas:contacts:telephoneNumber\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
      }
      if ((tmpStr = filter.getMobilePhone()) != null) {
        conds.add("\"urn:schemas:contacts:mobile\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
      }
      if ((tmpStr = filter.getPager()) != null) {
        conds.add("\"urn:schemas:contacts:pager\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
      }
      // Each category from Utils.splitString must appear, since the tests are ANDed; e.g. a list
      // of Work and VIP gives ("...keywords-utf8" LIKE '%Work%' AND "...keywords-utf8" LIKE
      // '%VIP%').
      if((tmpStr = filter.getCategories()) != null) {
				String[] cats = null;
				cats = Utils.splitString(tmpStr);
				String tmpCondition = "(";
				for(int i = 0; i < cats.length; i++){
					if(i != 0) tmpCondition += " AND ";
					tmpCondition += "\"http://schemas.microsoft.com/exchange/keywords-utf8\" LIKE '%" + encodeXMLContent(cats[i].replaceAll("'", "''")) + "%'"; 
				}
				tmpCondition += ")";
				conds.add(tmpCondition);
    	}
    	if((tmpStr = filter.getOtherPhone()) != null) {
        conds.add("\"urn:schemas:contacts:otherTelephone\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
      }
      // A single phone number is tested against home, business, mobile and other phone properties,
      // and a match in any one is enough.
      if ((tmpStr = filter.getPhoneNumber()) != null) {
      	conds.add("((\"urn:schemas:contacts:homePhone\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:telephoneNumber\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:mobile\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%') OR (\"urn:schemas:contacts:otherTelephone\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'))");
      }
      if ((tmpStr = filter.getDescription()) != null) {
        conds.add("\"urn:schemas:httpmail:textdescription\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
      }

      //other details
      if(filter.getDetails() != null) {
        ContactOtherDetails dtl = filter.getDetails();

        if ((tmpStr = dtl.getDepartment()) != null) { //department
          conds.add("\"urn:schemas:contacts:department\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = dtl.getAssistant()) != null) { //assistant
          conds.add("\"urn:schemas:contacts:secretarycn\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = dtl.getManager()) != null) { //manager
          conds.add("\"urn:schemas:contacts:manager\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = dtl.getNickname()) != null) { //nickname
          conds.add("\"urn:schemas:contacts:nickname\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = dtl.getOffice()) != null) { //office
          conds.add("\"urn:schemas:contacts:roomnumber\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = dtl.getPartner()) != null) { //spouse
          conds.add("\"urn:schemas:contacts:spousecn\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
        if ((tmpStr = dtl.getProfession()) != null) { //profession
          conds.add("\"urn:schemas:contacts:profession\" LIKE '%" + encodeXMLContent(tmpStr.replaceAll("'", "''")) + "%'");
        }
      }

		// uids is declared outside the block so the response loop below can check results against
		// the same list; it stays null when no id filter is set.
		String[] uids = null;
		if((tmpStr = filter.getId()) != null) {
			uids = Utils.splitString(tmpStr);
			// Uid conditions are ORed and use exact equality, so a query for two uids returns
			// items with either one.
			String tmpCondition = "(";
			for(int i = 0; i < uids.length; i++){
				if(i != 0) tmpCondition += " OR ";
				tmpCondition += "\"DAV:uid\" = '" + encodeXMLContent(uids[i].replaceAll("'", "''")) + "'"; 
			}
			conds.add(tmpCondition + ")");
		}
    // With no conditions, whereSql stays empty and the query returns every item the SEARCH finds
    // in the contact folder; otherwise the conditions are ANDed, e.g. a first and last name give
    // one AND between two LIKE tests.
    String whereSql = "";
    if(conds.size() > 0) {
			for(int i = 0; i < conds.size(); i++) {
				if(i != 0) whereSql += " AND ";
				whereSql += conds.get(i).toString() + " ";
			}
			whereSql = " where " + whereSql;
    }
    
    String sql = selectSql + fromSql + whereSql;
    // The SQL text is wrapped in a DAV searchrequest body, which is why the values were
    // XML-encoded above.
    String xmlSql = "<?xml version=\"1.0\"?>"
        + "<d:searchrequest xmlns:d=\"DAV:\"><d:sql> "
        + sql
        + "</d:sql> "
        + "</d:searchrequest> ";
    String searchPath = getContactFolderUrl();
    SearchMethod method = new SearchMethod(searchPath, xmlSql);
    // Depth 1 limits the search to items directly inside the contact folder.
    method.setRequestHeader(new Header("Depth", "1"));
    method.setRequestHeader(new Header("Translate", "f"));
		// A maxRows of -1 means no limit and sends no Range header; otherwise the range is
		// zero-based and inclusive, e.g. maxRows 10 gives rows=0-9.
		if(filter.getMaxRows() != -1) method.setRequestHeader(new Header("Range", "rows=0-" + (filter.getMaxRows() - 1)));
    
    HttpClient client = getHttpClient();
    int code = client.executeMethod(method);
		// The same 200 through 300 status window as saveContact decides success, with code 2 on
		// failure.
		if(code < 200 || code > 300) throw new WebDAVExceptions(2, code, null, "Error getting mail messages");
		    
		Enumeration enm = method.getResponses();
    ArrayList contacts = new ArrayList();
    // Each response entity becomes a contact; when an id filter was given, a contact is kept only
    // if its id equals one of the requested uids exactly with String.equals, on top of the
    // server-side DAV:uid condition.
    while (enm.hasMoreElements()) {
    	Object obj = enm.nextElement();
    	ResponseEntity entity = (ResponseEntity)obj;
    	ExchangeContact contact = createContactObj(entity);
    	if(contact == null) continue;
    	boolean uidFound = false;
    	if(uids != null) { //check for uids, if there are any
	    	for(int i = 0; i < uids.length; i++) {
	    		if(uids[i].equals(contact.getId())) {
	    			uidFound = true;
	    			break;
	    		}
	    	}
    	}else uidFound = true;
    	if(uidFound)	contacts.add(contact);
    }
    return contacts;
	}
  /**
   * Walks every returned property and routes it by local name, mostly case-insensitively, to a
   * setter on a new contact. Properties with a null or empty value are skipped. The three
   * addresses and the details object are created only when the first of their properties arrives,
   * so a contact with no such properties keeps them null.
   */
  private ExchangeContact createContactObj(ResponseEntity entity) {
    ExchangeContact ct = new ExchangeContact();
    Enumeration propertyEnum = entity.getProperties();
    ContactAddress businessAddress = null;
    ContactAddress homeAddress = null;
    ContactAddress otherAddress = null;
    ContactOtherDetails details = null;
    while (propertyEnum.hasMoreElements()) {
      BaseProperty prop = (BaseProperty) propertyEnum.nextElement();
      String propName = prop.getLocalName();
      String propValue = prop.getPropertyAsString();
      if (propValue == null || propValue.length() == 0) continue;

      // The if-else chain stops at the first matching name, so for a name tested twice only the
      // earlier branch ever runs.
      if(propName.equalsIgnoreCase("l")) {
        businessAddress = businessAddress == null? new ContactAddress(): businessAddress;
        businessAddress.setCity (propValue);
      } else if(propName.equalsIgnoreCase("sn")) {
        ct.setLastName (propValue);
      } else if (propName.equals("receiptTime")) {
        ct.setTimeReceived(Utils.exchangeToLocalDate(propValue));
      } else if (propName.equalsIgnoreCase("fileas")) {
       ct.setDislpayName(propValue);
      } else if (propName.equalsIgnoreCase("location")) {
       ct.setLocation(propValue);
      } else if(propName.equalsIgnoreCase("givenName")) {
       ct.setFirstName (propValue);
      } else if(propName.equalsIgnoreCase("facsimiletelephonenumber")) {
       ct.setBusinessFax (propValue);
      } else if(propName.equalsIgnoreCase("mailingaddressid")) {
       // The value is parsed as an int; a non-numeric value throws NumberFormatException, which
       // ends the whole getContacts call.
       ct.setMailingAdressType (Integer.parseInt(propValue));
      } else if(propName.equalsIgnoreCase("co")) {
        businessAddress = businessAddress == null? new ContactAddress(): businessAddress;
        businessAddress.setCountry (propValue);
      } else if(propName.equalsIgnoreCase("middlename")) {
        ct.setMiddleName (propValue);
      } else if(propName.equalsIgnoreCase("l")) {
        ct.setLastName (propValue);
      } else if(propName.equalsIgnoreCase("postalcode")) {
        businessAddress = businessAddress == null? new ContactAddress(): businessAddress;
        businessAddress.setPostalCode (propValue);
      } else if(propName.equalsIgnoreCase("title")) {
        ct.setJobTitle (propValue);
      } else if(propName.equalsIgnoreCase("st")) {
        businessAddress = businessAddress == null? new ContactAddress(): businessAddress;
        businessAddress.setState (propValue);
      } else if(propName.equalsIgnoreCase("department")) {
      	details = details == null?new ContactOtherDetails(): details;
        details.setDepartment (propValue);
      } else if(propName.equalsIgnoreCase("uid")) {
        ct.setId (propValue);
      } else if(propName.equalsIgnoreCase("personaltitle")) {
        ct.setPersonalTitle (propValue);
      } else if(propName.equalsIgnoreCase("o")) {
        ct.setCompany (propValue);
      } else if(propName.equalsIgnoreCase("street")) {
        businessAddress = businessAddress == null? new ContactAddress(): businessAddress;
        businessAddress.setStreet(propValue);
      } else if(propName.equalsIgnoreCase("businesshomepage")) {
        ct.setBusinessHomePage (propValue);
      } else if(propName.equalsIgnoreCase("otherstreet")) {
        otherAddress = otherAddress == null? new ContactAddress(): otherAddress;
        otherAddress.setStreet (propValue);
      } else if(propName.equalsIgnoreCase("telephoneNumber")) {
        ct.setBusinessPhone (propValue);
      } else if(propName.equalsIgnoreCase("mobile")) {
        ct.setMobilePhone (propValue);
      } else if(propName.equalsIgnoreCase("pager")) {
        ct.setPager (propValue);
      } else if(propName.equals("categories")) {
        // The categories value is read from the child elements of the property rather than from
        // propValue: the text of each child's first node is joined with commas, e.g. two children
        // Work and VIP give "Work,VIP". Children with no text node add nothing, and if there are
        // no children the categories are left unset.
        NodeList nodeList = prop.getElement().getChildNodes();
        if(nodeList.getLength() != 0) {
          String categories="";
          for(int i = 0; i < nodeList.getLength(); i++) {
              if(nodeList.item(i).getFirstChild() != null) {
                if(i != 0) categories += ",";
                categories += nodeList.item(i).getFirstChild().getNodeValue();
              }
          }
          ct.setCategories(categories);
        }
      } else if(propName.equalsIgnoreCase("homeCity")) {
        homeAddress = homeAddress == null? new ContactAddress(): homeAddress;
        homeAddress.setCity(propValue);
      } else if(propName.equalsIgnoreCase("homeStreet")) {
        homeAddress = homeAddress == null? new ContactAddress(): homeAddress;
        homeAddress.setStreet(propValue);
      } else if(propName.equalsIgnoreCase("hasattachment")) {
        // The hasattachment text is converted by the inherited stringToBoolean.
        ct.setHasAttachment(stringToBoolean(propValue));
      } else if(propName.equalsIgnoreCase("profession")) {
        details = details == null? new ContactOtherDetails(): details;
        details.setProfession(propValue);
      } else if(propName.equalsIgnoreCase("textdescription")) {
        ct.setMessage(propValue);
        ct.setDescription(propValue);
      } else if(propName.equalsIgnoreCase("htmldescription")) {
        ct.setHtmlMessage(propValue);
      } else if(propName.equalsIgnoreCase("othercountry")) {
        otherAddress = otherAddress == null? new ContactAddress(): otherAddress;
        otherAddress.setCountry(propValue);
      } else if(propName.equalsIgnoreCase("otherpostalcode")) {
        otherAddress = otherAddress == null? new ContactAddress(): otherAddress;
        otherAddress.setPostalCode(propValue);
      } else if(propName.equalsIgnoreCase("homeCountry")) {
        homeAddress = homeAddress == null? new ContactAddress(): homeAddress;
        homeAddress.setCountry(propValue);
      } else if(propName.equalsIgnoreCase("othercity")) {
        otherAddress = otherAddress == null? new ContactAddress(): otherAddress;
        otherAddress.setCity(propValue);
      } else if(propName.equalsIgnoreCase("manager")) {
        details = details == null? new ContactOtherDetails(): details;
        details.setManager(propValue);
      } else if(propName.equalsIgnoreCase("homeState")) {
        homeAddress = homeAddress == null? new ContactAddress(): homeAddress;
        homeAddress.setState(propValue);
      } else if(propName.equalsIgnoreCase("roomnumber")) {
        details = details == null? new ContactOtherDetails(): details;
        details.setOffice(propValue);
      } else if(propName.equalsIgnoreCase("homePostalCode")) {
        homeAddress = homeAddress == null? new ContactAddress(): homeAddress;
        homeAddress.setPostalCode(propValue);
      } else if(propName.equalsIgnoreCase("otherstate")) {
        otherAddress = otherAddress == null? new ContactAddress(): otherAddress;
        otherAddress.setState(propValue);
      } else if(propName.equalsIgnoreCase("nickname")) {
        details = details == null? new ContactOtherDetails(): details;
        details.setNickname(propValue);
      } else if(propName.equalsIgnoreCase("spousecn")) {
        details = details == null? new ContactOtherDetails(): details;
        details.setPartner(propValue);
      } else if(propName.equalsIgnoreCase("secretarycn")) {
        details = details == null? new ContactOtherDetails(): details;
        details.setAssistant(propValue);
      } else if(propName.equalsIgnoreCase("email1")) {
        ct.setEMail1(propValue);
      } else if(propName.equalsIgnoreCase("email2")) {
        ct.setEMail2(propValue);
      } else if(propName.equalsIgnoreCase("email3")) {
        ct.setEMail3(propValue);
      } else if(propName.equalsIgnoreCase("href")) {
        ct.setHref(propValue);
      } else if(propName.equalsIgnoreCase("otherTelephone")) {
        ct.setOtherPhone(propValue);
      } else if(propName.equalsIgnoreCase("homePhone")) {
        ct.setHomePhone(propValue);
      }
    }
    // Each part is attached only if at least one of its properties was present, which keeps null
    // meaning "no data" as saveContact also assumes.
    if(businessAddress != null) {
      ct.setBusinessAddress(businessAddress);
    }
    if(homeAddress != null) {
      ct.setHomeAddress(homeAddress);
    }
    if(otherAddress != null) {
      ct.setOtherAddress(otherAddress);
    }
    if(details != null) {
      ct.setDetails(details);
    }    
    return ct;
  }
  /**
   * The uids are joined with commas into a single id filter, resolved through getContacts, and
   * each returned item is deleted by href. A null array does nothing. If no item matches, code 4
   * is thrown; if only some match, those are deleted and the rest are ignored without an error.
   */
  public void deleteContacts(String[] uids) throws Throwable {
    if(uids == null) return;
    ContactFilterInfo filterInfo = new ContactFilterInfo();
		String uidFilter = "";
		for(int i = 0; i < uids.length; i++) {
			if(i != 0) uidFilter += ",";
			uidFilter += uids[i];
		}
		filterInfo.setId(uidFilter);
		ArrayList cts = getContacts(filterInfo);
		if(cts == null || cts.size() == 0) throw new WebDAVExceptions(4, null, "UID not found");
		Iterator it = cts.iterator();
		while(it.hasNext()){
			ExchangeContact ct = (ExchangeContact)it.next();
			deleteContact(ct.getHref());
		}
	}
  /**
   * Attachments are removed before the item itself; any failure while removing them is caught and
   * ignored, so the item is still deleted afterwards through deleteAtHref.
   */
  public void deleteContact(String href) throws Throwable {
		try {
			AttachmentManager atchMgr = new AttachmentManager(connection);
			atchMgr.deleteAttachmentsFor(href);
		} catch (Throwable t) {
		}
		deleteAtHref(href);
	}

	/**
	 * The item name is the mailbox name, "_contact_", the current time in milliseconds and ".eml",
	 * e.g. mailbox box at 12345 ms gives <folder>/box_contact_12345.eml.
	 */
	private String createURI() {
		String strContactItem = loginInfo.getMailBoxName() + "_contact_"
				+ Calendar.getInstance().getTimeInMillis() + ".eml";
		return getContactFolderUrl() + "/" + strContactItem;
	}

	/**
	 * Resolves the uids like deleteContacts, passes ct to each stored contact's setNonNullValues,
	 * and saves the stored copy back to its own href. Null uids or a null ct does nothing, and no
	 * match throws code 4.
	 */
	public void modifyContacts(String[] uids, ExchangeContact ct) throws Throwable {
		if(uids == null || ct == null) return;
    ContactFilterInfo filterInfo = new ContactFilterInfo();
		String uidFilter = "";
		for(int i = 0; i < uids.length; i++) {
			if(i != 0) uidFilter += ",";
			uidFilter += uids[i];
		}
		filterInfo.setId(uidFilter);
		ArrayList cts = getContacts(filterInfo);
		if(cts == null || cts.size() == 0) throw new WebDAVExceptions(4, null, "UID not found");
		Iterator it = cts.iterator();
		while(it.hasNext()){
			ExchangeContact oldCt = (ExchangeContact)it.next();
			oldCt.setNonNullValues(ct);
			// When ct has no href it takes the first matched item's href; after that ct's href is
			// no longer null, so later matches leave it alone. modifyContact needs this href to
			// add attachments.
			if(ct.getHref() == null) ct.setHref(oldCt.getHref());
			// saveContact also re-reads the uid, so each stored copy gets its id refreshed from
			// the server.
			saveContact(oldCt);
		}
	}
	
	/**
	 * The contact's own id is the only uid looked up; attachments go to ct.getHref(), which
	 * modifyContacts has filled from the found item when ct had none.
	 */
	public void modifyContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable{
		modifyContacts(new String[]{ct.getId()}, ct);
		if(attachedFileNames != null && attachedFileContents != null){
			addAttachments(ct.getHref(), attachedFileNames, attachedFileContents);
		}
	}

	/**
	 * Returns the first match only; with no match it throws code 4 with the uid in the message.
	 */
	private ExchangeContact getContact(String uid) throws Throwable {
ContactFilterInfo filterInfo = new ContactFilterInfo();
		filterInfo.setId(uid);
		ArrayList contacts = getContacts(filterInfo);
		if(contacts.size() == 0) throw new WebDAVExceptions(4, "UID " + uid + " not found");
		return (ExchangeContact) contacts.get(0);
	}

	/**
	 * A null href does nothing, so the AttachmentManager is never created for an item without an
	 * address.
	 */
	public void addAttachments(String href, String[] fileNames, Object[] contents) throws Throwable{
		if(href == null) return;
		AttachmentManager atchMgr = new AttachmentManager(connection);
		atchMgr.createAttachments(href, fileNames, contents);
	}

	/**
	 * A null uid returns null rather than throwing; deleteAttachments treats that null as nothing
	 * to delete. An unknown uid throws from getContact.
	 */
	public ArrayList getAttachments(String uid, boolean getContent) throws Throwable {
		if(uid == null) return null;
		ExchangeContact ct = getContact(uid);
		AttachmentManager atchMgr = new AttachmentManager(connection);
		return atchMgr.getAttachments(ct, getContent, null);
	}

	/**
	 * Attachments are listed with false for getContent; a null fileNames array deletes every
	 * attachment, otherwise only attachments whose name equals one of the given names exactly are
	 * deleted.
	 */
	public void deleteAttachments(String uid, String[] fileNames) throws Throwable{
		ArrayList atchmts = getAttachments(uid, false);
		if(atchmts == null) return;
		Iterator it = atchmts.iterator();
		while(it.hasNext()){
			ExchangeAttachment atch = (ExchangeAttachment)it.next();
			String fileName = atch.getFileName();
			if(fileNames != null) {
  			for(int i = 0; i < fileNames.length; i++) {
  				if(fileName.equals(fileNames[i])) {
  					deleteAtHref(atch.getHref());
  					break;
  				}
  			}
  		}else{
  			deleteAtHref(atch.getHref());
  		}
		}
	}
	/**
	 * Static, so one cached PROPPATCH class is shared by every ContactManager; it stays null until
	 * the first saveContact call fills it through loadClass.
	 */
	static Class propPatchMethodClass;
	/**
	 * Splits on commas with StringTokenizer, which drops empty tokens and does not trim, so
	 * "Work,,VIP" gives two values and " VIP" keeps its space. When there are no tokens, e.g. a
	 * string of only commas, a single empty x:v is written. A null input returns null.
	 */
	private String createCategoriesXML(String categories) {
		if(categories == null) return null;
		StringTokenizer tokenizer = new StringTokenizer(categories, ",");
		String categoriesXml = "<e:keywords-utf8>";
		if(tokenizer.countTokens() > 0){
			while(tokenizer.hasMoreTokens()){
				categoriesXml += "<x:v>" + tokenizer.nextToken() + "</x:v>";
			}
		}else{
			categoriesXml += "<x:v></x:v>";
		}
		categoriesXml += "</e:keywords-utf8>";
		return categoriesXml;
	}
	/**
	 * ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked Error, so the
	 * ternary in saveContact needs no try block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

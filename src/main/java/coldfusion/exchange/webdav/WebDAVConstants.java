/*
 * Collects the bare double-quote character and a set of WebDAV property names from the DAV and
 * urn:schemas namespaces, each already wrapped in double quotes.
 */
package coldfusion.exchange.webdav;

/**
 * Interface fields are implicitly public static final, so classes that implement it can use these
 * names without qualification.
 */
public interface WebDAVConstants {
	String str_quote = "\"";
	String col_href = "\"DAV:href\"";
	String col_status = "\"DAV:status\"";
	String col_propstat = "\"DAV:propstat\"";
	/**
	 * The name col_guid holds the DAV id property.
	 */
	String col_guid = "\"DAV:id\"";
	String col_subject = "\"urn:schemas:mailheader:subject\"";
	String col_fromId = "\"urn:schemas:mailheader:from\"";
	String col_toId = "\"urn:schemas:mailheader:to\"";
	String col_sender = "\"urn:schemas:mailheader:sender\"";
    String col_priority = "\"urn:schemas:mailheader:priority\"";
	String col_id = "\"urn:schemas:mailheader:message-id\"";
    String col_ccId = "\"urn:schemas:mailheader:cc\"";
	String col_sensitivity = "\"urn:schemas:mailheader:sensitivity\"";
	String col_importance = "\"urn:schemas:mailheader:importance\"";
	String col_txtMessage = "\"urn:schemas:httpmail:textdescription\"";
    String col_hasAttachment = "\"urn:schemas:httpmail:hasattachment\"";
	String col_startDate = "\"urn:schemas:calendar:dtstart\"";
	String col_endDate = "\"urn:schemas:calendar:dtend\"";
	String col_duration = "\"urn:schemas:calendar:duration\"";
	String col_location = "\"urn:schemas:calendar:location\"";
	String col_organizer = "\"urn:schemas:calendar:organizer\"";
	/**
	 * Despite its name, col_resources holds the mail-header bcc property, not a calendar one.
	 */
	String col_resources = "\"urn:schemas:mailheader:bcc\"";
	String col_calUid = "\"urn:schemas:calendar:uid\"";
    String col_allDayEvent = "\"urn:schemas:calendar:alldayevent\"";
    String col_private = "\"urn:schemas:calendar:private\"";  
}

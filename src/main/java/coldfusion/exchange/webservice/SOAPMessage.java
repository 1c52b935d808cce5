/*
 * Holds one envelope and an encoding name. toString puts an XML declaration naming that encoding
 * in front of the envelope text. The encoding is only written into the declaration; no bytes are
 * encoded here.
 */
package coldfusion.exchange.webservice;

public class SOAPMessage {

	public SOAPEnvelope envelope = new SOAPEnvelope();

	public String messageEncoding = "UTF-8";

	public SOAPMessage() {
	}

	/**
	 * A null encoding keeps the UTF-8 default.
	 */
	public SOAPMessage(String encoding){
		if(encoding != null)
			this.messageEncoding = encoding;
	}
	
	public SOAPEnvelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(SOAPEnvelope envelope) {
		this.envelope = envelope;
	}

	public String getMessageEncoding() {
		return messageEncoding;
	}

	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}

	/**
	 * Appends to the children of the envelope's current body, so elements print in the order they
	 * are added.
	 */
	public void addMessageElement(XMLElement element) {
		envelope.getBody().addChildElement(element);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"");
		buf.append(messageEncoding);
		buf.append("\"?>");
		buf.append("\n");
		buf.append(envelope.toString());
		return buf.toString();
	}

}

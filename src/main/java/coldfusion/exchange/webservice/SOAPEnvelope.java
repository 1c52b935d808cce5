/*
 * Represents a SOAP 1.1 envelope that declares the envelope, XML Schema and schema-instance
 * namespaces. toString prints the start tag, then the header and the body each followed by a
 * newline, skipping either one when null, then the end tag. It ignores the inherited child list
 * and value, so content must be placed in the body.
 */
package coldfusion.exchange.webservice;

public class SOAPEnvelope extends XMLElement {
	private SOAPHeader header = new SOAPHeader();
	private SOAPBody body = new SOAPBody();

	public SOAPEnvelope() {
		StringBuffer elementStart = new StringBuffer();
		elementStart.append("<soapenv:Envelope ");
		elementStart.append(
			"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		elementStart.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
		elementStart.append(
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		// The tags are stored in the inherited fields so that getElementStart and getElementEnd
		// supply them to toString.
		setElementStart(elementStart.toString());
		setElementEnd("</soapenv:Envelope>");

	}

	public String toString() {
		StringBuffer buf = new StringBuffer(getElementStart());
		buf.append("\n");

		if (header != null) {
			buf.append(header.toString());
			buf.append("\n");

		}

		if (body != null) {
			buf.append(body.toString());
			buf.append("\n");
		}

		buf.append(getElementEnd());
		return buf.toString();
	}

	public SOAPBody getBody() {
		return body;
	}

	public void setBody(SOAPBody body) {
		this.body = body;
	}

	public SOAPHeader getHeader() {
		return header;
	}

	public void setHeader(SOAPHeader header) {
		this.header = header;
	}

}

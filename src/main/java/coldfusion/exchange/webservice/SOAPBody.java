package coldfusion.exchange.webservice;

/**
 * The soapenv:Body of a request; SOAPMessage adds the operation element to it.
 */
public class SOAPBody extends XMLElement {

    public SOAPBody() {
        super("<soapenv:Body>", "</soapenv:Body>", null);
    }
}

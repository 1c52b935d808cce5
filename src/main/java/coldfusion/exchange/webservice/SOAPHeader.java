package coldfusion.exchange.webservice;

/**
 * The soapenv:Header of a request; its children are header entries.
 */
public class SOAPHeader extends XMLElement {

    public SOAPHeader() {
        super("<soapenv:Header>", "</soapenv:Header>", null);
    }
}

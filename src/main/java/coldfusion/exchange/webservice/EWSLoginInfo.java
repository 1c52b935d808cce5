/*
 * Builds the EWS endpoint URL and the form-based logon URL from the protocol, host and port held
 * in the inherited login settings.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeLoginInfo;

/**
 * EWSLoginInfo For handling provisioning urls for WS Exchange.
 */
public class EWSLoginInfo extends ExchangeLoginInfo {

    private static final String EWS_EXCHANGE_ASMX = "/ews/Exchange.asmx";

    public EWSLoginInfo(final String serverVersion) {
        setExchangeVersion(serverVersion); 
    }

    @Override
    public String getExchangeUrl() {
        StringBuilder buf = new StringBuilder(getProtocol());
        buf.append("://");
        buf.append(getExchangeHost());
        int port = getPort();
        if (port != -1) {
            buf.append(":" + port);
        }
        buf.append(EWS_EXCHANGE_ASMX);
        return buf.toString();
    }

    @Override
    public String getUrlForFormedBasedAuthentication() {
        // A configured form-based URL wins; otherwise the same scheme, host and port are joined
        // with the OWA logon page path.
        if (getFormBasedAuthenticationUrl()!= null) {
            return getFormBasedAuthenticationUrl();
        } else {
            StringBuilder buf = new StringBuilder(getProtocol());        
            buf.append("://");
            buf.append(getExchangeHost());
            int port = getPort();
            if (port != -1) {
                buf.append(":" + port);
            }
            buf.append("/owa/auth/logon.aspx");
            return buf.toString();
        }

    }

}

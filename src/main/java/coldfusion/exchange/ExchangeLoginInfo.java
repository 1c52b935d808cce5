package coldfusion.exchange;

/**
 * Where and as whom a connection to an Exchange server logs in. Ports of -1 mean "not set", so
 * the protocol's default applies. The WebDAV and web service logins build their URLs from it.
 */
public abstract class ExchangeLoginInfo {
    private String mailId;
    private String userPassword;
    private String exchangeHost;
    private String domainName;
    private String protocol = "http";
    private int port = -1;
    private String proxyHost;
    private int proxyPort = -1;
    private String mailBoxName;
    private boolean formBasedAuthentication = false;
    private String formBasedAuthenticationUrl;
    private String exchangeVersion;

    /** The URL of the mailbox or service that requests go to. */
    public abstract String getExchangeUrl();

    /** The URL the form-based login posts to. */
    public abstract String getUrlForFormedBasedAuthentication();

    public String getMailId() {
        return mailId;
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getExchangeHost() {
        return exchangeHost;
    }

    public void setExchangeHost(String exchangeHost) {
        this.exchangeHost = exchangeHost;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /** Without a mailbox name of its own, the mail id's part after a backslash ("DOMAIN\\user"). */
    public String getMailBoxName() {
        if (mailBoxName == null && mailId != null) {
            int index = mailId.indexOf('\\');
            return index >= 0 ? mailId.substring(index + 1) : mailId;
        }
        return mailBoxName;
    }

    public void setMailBoxName(String mailBoxName) {
        this.mailBoxName = mailBoxName;
    }

    public boolean isFormBasedAuthentication() {
        return formBasedAuthentication;
    }

    public void setFormBasedAuthentication(boolean formBasedAuthentication) {
        this.formBasedAuthentication = formBasedAuthentication;
    }

    public String getFormBasedAuthenticationUrl() {
        return formBasedAuthenticationUrl;
    }

    public void setFormBasedAuthenticationUrl(String formBasedAuthenticationUrl) {
        this.formBasedAuthenticationUrl = formBasedAuthenticationUrl;
    }

    /** The server version asked for, e.g. "2007"; null for the default. */
    public String getExchangeVersion() {
        return exchangeVersion;
    }

    public void setExchangeVersion(String exchangeVersion) {
        this.exchangeVersion = exchangeVersion;
    }
}

/*
 * Holds the connection settings for an Exchange WebDAV session and derives from them the mailbox
 * URL, the forms-authentication URL and the mailbox name. By default the fields give http, no
 * port, no proxy, an English server and the "exchange" application name. The URL builders read the
 * fields at call time, so the setters take effect only on URLs built after them. Two instances are
 * equal when they name the same account, password and mailbox on the same host.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeLoginInfo;

import java.util.Map;

public class WebDAVLoginInfo extends ExchangeLoginInfo {
    private String mailId;
    private String exchangeHost;
    private String userPassword;
    private String domainName;
    private String proxyHost;
    /**
     * For both ports, -1 means unset. With that value, WebDAVFolderManager sets no proxy and the
     * URL builders write no ":port".
     */
    private int proxyPort = -1;
    private String protocol = "http";
    private int port = -1;
    
    /**
     * Null until it is set or first read; on first read, getMailBoxName derives it from mailId.
     */
    private String mailBoxName = null;
    /**
     * isEnglishExchangeServer compares this against "english" ignoring case.
     */
    private String exchangeServerLanguage = "english";
    private boolean formBasedAuthentication = false;
    private String exchangeAppName = "exchange";
    private String formBasedAuthenticationUrl = null;
    private Map folderNameMapping = null;
    
    public int getPort(){
        return port;
    }
    
    public String getProtocol(){
        return protocol;
    }
    
    public String getProxyHost(){
        return proxyHost;
    }
    
    public int getProxyPort(){
        return proxyPort;
    }
    
    public void setPort(int port){
        this.port = port;
    }
    
    public void setProtocol(String protocol){
        this.protocol = protocol;
    }
    
    public void setProxyHost(String proxyHost){
        this.proxyHost = proxyHost;
    }
    
    public void setProxyPort(int proxyPort){
        this.proxyPort = proxyPort;
    }
    
    /**
     * Compares domain, host, mail id and mailbox name ignoring case, and password exactly. Protocol,
     * ports, proxy and language do not affect equality.
     */
    public boolean equals(Object obj){
        if(obj == null){
            return false;
        }
        if(!(obj instanceof WebDAVLoginInfo)){
            return false;
        }
        WebDAVLoginInfo info = (WebDAVLoginInfo)obj;
        
        // A null domain on both sides counts as equal. Any other compared field that is null on
        // the argument's side throws NullPointerException instead of returning false.
        if(info.getDomainName() == null ? this.getDomainName() != null : !info.getDomainName().equalsIgnoreCase(this.getDomainName())){
            return false;
        }
        
        if(!info.getExchangeHost().equalsIgnoreCase(this.getExchangeHost())){
            return false;
        }
        
        if(!info.getMailId().equalsIgnoreCase(this.getMailId())){
            return false;
        }
        
        if(!info.getUserPassword().equals(this.getUserPassword())){
            return false;
        }
        
        // Calling getMailBoxName fills in a mailbox derived from mailId on either object as a side
        // effect.
        if(!info.getMailBoxName().equalsIgnoreCase(this.getMailBoxName())){
            return false;
        }
        
        return true;
    }
    
    public String getDomainName() {
        return domainName;
    }

    
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    
    public String getExchangeHost() {
        return exchangeHost;
    }

    
    public void setExchangeHost(String exchangeHost) {
        this.exchangeHost = exchangeHost;
    }

    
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
    
    public String getExchangeUrl(){
        StringBuffer buf = new StringBuffer(protocol);
        buf.append("://");
        buf.append(this.exchangeHost);
        if(port != -1){
            buf.append(new StringBuffer().append(":").append(port).toString());
        }
        buf.append(new StringBuffer().append("/").append(getExchangeAppName()).append("/").toString());
        buf.append(getMailBoxName());
        return buf.toString();
    }
    
    public String getUrlForFormedBasedAuthentication(){
        if(getFormBasedAuthenticationUrl() != null){
            return getFormBasedAuthenticationUrl();
        }
        StringBuffer buf = new StringBuffer(protocol);
        buf.append("://");
        buf.append(this.exchangeHost);
        if(port != -1){
            buf.append(new StringBuffer().append(":").append(port).toString());
        }
        buf.append("/exchweb/bin/auth/owaauth.dll/");
        return buf.toString();
    }
    
    public String getMailBoxName(){
        if(this.mailBoxName == null){
            this.mailBoxName = this.mailId;
            int index = -1;
            if((index = mailBoxName.indexOf('\\')) >= 0){
                mailBoxName = mailBoxName.substring(index+1);
            }
        }
        return mailBoxName;
    }
    
    public void setMailBoxName(String mailBoxName){
        this.mailBoxName = mailBoxName;
    }
    
    public String getExchangeServerLanguage(){
        return this.exchangeServerLanguage;
    }
    
    public void setExchangeServerLanguage(String exchangeServerLanguage){
        // A null language is ignored and the previous value is kept. Surrounding spaces are
        // trimmed, so " English " still counts as English.
        if(exchangeServerLanguage != null){
            this.exchangeServerLanguage = exchangeServerLanguage.trim();
        }
    }
    
    // Maps english folder names like 'contacts' to the names the folders have on a
    // non english exchange server.
    public Map getFolderNameMapping(){
        return this.folderNameMapping;
    }
    
    /**
     * The map reference is stored as given. WebDAVFolderManager's constructor lower-cases its keys
     * when it builds the URL mapping.
     */
    public void setFolderNameMapping(Map nameMap){
        this.folderNameMapping = nameMap;
    }
    
    public boolean isEnglishExchangeServer(){
        if(getExchangeServerLanguage().equalsIgnoreCase("english")){
            return true;
        }
        return false;
    }

    
    public boolean isFormBasedAuthentication() {
        return formBasedAuthentication;
    }

    
    public void setFormBasedAuthentication(boolean formBasedAuthentication) {
        this.formBasedAuthentication = formBasedAuthentication;
    }

    
    public String getExchangeAppName() {
        return exchangeAppName;
    }

    
    public void setExchangeAppName(String excahngeAppName) {
        this.exchangeAppName = excahngeAppName;
    }

    
    public String getFormBasedAuthenticationUrl() {
        return formBasedAuthenticationUrl;
    }

    
    public void setFormBasedAuthenticationUrl(String formBasedAuthenticationUrl) {
        this.formBasedAuthenticationUrl = formBasedAuthenticationUrl;
    }

}

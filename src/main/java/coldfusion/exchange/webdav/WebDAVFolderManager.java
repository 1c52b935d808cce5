/*
 * Resolves the URLs of a mailbox's standard folders (inbox, calendar, contacts, tasks, drafts,
 * deleted items) and runs WebDAV requests against an Exchange server. The constructor fills
 * folderUrlMapping once, from the first of these that applies: a name map the caller supplied; for
 * a non-English server, the FolderMappingCache entry for the connection; or a PROPFIND to the
 * mailbox root, whose result is then cached for later managers. The folder URL getters read that
 * map and fall back to English folder names under the resource URL. All requests share one
 * HttpClient, created lazily from the connection's resource. The execute helpers retry once with
 * an encoded href when building or sending a method fails.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.log.CFLogs;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.methods.DeleteMethod;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.apache.webdav.lib.methods.SearchMethod;
import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * All exchange folder related things go here
 * 
 */
public class WebDAVFolderManager implements WebDAVConstants{

    /**
     * Supplies the login info and the WebDAV resource whose URL is the base for the folder URLs
     * built here.
     */
    protected WebDAVConnection connection = null;
    /**
     * Null until the first getHttpClient call, which creates it; reused after that.
     */
    protected HttpClient client = null;
    protected WebDAVLoginInfo loginInfo = null;
    /**
     * Maps lower-case keys such as "inbox" to full folder URLs. It stays null for an English
     * server when no name map was given, so the getters use their English defaults.
     */
    private Map folderUrlMapping = null;
    /**
     * Filled by the first getInboxFolderName call and returned as is after that.
     */
    private String inboxFolderName = null;
    
    protected WebDAVFolderManager(WebDAVConnection con){
        this.connection = con;
        loginInfo = (WebDAVLoginInfo)con.getLoginInfo();
        
        // A supplied mapping always wins, even on an English server, and it overwrites the cached
        // entry for this connection.
        Map folderMapping = loginInfo.getFolderNameMapping();
        if(folderMapping != null){
            folderUrlMapping = createFolderUrlMapping(folderMapping);
            FolderMappingCache.getInstance().putFolderMapping(connection, folderUrlMapping);
        }
        else if(!loginInfo.isEnglishExchangeServer()){
            // Folder Mapping not set, but non-english exchange server.
            folderUrlMapping = FolderMappingCache.getInstance().getFolderMapping(connection);
            // On a cache miss, one PROPFIND builds the map, and storing it spares later managers
            // on the same connection that round trip. The map passed on is null if the request
            // failed.
            if(folderUrlMapping == null){
                // we dont seem to have a valid folderMapping. Go get it from exchange server and store
                folderUrlMapping = getFolderUrlMappingFromExchangeServer();
                FolderMappingCache.getInstance().putFolderMapping(connection, folderUrlMapping);
            }
        }

    }

    
    // accessor method
    protected HttpClient getHttpClient() throws Throwable{
        // Returning the cached client makes every request share one session and one proxy setting.
        if(client != null){
            return client;
        }
        HttpURL url = connection.webDavResource.getHttpURL();
        client = connection.webDavResource.getSessionInstance(url);
        // A proxy is set only when both host and port were given; -1 is the unset port default in
        // WebDAVLoginInfo.
        if(loginInfo.getProxyHost() != null && loginInfo.getProxyPort() != -1){
            HostConfiguration hostConfig = client.getHostConfiguration();
            hostConfig.setProxy(loginInfo.getProxyHost(), loginInfo.getProxyPort());
        }
        return client;
    }
    
    /**
     * Parses a numeric flag. Only the integer 1 gives true; "0", "2", "true", an empty string or
     * null give false, because the NumberFormatException is caught.
     */
    protected static boolean stringToBoolean(String intValue){
        try{
            int i = Integer.parseInt(intValue);
            if(i != 1){
                return false;
            }
            else{
                return true;
            }
        }
        catch(NumberFormatException e){
            return false;
        }
    }
    
    
    /**
     * Escapes only <, > and &, which is enough for element text but not for attribute values.
     * Example: "a<b&c" becomes "a&lt;b&amp;c".
     */
    protected String encodeXMLContent(String xmlData){
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < xmlData.length(); i++){
            char aChar = xmlData.charAt(i);
            if(aChar == '<'){
                buf.append("&lt;");
            }
            else if(aChar == '>'){
                    buf.append("&gt;");
            }
            
            else if(aChar == '&'){
                buf.append("&amp;");
            }
            else{
                buf.append(aChar);
            }
        }
        return buf.toString();
    }
    
    /**
     * Sends a DELETE to href, with one retry using an encoded href. Any status from 200 to 300
     * inclusive counts as success; any other status raises WebDAVExceptions carrying that code.
     */
    protected void deleteAtHref(String href) throws Throwable{
        int code = 0;
        code = executeWebDAVMethod(DeleteMethod.class, getHttpClient(), href, null, true);
        if(code < 200 || code > 300){
            throw new WebDAVExceptions(2, code, null, "Error deleting a contact");
        }
    }
    
    /**
     * Returns only the status code and drops the executed method in slot 1 of the helper's result,
     * so a caller that needs the response must call executWebDAVMethodHelper directly.
     */
    protected int executeWebDAVMethod(Class methodClass, HttpClient client, String uri, String requestContent, boolean retry) throws Throwable{
        Object[] results = executWebDAVMethodHelper(methodClass, client, uri, requestContent, retry);
        return  ((Integer)results[0]).intValue(); 
    }
    
    /**
     * Builds the method reflectively through its one-argument String constructor, so methodClass
     * must be an XMLResponseMethodBase subclass with such a constructor. Returns a two-element
     * array: the status as an Integer, then the executed method, from which the caller reads
     * responses.
     */
    protected Object[] executWebDAVMethodHelper(Class methodClass, HttpClient client, String uri, String requestContent, boolean retry) throws Throwable{
        if(methodClass.isAssignableFrom(XMLResponseMethodBase.class)){
            throw new IllegalArgumentException();
        }
        
        try{
            // Only braces are percent-encoded here, e.g. "/a/{x}" becomes "/a/%7Bx%7D".
            uri = encodeUrl(uri);
            Constructor ct = methodClass.getConstructor(new Class[]{String.class});
            XMLResponseMethodBase method = (XMLResponseMethodBase)ct.newInstance(new Object[]{uri});
            if(requestContent != null){
                method.setRequestBody(requestContent); 
            }
            int code = client.executeMethod(method);
            
            return new Object[]{new Integer(code), method};
        }
        catch(IllegalArgumentException ie){
            // retry with an encoded href
            if(!retry){
                throw ie;
            }
            // A URI that the method or the client rejects is retried once through
            // Utils.getEncodedHref. The recursive call passes retry=false, so a second failure is
            // rethrown instead of looping.
            return executWebDAVMethodHelper(methodClass, client, Utils.getEncodedHref(uri), requestContent, false);
        }
        catch(java.lang.reflect.InvocationTargetException te){
            if(!retry){
                throw te;
            }
            return executWebDAVMethodHelper(methodClass, client, Utils.getEncodedHref(uri), requestContent, false);
        }
    }
    
    // percent-encode quote characters so a url can be placed inside a SCOPE clause
    private String encodeScopeQuotes(String url){
        // Example: a/it's/"x" becomes a/it%27s/%22x%22, so neither quote can end the SCOPE string
        // early.
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < url.length(); i++){
            char aChar = url.charAt(i);
            if(aChar == '"'){
                buf.append("%22");
            }
            else if(aChar == '\''){
                buf.append("%27");
            }
            else{
                buf.append(aChar);
            }
        }
        return buf.toString();
    }
    
    /**
     * Percent-encodes only { and }; every other character, including spaces and %, is left as it
     * is.
     */
    private String encodeUrl(String uri){
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < uri.length(); i++){
            char aChar;
            aChar = uri.charAt(i);
            if(aChar == '{'){
                buf.append("%7B");
            }
            else if(aChar == '}'){
                buf.append("%7D");
            }
            else{
                buf.append(aChar);
            }
        }
        return buf.toString();
    }
    
    /**
     * Follows the same build, execute and single-retry flow as executWebDAVMethodHelper, but for
     * any HttpMethod class and with no request body. Returns the status code and the executed
     * method.
     */
    protected Object[] executeHttpMethod(Class methodClass, HttpClient client, String uri, boolean retry) throws Throwable{
        if(methodClass.isAssignableFrom(HttpMethod.class)){
            throw new IllegalArgumentException();
        }
        
        try{
            uri = encodeUrl(uri);
            Constructor ct = methodClass.getConstructor(new Class[]{String.class});
            HttpMethod method = (HttpMethod)ct.newInstance(new Object[]{uri});
            int code = client.executeMethod(method);
            
            return new Object[]{new Integer(code), method};
        }
        catch(IllegalArgumentException ie){
            // retry with an encoded href
            if(!retry){
                throw ie;
            }
            return executeHttpMethod(methodClass, client, Utils.getEncodedHref(uri), false);
        }
        catch(java.lang.reflect.InvocationTargetException te){
            if(!retry){
                throw te;
            }
            return executeHttpMethod(methodClass, client, Utils.getEncodedHref(uri), false);
        }
        
        
    }
    
    /**
     * Lists the folders one level below folderName with a SQL SEARCH, or below the mailbox root
     * when folderName is null or blank. With recurse set, it repeats the query for each child's
     * path to build a tree. It returns null rather than an empty list when nothing is found, so
     * leaf folders get null sub-folders. The con argument is only passed on to the recursive
     * calls.
     */
    public ArrayList getFolders(WebDAVConnection con, String folderName, boolean recurse) throws Throwable{
            String searchPath = loginInfo.getExchangeUrl()+"/";
            
            String searchFolderUrl = searchPath;
            if(folderName != null && folderName.trim().length() > 0){
                // folderName is a path relative to the mailbox, as produced by extractFolderPath.
                // For example, "Inbox/Sub" is encoded by Utils.getEncodedHref and appended below
                // the root with a trailing slash.
                searchFolderUrl = searchPath + Utils.getEncodedHref(folderName) + "/";
            }
            
            String sql = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\">" +
                    "   <D:sql>";
            sql += " SELECT \"DAV:href\" as folderURL, " + 
                    " \"http://schemas.microsoft.com/exchange/foldersize\" as folderSize";
            // The scope URL sits in a single-quoted SCOPE string that is itself XML element text.
            // So quotes are percent-encoded first, and then <, > and & are escaped.
            sql += " FROM SCOPE('hierarchical traversal of \"" + encodeXMLContent(encodeScopeQuotes(searchFolderUrl)) + "\"')";
            sql += " </D:sql> " + 
                    " </D:searchrequest>";
                    
            // The request goes to the mailbox root; the SCOPE clause selects the folder to search.
            SearchMethod method = new SearchMethod(searchPath, sql);
            method.setRequestHeader(new Header("Depth" , "1"));
            method.setRequestHeader(new Header("Translate", "f"));
            HttpClient client = getHttpClient();
            int code = client.executeMethod(method);
            // Status 200 through 300 inclusive counts as success, which covers the 207 multistatus
            // reply a SEARCH normally returns.
            if(code >= 200 && code <= 300){
                Enumeration enm = method.getResponses();
                ArrayList subFolders = new ArrayList();
                while(enm.hasMoreElements()){
                    Object obj = enm.nextElement();
                    ResponseEntity entity = (ResponseEntity)obj;
                    ExchangeFolderInfo folderInfo = new ExchangeFolderInfo();
                    String name = null;
                    Enumeration propertyEnum = entity.getProperties();
                    while(propertyEnum.hasMoreElements()){
                        BaseProperty prop = (BaseProperty)propertyEnum.nextElement();
                        String propName = prop.getLocalName();
                        String propValue = prop.getPropertyAsString();
                        // Empty properties are skipped, so a folder without a reported size keeps
                        // ExchangeFolderInfo's default size.
                        if(propValue == null || propValue.length() == 0){
                            continue;
                        }
                        if(propName.equals("folderURL")){
                            // Hrefs come back percent-encoded; if decoding fails, the raw value is
                            // kept.
                            try{
                                propValue = java.net.URLDecoder.decode(propValue, "UTF-8");
                            }
                            catch(Exception e){ /* ignore */}
                            name = extractFolderName(propValue);
                            folderInfo.setFolderName(name);
                            
                            // extract folderPath. It is a path under some mailBox.
                            folderInfo.setFolderPath(extractFolderPath(propValue));
                            
                            folderInfo.setFolderUrl(propValue);
                        }
                        else if(propName.equals("folderSize")){
                            // The size is stored only if folderURL was already seen in this
                            // response, so it depends on the properties arriving in that order. A
                            // non-numeric size throws NumberFormatException out of getFolders.
                            if(name != null){
                                folderInfo.setFolderSize(Integer.parseInt(propValue));
                            }
                        }
                        
                        
                    }
                    // Responses without a usable href are dropped from the result.
                    if(name != null){
                        String folderPath = folderInfo.getFolderPath();
                        // Recursion issues one SEARCH per folder in the tree. A null path stops
                        // the descent at that folder.
                        if(recurse && folderPath != null){
                            folderInfo.setSubFolders(getFolders(con, folderPath, recurse));
                         }
                        subFolders.add(folderInfo);
                    }
                }
                if(subFolders.size() == 0){
                    return null;
                }
                return subFolders;
            }
            else{
                throw new WebDAVExceptions(2, code, null, "Error getting appointments");
            }
        }
    
        /**
         * Returns the last path segment after removing one trailing slash, e.g. ".../Inbox/Sub/"
         * gives "Sub". It returns null when the URL has no slash. An empty URL throws
         * StringIndexOutOfBoundsException at the charAt check.
         */
        private String extractFolderName(String folderUrl){
            String mailBoxName = loginInfo.getMailBoxName();
            int i1 = folderUrl.indexOf(mailBoxName+"/");
            i1 += (mailBoxName.length()+1);
            String tmpUrl = folderUrl;
            if(folderUrl.charAt(folderUrl.length()-1) == '/'){
                // drop the trailing slash before searching
                tmpUrl = folderUrl.substring(0, folderUrl.length()-1);
            }
            int index = tmpUrl.lastIndexOf("/");
            if(index < 0){
                return null;
            }
            return tmpUrl.substring(index + 1);
        }
    
    private String extractFolderPath(String folderUrl){
        String exchangeUser = "exchange/"+loginInfo.getMailBoxName()+"/";
        String tmpUrl = folderUrl;
        if(folderUrl.charAt(folderUrl.length()-1) == '/'){
            // drop the trailing slash before searching
            tmpUrl = folderUrl.substring(0, folderUrl.length()-1);
        }
        int index = tmpUrl.indexOf(exchangeUser);
        if(index < 0){
            return null;
        }
        return tmpUrl.substring(index + exchangeUser.length());
    }
    
    // the key value pair will be folderNames and folderUrls. Basically the folderUrls pointing to
    // inbox, calendar, etc on exchange server.
    // keys will be like "inbox", "calendar", etc
    private Map createFolderUrlMapping(Map nameMap){
        HashMap folderUrlMap = new HashMap();
        Map folderNameMap = new HashMap();
        // Keys are lower-cased, so "Inbox", "INBOX" and "inbox" in the caller's map all match.
        Iterator it = nameMap.keySet().iterator();
        while(it.hasNext()){
            Object key = it.next();
            folderNameMap.put(key.toString().toLowerCase(), nameMap.get(key));
        }
        // Only the six known keys are read; any others are ignored. Each value's string form is
        // appended to the resource URL, e.g. {"Calendar": "Kalender"} gives calendar -> <resource
        // url>/Kalender.
        Object folderName = folderNameMap.get("inbox");
        if(folderName != null){
            folderUrlMap.put("inbox", connection.webDavResource.getHttpURL().toString()+"/"+folderName);
        }
        folderName = folderNameMap.get("calendar");
        if(folderName != null){
            folderUrlMap.put("calendar", connection.webDavResource.getHttpURL().toString()+"/"+folderName);
        }
        folderName = folderNameMap.get("contacts");
        if(folderName != null){
            folderUrlMap.put("contacts", connection.webDavResource.getHttpURL().toString()+"/"+folderName);
        }
        folderName = folderNameMap.get("tasks");
        if(folderName != null){
            folderUrlMap.put("tasks", connection.webDavResource.getHttpURL().toString()+"/"+folderName);
        }
        folderName = folderNameMap.get("drafts");
        if(folderName != null){
            folderUrlMap.put("drafts", connection.webDavResource.getHttpURL().toString()+"/"+folderName);
        }
        folderName = folderNameMap.get("deleteditems");
        if(folderName != null){
            folderUrlMap.put("deleteditems", connection.webDavResource.getHttpURL().toString()+"/"+folderName);
        }
        
        return folderUrlMap;
    }
    
    /**
     * Asks the mailbox root, with Depth 0, for the httpmail properties that hold the special
     * folder URLs, and maps each property by the suffix of its name. A status outside 200-299
     * returns null. Any exception is logged and also returns null, so the constructor ends with no
     * mapping and the getters fall back to English names.
     */
    private Map getFolderUrlMappingFromExchangeServer(){
        StringBuffer query = new StringBuffer("<?xml version=\"1.0\" ?>");
        query.append("<a:propfind xmlns:a=\"DAV:\" xmlns:n0=\"urn:schemas:httpmail:\">");
        query.append("    <a:prop>");
        query.append("        <n0:calendar></n0:calendar>");
        query.append("        <n0:contacts></n0:contacts>");
        query.append("        <n0:inbox></n0:inbox>");
        query.append("        <n0:drafts></n0:drafts>");
        query.append("        <n0:tasks></n0:tasks>");
        query.append("    </a:prop>");
        query.append("</a:propfind>");

        String uri = connection.webDavResource.getHttpURL().toString();
        
        try{
        
            PropFindMethod method = new PropFindMethod(uri);
            method.setRequestHeader(new Header("Depth" , "0"));
            method.setRequestHeader(new Header("Brief", "t"));
            method.setRequestHeader(new Header("Translate", "f"));
            method.setRequestBody(query.toString());
        
        
            HttpClient client = getHttpClient();
            int retCode = client.executeMethod(method);
           
            if(retCode < 200 || retCode >= 300){
                return null;
            }
        
            Enumeration enm = method.getResponses();
            HashMap folderMap = new HashMap();
            boolean mappingFound = false;
            // The loop stops after the first response that supplies a non-blank calendar URL.
            // Values from earlier responses stay in the map unless a later one overwrites them.
            while(enm.hasMoreElements() && !mappingFound){
                Object obj = enm.nextElement();
                ResponseEntity entity = (ResponseEntity)obj;
                Enumeration propertyEnum = entity.getProperties();
                while(propertyEnum.hasMoreElements()){
                    BaseProperty prop = (BaseProperty)propertyEnum.nextElement();
                    String propName = prop.getLocalName();
                    String propValue = prop.getPropertyAsString();
                    if(propValue == null || propValue.length() == 0){
                        continue;
                    }
                    if(propName.endsWith("calendar")){
                        folderMap.put("calendar", propValue);
                    }
                    else if(propName.endsWith("inbox")){
                        folderMap.put("inbox", propValue);
                    }
                    else if(propName.endsWith("contacts")){
                        folderMap.put("contacts", propValue);
                    }
                    else if(propName.endsWith("deleteditems")){
                        folderMap.put("deleteditems", propValue);
                    }
                    else if(propName.endsWith("tasks")){
                        folderMap.put("tasks", propValue);
                    }
                    else if(propName.endsWith("drafts")){
                        folderMap.put("drafts", propValue);
                    }
                }
                Object calendarUrl = folderMap.get("calendar");
                if(calendarUrl != null && calendarUrl.toString().trim().length() > 0){
                    mappingFound = true;
                }
            }
            return folderMap;
        }
        catch(Throwable t){
            CFLogs.APPLICATION_LOG.error(t); 
        }
        return null;
    }
        
    
    /**
     * Returns the mapped URL if there is one, otherwise the English default under the resource
     * URL, e.g. <resource url>/Calendar. The inbox, draft, contact and task getters below follow
     * the same rule.
     */
    protected String getCalendarFolderUrl(){
        if(folderUrlMapping != null){
            Object folderUrl = folderUrlMapping.get("calendar");
            if(folderUrl != null){
                return folderUrl.toString();
            }
        }
        return connection.webDavResource.getHttpURL().toString()+"/"+"Calendar";
    }
    
    protected String getInboxFolderUrl(){
        if(folderUrlMapping != null){
            Object folderUrl = folderUrlMapping.get("inbox");
            if(folderUrl != null){
                return folderUrl.toString();
            }
        }
        return connection.webDavResource.getHttpURL().toString()+"/"+"Inbox";    
    }
    
    protected String getDraftFolderUrl(){
        if(folderUrlMapping != null){
            Object folderUrl = folderUrlMapping.get("drafts");
            if(folderUrl != null){
                return folderUrl.toString();
            }
        }
        return connection.webDavResource.getHttpURL().toString()+"/"+"Drafts";    
    }
    
    protected String getContactFolderUrl(){
        if(folderUrlMapping != null){
            Object folderUrl = folderUrlMapping.get("contacts");
            if(folderUrl != null){
                return folderUrl.toString();
            }
        }
        return connection.webDavResource.getHttpURL().toString()+"/"+"Contacts";    
    }
    
    
    protected String getTaskFolderUrl(){
        if(folderUrlMapping != null){
            Object folderUrl = folderUrlMapping.get("tasks");
            if(folderUrl != null){
                return folderUrl.toString();
            }
        }
        return connection.webDavResource.getHttpURL().toString()+"/"+"Tasks";    
    }
    
    /**
     * Takes the last path segment of the inbox URL, e.g. ".../Posteingang" gives "Posteingang". It
     * is computed once and kept for the life of this manager.
     */
    protected String getInboxFolderName(){
        if(inboxFolderName != null){
            return inboxFolderName;
        }
        String url = getInboxFolderUrl();
        inboxFolderName = url.substring(url.lastIndexOf('/')+1);
        return inboxFolderName;
    }
    
    /**
     * Same derivation as getInboxFolderName, but recomputed on every call.
     */
    protected String getCalendarFolderName(){
        String folderUrl = getCalendarFolderUrl();
        return folderUrl.substring((folderUrl.lastIndexOf('/') + 1));
    }
    
    
}

package coldfusion.syndication;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.FeedTag;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.RB;
import coldfusion.wddx.Base64Encoder;

import com.sun.syndication.feed.WireFeed;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.rss.Channel;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.WireFeedInput;
import com.sun.syndication.io.WireFeedOutput;
import com.sun.syndication.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedReader {

    FeedTag feedTag;
    String source;
    private String userAgent;
    /**
     * The cached conversion results start as null, which means not built yet; once set, each is
     * returned unchanged on later calls.
     */
    Struct feedStruct = null;
    WireFeed feed = null;
    Struct feedMetadata = null;
    QueryTable feedQuery = null;
    String feedXML = null;
    /**
     * This field is static, so every new FeedReader overwrites the name that the static
     * checkTimeout reports for all instances.
     */
    private static String tagName;
    
    /**
     * The feed is read and parsed before the constructor returns, so the getters can rely on
     * `feed` being set whenever construction succeeds. When the tag gives no user agent, the
     * string "ColdFusion" is sent instead.
     */
    public FeedReader(FeedTag feedTag, String tagName) {
    super();
        this.feedTag = feedTag;
        this.tagName  = tagName;
        this.source = feedTag.getSource();
        this.userAgent = feedTag.getUserAgent() ==  null ? "ColdFusion" : feedTag.getUserAgent();
        readFeed();
    
    }
    
    public  WireFeed readFeed(){
        WireFeedInput input = new WireFeedInput();
        if(feed == null)
            try {
                if(source.startsWith("http://") || source.startsWith("https://")) {
                    try {
                        InputStream is = getInputStream(source);
                        try {
                        // The content type is guessed from the URL text first and from the stream
                        // only when that fails; XmlReader combines it with the stream to pick the
                        // character encoding.
                        String cType = getContentType(source, is);
                        XmlReader xmlreader = new XmlReader(is, cType);

                        feed = input.build(xmlreader);
                        // The detected encoding is stored on the feed so that getFeedXML writes it
                        // out again with the same encoding.
                        feed.setEncoding(xmlreader.getEncoding());
        

                        } finally {
                            is.close();
                        }
                    }
                    catch(IOException e) {
                        // Any IOException from fetching, including the ones checkResponseStatus
                        // raises for error status codes, is reported with its message as
                        // UnableToReadSourceURLException.
                        throw new UnableToReadSourceURLException(this, e.getMessage());
                    }
                }
                else {
                    File feedFile = new File(source);
                    try {
                        XmlReader xmlreader = new XmlReader(feedFile);
                        try {

                        feed = input.build(xmlreader);
                        feed.setEncoding(xmlreader.getEncoding());

                        } finally {
                            xmlreader.close();
                        }
                    }
                    catch(IOException e) {
                        // Only the absolute path is reported; the underlying IOException message
                        // is dropped.
                        throw new UnableToReadSourceFileException(feedFile.getAbsolutePath());
                    }
                }
            }
            catch(IllegalArgumentException e) {
                throw new FeedParseException(this, e.getMessage());
            }
            catch(FeedException e) {
                throw new FeedParseSourceException(this, e.getMessage());
            }
            
        // This runs on every call, even when the feed was already cached.
        checkTimeout();                     
        return feed;
    }
    
    /**
     * Builds the metadata through getFeedMetadataStruct if needed, gets the entries array from the
     * matching parser, and puts it into a copy of the metadata. For example, a feed type of
     * "rss_2.0" lower-cases to a value that starts with "rss", so the entries go under "item"; an
     * "atom_1.0" feed puts them under "entry".
     */
    public Struct getFeedStruct() {
        if(feedStruct == null) {
            if(feedMetadata == null)
                feedMetadata = getFeedMetadataStruct();
            
            Array feedEntries = null;
            if(feed.getFeedType().toLowerCase().startsWith("rss")) {
                feedEntries=RSSParser.getItemsAsArray((Channel)feed);
            }else if(feed.getFeedType().toLowerCase().startsWith("atom")){
                feedEntries=AtomParser.getItemsAsArray((Feed)feed);
            }
           
            // The metadata is cloned so that the struct cached in feedMetadata, which
            // getFeedMetadataStruct also returns, never gains the entries key.
            feedStruct = (Struct)feedMetadata.clone();
            if(feed.getFeedType().toLowerCase().startsWith("rss"))
                Struct.StructInsert(feedStruct, "item", feedEntries, false);
            else if(feed.getFeedType().toLowerCase().startsWith("atom"))
                Struct.StructInsert(feedStruct, "entry", feedEntries, false);
        }
        return feedStruct;
    }
    
    /**
     * The struct is built once from the channel or feed header and then cached.
     */
    public Struct getFeedMetadataStruct() {
        if(feedMetadata == null) {
            if(feed.getFeedType().toLowerCase().startsWith("rss"))
                feedMetadata = RSSParser.getMetadataAsStruct((Channel)feed);
            else if(feed.getFeedType().toLowerCase().startsWith("atom"))
                feedMetadata = AtomParser.getMetadataAsStruct((Feed)feed);
        }
        return feedMetadata;
    }
    
    /**
     * The query of entries is built once by the matching parser and cached for later calls.
     */
    public QueryTable getFeedEntriesQuery() {
        if(feedQuery == null) {
            if(feed.getFeedType().toLowerCase().startsWith("rss"))
                feedQuery = RSSParser.getItemsAsQuery((Channel)feed);
            else if(feed.getFeedType().toLowerCase().startsWith("atom"))
                feedQuery = AtomParser.getItemsAsQuery((Feed)feed);
        }
        return feedQuery;
    }
    
    /**
     * The XML is produced again on each call rather than read from feedXML. An
     * IllegalArgumentException or FeedException from output both become InvalidFeedException.
     */
    public String getFeedXML() {
        if(feed != null) {
            WireFeedOutput wfo = new WireFeedOutput();
            try {
                feedXML = wfo.outputString(feed);
            }
            catch(IllegalArgumentException e) {
                throw new InvalidFeedException(e.getMessage());
            }
            catch(FeedException e) {
                throw new InvalidFeedException(e.getMessage());
            }
        }
        
        return feedXML;
    }
    
    /**
     * Checks the directory before touching the feed, then passes the overwrite and error flags and
     * the user agent to the parser that matches the feed type.
     */
    public void saveEnclosures(String enclosureDir, boolean overwriteEnclosure, boolean ignoreEnclosureError) {
        File enclosureDirectory = new File(enclosureDir);

        // Existence is tested before write permission, so a missing directory gets its own
        // exception rather than the permission one.
        if(!enclosureDirectory.exists())
            throw new EnclosureDirectoryDoesNotExistException(enclosureDirectory.getAbsolutePath());

        if(!enclosureDirectory.canWrite())
            throw new NoWritePermissionEnclosureDirectoryException(enclosureDirectory.getAbsolutePath());


        if(feed != null) {
            if(feed.getFeedType().toLowerCase().startsWith("rss"))
                RSSParser.saveEnclosures((Channel)feed, enclosureDir, overwriteEnclosure, ignoreEnclosureError, userAgent);
            else if(feed.getFeedType().toLowerCase().startsWith("atom"))
                AtomParser.saveEnclosures((Feed)feed, enclosureDir, overwriteEnclosure, ignoreEnclosureError, userAgent);
        }
    }

    /* Saves the contents of a URL to a file, sending a User-Agent request header.
       A length of -1 copies the whole stream.
    */
    protected static void getUrlContents(URL url, String path, long length, String file, boolean overwrite, boolean ignoreEnclosureError, String userAgent) throws IOException {
       // The connection and its input stream are opened before the existing-file check, so a
       // request is sent even when the file is then skipped. The outer finally closes the input
       // stream on every path.
       URLConnection urlConnection = url.openConnection();
       urlConnection.addRequestProperty("User-Agent",userAgent);
       
       BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
       try {
       File enclosureFile = new File(path, file);

       // When the target exists and overwrite is false, ignoreEnclosureError chooses between
       // logging a warning and returning without writing, or throwing.
       if(enclosureFile.exists() && !overwrite){
            if(ignoreEnclosureError) {
                CFLogs.APPLICATION_LOG.warn(new EnclosureFileAlreadyExistsException(enclosureFile.getAbsolutePath()));
                return;
            }
            else
                throw new EnclosureFileAlreadyExistsException(enclosureFile.getAbsolutePath());

        }

       BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(enclosureFile));
       try {

        // With -1 the copy runs until the stream ends, in chunks of up to 4096 bytes.
        if(length == -1) {
        byte buffer[] = new byte[4096];
        int num;
        while((num = in.read(buffer,0,4096)) != -1) {
            // Checking between chunks lets a long download stop when the request times out; bytes
            // written so far stay in the file.
            checkTimeout();
           out.write(buffer,0,num);
        }
        in.close();

        out.flush();
        out.close();
        }
        else {
            // Copies at most `length` bytes, limiting each read to the bytes still wanted. For
            // example, with length 10000 the reads ask for 4096, 4096 and then 1808 bytes. A
            // length of 0, or any negative value other than -1, leaves an empty file.
            int count = 0;
            byte buffer[] = new byte[4096];
            int num;
            while(count < length && (num = in.read(buffer,0,(int)Math.min(4096, length - count))) != -1) {
                count += num;
                checkTimeout();
               out.write(buffer,0,num);
            }
            in.close();

            out.flush();
            out.close();
        }
       } finally {
           out.close();
       }
       } finally {
           in.close();
       }
    }
 
    /**
     * Builds an HTTPClient connection for the URL and sends a GET with custom headers. It passes
     * the response through checkResponseStatus and returns the body stream, which the caller must
     * close. A malformed URL raises InvalidURLException before any connection is made.
     */
    private InputStream getInputStream(String source) throws IOException {
        URL url = null;
        try {
            url = new URL(source);
        } 
        catch(MalformedURLException e) {
            throw new InvalidURLException(this);
        }
        HTTPConnection connection = new HTTPConnection(url);

        int timeout = this.feedTag.getTimeout();
        // A timeout of zero or less leaves HTTPClient's default in place.
        if (timeout > 0) {
            connection.setTimeout(timeout);
        }
        // The timeout check runs before any network work starts.
        checkTimeout();
        Map headersMap = new HashMap(2);
        
        if(this.feedTag.getProxyserver() != null) {
            connection.setCurrentProxy( this.feedTag.getProxyserver(), this.feedTag.getProxyport());
            if(this.feedTag.getProxyUser () != null) {
                // The credential is "user:password", or just the user when no password is set. For
                // example, user "u" and password "p" send "Basic " followed by the Base64 of
                // "u:p". The bytes come from the platform default charset.
                String auth = this.feedTag.getProxyPassword() == null ? this.feedTag.getProxyUser() : this.feedTag.getProxyUser() + ":" + this.feedTag.getProxyPassword();
                headersMap.put("Proxy-Authorization", "Basic " + Base64Encoder.encode(auth.getBytes()));
            }                
        }

        headersMap.put("User-Agent", userAgent);
        // A q value of 0 marks the deflate coding as not acceptable, in both the content-coding
        // and transfer-coding headers.
        headersMap.put("Accept-Encoding", "deflate;q=0");
        headersMap.put("TE", "deflate;q=0");

        HTTPResponse httpResponse = null;
        try {
            String query=null;
            // url.getFile() already holds the path plus any query string, so the separate query
            // argument is left null.
            httpResponse = connection.Get(url.getFile(), query, getHeaders(headersMap));
            checkResponseStatus(httpResponse);
            return httpResponse.getInputStream();
        }
        catch (ModuleException e) {
            throw new IOException(e.getLocalizedMessage());
        }
        catch (java.io.InterruptedIOException ioe) {
            // An interrupted read, which is how the connection timeout surfaces, is reported as a
            // feed timeout.
            throw new FeedReadTimeoutException();
        }
        catch (java.net.ConnectException ioe) {
            String host = (this.feedTag.getProxyserver() == null) ? url.getHost() : this.feedTag.getProxyserver();
            int port = this.feedTag.getProxyserver() == null ? url.getPort() : this.feedTag.getProxyport();
            throw new ConnectionRefusedException();
        }
    }

   /**
    * Each listed 3xx, 4xx and 5xx status throws an IOException whose localized message carries the
    * code. Any other status, including 200 and unlisted codes such as 401, 405 or 504, returns
    * normally and the body is read. For example, a 404 throws, so readFeed reports
    * UnableToReadSourceURLException.
    */
   private void checkResponseStatus(HTTPResponse con) throws IOException {
        try {
            int statusCode = con.getStatusCode();
            switch (statusCode) {
                case 300:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));

                case 301:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 302:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 303:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 304:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 305:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));

                case 400:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 402:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 403:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 404:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 406:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 407:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 409:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 410:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 411:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 412:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 413:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 414:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 415:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));


                case 500:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 501:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 502:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 503:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                case 505:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message", new Integer(statusCode)));
                default:
                    break;
                }
        }
        catch (ModuleException e) {
            throw new IOException(e.getLocalizedMessage());
        }
    }
    
   /**
    * If the name gives no MIME type, the stream is sniffed instead. An IOException while sniffing
    * is ignored, and the result can then be null.
    */
   private String getContentType(String name, InputStream is){
       String cType = MimeTypeUtils.guessMimeType(name);
        if(cType == null)
        try {
            cType = URLConnection.guessContentTypeFromStream(is);
        } catch (IOException e) {
        }
       return cType;
   }
   
    /**
     * Copies each map entry into an NVPair in the map's iteration order; the array is sized from
     * the map, so every slot is filled.
     */
    private NVPair[] getHeaders(Map headersMap) {
        NVPair[] headers = new NVPair[headersMap.size()];
        int i=0;
        Iterator itr = headersMap.keySet().iterator();
        while(itr.hasNext()) {
            String key = (String)itr.next();
            String value = (String)headersMap.get(key);
            headers[i++] = new NVPair(key, value);
        }
        return headers;
    }
    
    /**
     * Carries the message of the IOException that stopped the URL from being read.
     */
    public static class UnableToReadSourceURLException extends FeedSyndicationException {
        public String message;
        private final FeedReader feedReader;
        
        public UnableToReadSourceURLException(FeedReader feedReader, String message) {
			this.feedReader = feedReader;
            this.message = message;
        }
    }

    /**
     * Thrown by getInputStream when the source text cannot be parsed as a URL.
     */
    public static class InvalidURLException extends FeedSyndicationException {
        private final FeedReader feedReader;
        
        public InvalidURLException(FeedReader feedReader) {
			this.feedReader = feedReader;
        }
    }

    public static class InvalidURLEnclosureException extends FeedSyndicationException {
        public String url;
        public InvalidURLEnclosureException(String url) {
			this.url = url;
        }
    }

    public static class ConnectionRefusedException extends FeedSyndicationException {
    }
    
    /**
     * Carries the message of an IllegalArgumentException raised while building the feed.
     */
    public static class FeedParseException extends FeedSyndicationException {
        public String msg;
        private final FeedReader feedReader;
        
        public FeedParseException(FeedReader feedReader, String msg) {
			this.feedReader = feedReader;
            this.msg = msg;
        }
    }

    /**
     * Carries the message of a FeedException raised while parsing the source.
     */
    public static class FeedParseSourceException extends FeedSyndicationException {
        public String msg;
        private final FeedReader feedReader;
        
        public FeedParseSourceException(FeedReader feedReader, String msg) {
			this.feedReader = feedReader;
            this.msg = msg;
        }
    }
    
    public static class UnableToDetermineEnclosureFileNameException extends FeedSyndicationException {
    	public String url;
    	
    	public UnableToDetermineEnclosureFileNameException(String url) {
    		this.url = url;
    	}
    }
    
    public static class EnclosureFileNotFoundException extends FeedSyndicationException {
    	public String url;
    	
    	public EnclosureFileNotFoundException(String url) {
    		this.url = url;
    	}
    }
    
    /**
     * Holds both the enclosure URL and the failure message.
     */
    public static class UnableToSaveEnclosureException extends FeedSyndicationException {
        public String url;
        public String message;
        
        public UnableToSaveEnclosureException(String url, String message) {
            this.url = url;
            this.message = message;
        }
    }

    public static class EnclosureDirectoryDoesNotExistException extends FeedSyndicationException {
        public String dir;

        public EnclosureDirectoryDoesNotExistException(String dir) {
            this.dir = dir;
        }
    }

    public static class NoWritePermissionEnclosureDirectoryException extends FeedSyndicationException {
        public String dir;

        public NoWritePermissionEnclosureDirectoryException(String dir) {
            this.dir = dir;
        }
    }
    
    /**
     * Holds the absolute path of the enclosure file that was already there.
     */
    public static class EnclosureFileAlreadyExistsException extends FeedSyndicationException {
        public String file;

        public EnclosureFileAlreadyExistsException(String file) {
            this.file = file;
        }
    }
    
    public static class UnableToReadSourceFileException extends FeedSyndicationException {
        public String file;
        
        public UnableToReadSourceFileException(String file) {
            this.file = file;
        }
    }

    /**
     * This exception is thrown when encountered an error serializing a feed to XML.
     */
    public static class InvalidFeedException extends FeedSyndicationException {
        public String message;
        public InvalidFeedException(String message) {
            this.message = message;
        }
    }
    
    public static class FeedReadTimeoutException extends FeedSyndicationException {
        /**
         * This exception is thrown when the response does not arrive 
         * before the specified timeout period elapses.
        */
    
        public FeedReadTimeoutException() {
            super();
        }
    }
    
    /**
     * Asks RequestMonitor whether the current request has run past its time limit, and throws
     * using the last tagName any FeedReader stored.
     */
    static public void checkTimeout() throws RequestTimedOutException {
        if (RequestMonitor.isRequestTimedOut()) throw new RequestTimedOutException(tagName);
    }
}

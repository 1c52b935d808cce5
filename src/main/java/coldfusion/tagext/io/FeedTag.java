/*
 * Reads or creates syndication feeds depending on the action attribute, which defaults to read.
 * For read, a FeedReader built from this tag supplies a metadata struct, a feed struct, an entries
 * query and the XML text, each stored in page scope under the variable named by properties, name,
 * query or xmlVar; it can also write the XML to outputFile and save enclosures to enclosureDir.
 * For create, a FeedGenerator builds the feed from a Struct given as name, or from a query plus a
 * properties Struct, and its XML goes to xmlVar and/or outputFile. Path setters resolve against
 * pageContext, so it must be set before they run.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.CFVariableLexer;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.syndication.FeedDateParser;
import coldfusion.syndication.FeedGenerator;
import coldfusion.syndication.FeedReader;
import coldfusion.syndication.FeedSyndicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.util.Utils;

import com.sun.syndication.feed.WireFeed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

public class FeedTag extends GenericTag
{
    /**
     * Default proxy port, used at construction and again by release.
     */
    private static final int DEF_PORT = 80;
    String action = null;
    /**
     * Holds a variable name String for read but a Struct of feed data for create, so it is typed
     * Object and checked in doStartTag.
     */
    Object name = null;
    String source = null;
    String enclosureDir = null;
    boolean overwrite = false;
    /**
     * A variable name String for read, a QueryTable for create.
     */
    Object query = null;
    /**
     * A variable name String for read, a Struct of feed properties for create.
     */
    Object properties = null;
    WireFeed feed = null;
    /**
     * Optional column mapping passed to createFeed together with the query; null is passed on
     * unchanged.
     */
    Struct columnMap=null;
    String xmlVar = null;
    /**
     * Already resolved to a full path by setOutputFile, which checked that its parent directory
     * exists.
     */
    File outputFile=null;
    boolean overwriteEnclosure=false;
    boolean ignoreEnclosureError=false;
    
      /**
     * Name of the user agent to be used for making HTTP requests to remote servers
     */
    private String userAgent;

    /**
     * Milliseconds. -1 means no timeout attribute, because setTimeout ignores values of zero or
     * less.
     */
    private int timeout = -1;

    /**
     * proxy server (null if no proxy is to be used)
     */
    private String proxyserver;

    /**
     * proxy port (defaulted to 80)
     */
    private int proxyport = DEF_PORT;

    /**
     * proxy-user (null if proxy authentication is not enabled)
     */
    private String proxyUser;
 
    /**
     * proxy-user's password
     */
       private String proxyPassword;


    /**
     * Encoding printToFile uses when it writes the XML.
     */
    private String charset = "UTF-8";	
    
    private FeedDateParser fd = FeedDateParser.getInstance();

    public int doStartTag() throws JspTagException
    {
        onTagStart();
        if (action == null)
            action = "read";
        
        if(action.equalsIgnoreCase("read"))
	    {
        	FeedReader fr = new FeedReader(this, tagNameFromClass());
	    	// Each output variable is checked the same way: the attribute type first, then that
	    	// the name is non-empty and valid according to CFVariableLexer, and only then is the
	    	// reader asked for the value.
	    	if (properties != null)
	    	{
		    	if( !(properties instanceof String) ) throw new InvalidAttributeTypeException(action, "properties", "String");
		    	if (!CFVariableLexer.isValidVariableName((String)properties) || ((String)properties).length()==0){
		    		throw new IllegalVariableNameException(this, (String)properties, "properties");
		    	}
		    	pageContext.setAttribute((String)properties, fr.getFeedMetadataStruct());
	    	}
			if (name != null)
		    {
			    if( !(name instanceof String)) throw new InvalidAttributeTypeException(action, "name", "String");
			    if (!CFVariableLexer.isValidVariableName((String)name) || ((String)name).length()==0)
			    	throw new IllegalVariableNameException(this, (String)name, "name");
			    pageContext.setAttribute((String)name, fr.getFeedStruct());
		    }
			if (query != null)
		    {
			    if( !(query instanceof String) ) throw new InvalidAttributeTypeException(action, "query", "String");
			    if (!CFVariableLexer.isValidVariableName((String)query) || ((String)query).length()==0)
			    	throw new IllegalVariableNameException(this, (String)query, "query");

			    pageContext.setAttribute((String)query, fr.getFeedEntriesQuery());
		    }
			if (xmlVar!=null){
				if (!CFVariableLexer.isValidVariableName(xmlVar) || xmlVar.length()==0){
					throw new IllegalVariableNameException(this,xmlVar,"xmlVar");
				}
				String feedXML = fr.getFeedXML();
				pageContext.setAttribute(xmlVar,feedXML);
			}
			// An existing file is replaced only when overwrite is true; otherwise the tag throws
			// before writing anything.
			if( outputFile != null) {
				if (outputFile.exists() && !overwrite){
					throw new FeedFileAlreadyExistsException(this,outputFile.getAbsolutePath());
				}
				printToFile(fr.getFeedXML());
			}
			if( enclosureDir != null) {
				// Both enclosure flags are handed to the reader unchanged.
				fr.saveEnclosures(enclosureDir,overwriteEnclosure,ignoreEnclosureError);
			}
	    }
        else if(action.equalsIgnoreCase("create"))
	    {
        	FeedGenerator fg = new FeedGenerator();
        	// name takes precedence: when both name and query are set, query, properties and
        	// columnMap are ignored.
        	if (name != null)
        	{
		    	if(!(name instanceof Struct)) throw new InvalidAttributeTypeException(action, "name", "Struct");
		    	feed = fg.createFeed((Struct)name);
        	}
	    	else if (query != null)
	    	{
			    if (!(query instanceof QueryTable)) throw new InvalidAttributeTypeException(action, "query", "CFML Query object");
			    // The query path needs properties as a Struct; a null properties fails this check
			    // as well.
			    if (properties == null || !(properties instanceof Struct))  throw new InvalidAttributeTypeException(action, "properties", "Struct");
			    if (columnMap != null)
			    {
				    feed = fg.createFeed((QueryTable)query, (Struct)properties, columnMap);
			    }
			    else
			    {
			        feed = fg.createFeed((QueryTable)query, (Struct)properties, null);
			    }
	    	}
	    	if (xmlVar!=null){
		    	if (!CFVariableLexer.isValidVariableName(xmlVar) || xmlVar.length()==0)
		    		throw new IllegalVariableNameException(this,xmlVar,"xmlVar");
		    	String feedXML = fg.getFeedXML();
				pageContext.setAttribute(xmlVar,feedXML);
	    	}
	    	if( outputFile != null)
	    	{
	    		if (outputFile.exists() && !overwrite)
	    			throw new FeedFileAlreadyExistsException(this,outputFile.getAbsolutePath());
	    		printToFile(fg.getFeedXML());
	    	}
	    }
        else
        {
        	// Any action other than read or create, compared ignoring case.
        	throw new InvalidFeedActionException(this, action);
        }
        // Reached only when nothing above threw.
        onTagEnd();
        return Tag.SKIP_BODY;
    }

	/**
	 * Writes feedXML to outputFile in charset, replacing what was there. An IOException is
	 * rethrown as UnableToCreateFileException with the file path and the exception's message. The
	 * finally block closes the underlying stream even when writing failed part way.
	 */
	private void printToFile(String feedXML) {
		FileOutputStream out = null; // the file's stream, not the page writer
		try{
			out = new FileOutputStream(outputFile);
			BufferedWriter outWriter = new BufferedWriter (new OutputStreamWriter(out,charset)); 
			outWriter.write(feedXML);
			outWriter.flush();
			outWriter.close();
		}
		catch (IOException iex) {
		    throw new UnableToCreateFileException(this,outputFile.getAbsolutePath(),iex.getLocalizedMessage());
	    }
		finally { try { if (out != null){ out.close(); } } catch(IOException io) { ; } }
	}
	
    /**
     * Resets the attribute fields, with userAgent set back to its default name and timeout to -1,
     * meaning none.
     */
    public void release()
    {
        this.action = null;
	    this.name = null;
        this.source = null;
	    this.enclosureDir = null;
        this.overwrite = false;
        this.query = null;
        this.properties = null;
        this.proxyserver = null;
        this.proxyport = DEF_PORT;
        this.proxyUser = null;
        this.proxyPassword = null;
        this.userAgent = "ColdFusion";  // the default user agent name
        this.timeout = -1;  // no timeout by default
    }
    
    //CustomErrorsFor Feed Tag
    public static class InvalidFeedActionException extends FeedSyndicationException
	{
    /**
     * The rejected action value.
     */
    public String action;
    
	private final FeedTag feedTag;

	public InvalidFeedActionException(final FeedTag feedTag, final String action)
    {
		this.feedTag = feedTag;
        this.action = action;
    }
	}
    
	public static class IllegalVariableNameException extends FeedSyndicationException
	{
        /**
         * attrName holds the rejected variable name and attribute names where it came from; for
         * example, a bad properties value gives attrName set to that value and attribute set to
         * "properties".
         */
        public String attrName;
    public String attribute;
    
	private final FeedTag feedTag;
	public IllegalVariableNameException(final FeedTag feedTag, final String attrName, final String attribute)
    {
		this.feedTag = feedTag;
	   this.attrName=attrName;
	   this.attribute=attribute;
    }
	}
	
	public static class EmptySourceAttributeException extends FeedSyndicationException
	{
		private final FeedTag feedTag;
		public EmptySourceAttributeException(final FeedTag feedTag){ this.feedTag = feedTag; }
	}
	
	public static class FeedFileAlreadyExistsException extends FeedSyndicationException
	{
            public String file;
    
        	private final FeedTag feedTag;
        	public FeedFileAlreadyExistsException(final FeedTag feedTag, final String file){
        		this.feedTag = feedTag;
        		this.file = file;
        	}
	}
	
	public static class FeedFileParentException extends FeedSyndicationException
	{
        /**
         * The parent path of outputFile that turned out not to be a directory.
         */
        public String dir;
    public String attrName;

	private final FeedTag feedTag;	
	
	public FeedFileParentException(final FeedTag feedTag, final String file, final String attrName){
		this.feedTag = feedTag;
		this.dir = file;
		this.attrName=attrName;
	}
	}
	
	/**
	 * Exceptions for Blank EnclosureDir Exception
	 */
	public static class BlankEnclosureDirException extends FeedSyndicationException{ }
	
	/**
	 * Exceptions for Blank OutputFileName Exception
	 */
	public static class BlankOutputFileNameException extends FeedSyndicationException{ }
	
	/**
	 * Exceptions for Unable to Create File
	 */	
	public static class UnableToCreateFileException extends FeedSyndicationException
	{
            public String file;
    /**
     * The IOException's localized message, not the exception itself.
     */
    public String cause;

	private final FeedTag feedTag;	
	
	public UnableToCreateFileException(final FeedTag feedTag, final String file, final String cause){
		this.feedTag = feedTag;
		this.file = file;
	        this.cause=cause;
	}
	}

	/**
	 * Exceptions for InvalidAttributeType Exception.
	 * 
	 */
	
	public static class InvalidAttributeTypeException extends FeedSyndicationException{
		public String action = null;
		public String attribute = null;
		/**
		 * Names the expected type for the message, e.g. "Struct" or "String".
		 */
		public String attributeType = null;
		
		public InvalidAttributeTypeException(String action, String attribute, String attributeType){
			this.action = action;
			this.attribute = attribute;
			this.attributeType = attributeType;
		}
		
		public String getAction(){ return action; }
		public String getAttribute(){ return attribute; }
		public String getAttributeType(){ return attributeType; }
	}
	
	// setters and getters
	
	public void setEnclosureDir(String enclosureDir){
		// An empty string is rejected; any other value is resolved to a full path against the
		// current page.
		if( enclosureDir != null && enclosureDir.length() == 0)
			throw new BlankEnclosureDirException();

	    this.enclosureDir = Utils.getFileFullPath(enclosureDir,pageContext,true);
	}
	
	public void setOutputFile(String outputFile){
	
		// A blank or whitespace-only name is rejected. After resolution the parent must already be
		// a directory, so "feeds/out.xml" requires feeds to exist.
		if( outputFile == null || outputFile.trim().length() == 0)
			throw new BlankOutputFileNameException();
		File oFile = new File(Utils.getFileFullPath(outputFile,pageContext,true));
		if(!new File(oFile.getParent()).isDirectory())
			throw new FeedFileParentException(this,oFile.getParent(),"outputfile");
		this.outputFile = oFile;
	}
	
	public void setOverwrite(boolean overwrite)
	{
		this.overwrite = overwrite;
	}
	
	public void setOverwriteEnclosure(boolean overwriteEnclosure){
		this.overwriteEnclosure = overwriteEnclosure;
	}
	
	public void setIgnoreEnclosureError(boolean ignoreEnclosureError){
		this.ignoreEnclosureError = ignoreEnclosureError;
	}
	
	public void setXmlVar(String xmlVar){
		this.xmlVar = xmlVar;
	}
	
	public void setColumnMap(Struct map)
	{
		this.columnMap = map;
	}

	public void setAction(String action) {
	    // Lower-cased when set; doStartTag compares ignoring case anyway.
	    this.action = action.toLowerCase();
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {		
		if(source == null || source.trim().equalsIgnoreCase("")){ throw new EmptySourceAttributeException(this); }
		else if(source.startsWith("http://") || source.startsWith("https://")){ this.source = source.trim(); }
	    else { this.source  = Utils.getFileFullPath(source.trim(),pageContext,true); }
	}
	public void setName(Object name) {
		this.name = name;
	}
	public void setQuery(Object query) {
		this.query = query;
	}
	public void setProperties(Object properties) {
		this.properties = properties;
	}

        public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

        public int getTimeout()
    {
        // the smaller of the timeout attribute and the request timeout wins;
        // if only one is set, that one is used

        long ret = 0;
        // RequestMonitor gives seconds, which are converted to milliseconds to match timeout.
        // Example: a tag timeout of 30 s (30000) with a request timeout of 10 s gives 10000.
        long requestTimeout = RequestMonitor.getRequestTimeout()*1000L;

        if (timeout > 0)
        {
            ret = timeout;
            if (requestTimeout>0)
                ret = Math.min(timeout,requestTimeout);
        }
        else
        {
            if (requestTimeout > 0)
            {
                ret = requestTimeout;
            }
        }
        // Returns 0 when neither timeout is positive.
        return (int) ret;
    }

    public void setTimeout(int seconds)
    {
        // Seconds are stored as milliseconds; zero or negative values leave the previous value in
        // place.
        if (seconds > 0) timeout = seconds*1000;
    }

        public void setProxyserver(String proxyserver)
    {
        this.proxyserver = proxyserver;
    }

    public String getProxyserver()
    {
        return proxyserver;
    }

    public void setProxyport(final int port)
    {
        proxyport = port;
    }

    public int getProxyport()
    {
        return proxyport;
    }

    public void setProxyUser(final String proxyUser)
    {
        this.proxyUser = proxyUser;
    }

    public String getProxyUser()
    {
        return proxyUser;
    }

    public void setProxyPassword(final String proxyPassword)
    {
        this.proxyPassword = proxyPassword;
    }

        public String getProxyPassword()
    {
        return proxyPassword;
    }
}

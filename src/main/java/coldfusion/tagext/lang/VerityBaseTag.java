package coldfusion.tagext.lang;

import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VerityService;
import coldfusion.tagext.CfxTagBase;
import coldfusion.tagext.NativeCfx;
import coldfusion.util.FastHashtable;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class VerityBaseTag extends CfxTagBase {
	/**
	 * Base for the Verity search tags. It holds the per-invocation attributes and the shared
	 * Verity service, plus helpers that classify collections as internal or external. A collection
	 * directory counts as internal when both custom/style and file/style exist under it, and as
	 * external otherwise.
	 */
	protected String nativeLibrary;

	protected NativeCfx nativeCfx;

	protected CustomTag tag;

	protected FastHashtable att;

	protected String language;

	protected String external;

	protected String batchfile;

	protected VerityService vs;

	protected String defaultServerDir;

	protected String debugfile;

	public VerityBaseTag() {
		vs = ServiceFactory.getVerityService();
	}

	protected void doResetVariables() {
		// vs is not cleared here because only the constructor assigns it. Nulling it would make
		// CheckVerityStatus fail on every later use of this instance.
		nativeLibrary = null;
		nativeCfx = null;
		tag = null;
		att = null;
		language = null;
		external = null;
		batchfile = null;
		defaultServerDir = null;
		debugfile = null;
	}

	public void writeDebug(String value) {
		writeDebug("Verity Debug:", value);
	}

	public void writeDebug(String title, String value) {

		// Nothing is written when both title and value are empty.
		if (title.length() > 0 || value.length() > 0) {
			try {
				// The first call picks a temp file, and later calls append to that same path
				// because a non-empty debugfile is kept. Any IOException drops the entry silently
				// and the tag carries on.
				debugfile = initialize(debugfile,
						File.createTempFile(new String("Vdb"),
								new String(".txt")).getAbsolutePath());

				PrintStream printStream = new PrintStream(
						new FileOutputStream(debugfile, true));

				printStream.print(title + " = ");

				printStream.println(value);

				printStream.flush();

				printStream.close();

			} catch (IOException e) {
			}

		}
	}

	public void setClass(String value) {
		// Always throws, wrapped in a RuntimeWrapper, whatever the value.
		throw new RuntimeWrapper(new Exception("setClass should never be called."));
	}

    protected Integer initialize(final Integer value, final String defaultValue) {
    	// defaultValue must be numeric text, or the Integer constructor throws
    	// NumberFormatException.
    	if( value == null)
    		return new Integer(defaultValue); 
    	return value;
    }

    protected Boolean initialize(final Boolean value, final String defaultValue) {
    	// The Boolean(String) constructor yields true only for "true" in any case. Every other
    	// default, including "YES", becomes false.
    	if( value == null)
    		return new Boolean(defaultValue); 
    	return value;
    }

    protected String initialize(final String value, final String defaultValue) {
		// An empty string counts as missing here, so "" is replaced by the default, the same as
		// null.
		if (value == null || value.length() == 0)
			return defaultValue;
		return value;
    }
    
    protected String initialize(final String value) {
		// This overload only maps null to "". An empty string passes through unchanged.
		if (value == null)
			return  "";
		return value;
    }

	public void setLanguage(String value) {
		language = value;
	}

	public void setExternal(String value) {
		external = value;
	}

	public void doSetOptionalDefaults() {

		language = initialize( language, "ENGLISH");
		external = initialize( external, "NO" );
		
		// Unlike language and external, this default is read from the service each time the field
		// is null or empty.
		defaultServerDir = initialize( defaultServerDir, vs.getLibdir() );

	}

	protected String getCollectionDirectory(String directory) {
		try {
			// The separator is appended before canonicalizing and again afterwards, because
			// getCanonicalPath drops the trailing one. The result always ends in a separator. On
			// IOException the input comes back as given, with no canonical form and no trailing
			// separator.
			File canonicalDir = new File(addLastSeparatorChar( directory ));
			directory = canonicalDir.getCanonicalPath();
			directory = addLastSeparatorChar(directory);
		} catch(IOException  e){
			directory = initialize(directory);
		}

		return directory;
	}

	protected File getCollectionDirectoryFile(String directory) {
		return Utils.getCanonicalFile(directory);
	}

	static protected class SearchEngineLibraryException extends SearchEngineException {
		public String exception;

		SearchEngineLibraryException() {
			super();
		}

		SearchEngineLibraryException(Exception e) {
			super();
			// Only the cause's toString() text is kept, not the exception object or its stack
			// trace.
			exception = e.toString();
		}

		SearchEngineLibraryException(VerityBaseTag owner, Exception e) {
			this(e);
		}

	}	

	static protected class CollectionFindStorageException extends SearchEngineException {
		public String collection;

		CollectionFindStorageException() {
			super();
		}

		CollectionFindStorageException(String collection) {
			super();
			this.collection = collection;
		}

		CollectionFindStorageException(VerityBaseTag owner, String collection) {
			this(collection);
		}

	}	

	/*
	 * Removes all the white spaces in the input string
	 * @param value The input string is to be trimmed
	 * @return Trimmed String
	 */
	public String removeWhiteSpace(String value) {
		int ipos = 0;
		StringBuffer buf;

		// Only ' ' is removed from the interior; tabs and newlines between words stay. Example: "
		// a b  c " becomes "abc".
		value = value.trim();

		buf = new StringBuffer(value);

		while (ipos != -1) {
			ipos = buf.toString().indexOf(" ");

			if (ipos != -1) {
				buf.deleteCharAt(ipos);
			}
		}

		return buf.toString();
	}

	/*
	 * @param value Removes the Last '/' or '\' from end of input String and
	 *            trims it.
	 */
	public String removeLastSeparatorChar(String value) {
		value = value.trim();
		// Removes at most one trailing separator, so "/a//" becomes "/a/". An empty or all-blank
		// input returns "".
		if (value.length() > 0
				&& value.charAt(value.length() - 1) == File.separatorChar) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/*
	 * @param value Adds '/' or '\' at the end of input String if not already
	 * present and trims it.
	 */
	public String addLastSeparatorChar(String value) {
		value = value.trim();
		// An empty or all-blank input stays "" and gets no separator, so callers never receive a
		// lone root separator from blank input.
		if (value.length() > 0
				&& value.charAt(value.length() - 1) != File.separatorChar) {
			value += File.separator;
		}
		return value;
	}

	/**
	 * Add the url separator char to the given string if not present and trim it
	 * and return it.
	 */
	public String addLastUrlSeparatorChar(String value) {
		value = value.trim();
		if (value.length() > 0 && value.charAt(value.length() - 1) != '/') {
			value += '/';
		}
		return value;
	}

	/*
	 * @param value Removes the Last '/' character from end of input String and
	 * trims it.
	 */
	public String removeLastUrlSeparatorChar(String value) {
		value = value.trim();
		if (value.length() > 0 && value.charAt(value.length() - 1) == '/') {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/*
	 * Formats an URL from the given path and the file name part of the given file
	 */
	public String formatUrlpath(String path, String file) {
		path = path.trim();
		file = file.trim();

		// Get just filename from file
		String fileName = ((file.lastIndexOf(File.separator) != -1) ? file
				.substring(file.lastIndexOf(File.separator) + 1, file.length())
				: file);

		// Add url separator char at the end of path if it's not already present
		// and assign it this string resp. an empty sting "".
		String strPathUrlSeparator = "";
		if (path.length() > 0 && path.charAt(path.length() - 1) == '/')
			strPathUrlSeparator = "";
		else
			strPathUrlSeparator = "/";

		// Returns the new string
		if (path.length() > 0)
			path = path + strPathUrlSeparator + fileName;
		else
			path = fileName;

		return path;
	}

	/**
	 * Returns true if given collection name is found among the installed
	 * collections
	 */

	public final boolean isCollectionExists(String collectionName) {
		Object entry;
		boolean result = true;

		Map collections = vs.getCollections();
		// A key that maps to a null value reads as absent.
		entry = collections.get(collectionName );
		if (entry == null) {
			result = false;
		}

		return result;

	}

	/**
	 * Returns a comma separated list of collections managed by Verity Service
	 * 
	 * @return String, comma separated list of collections
	 */

	public final String getVerityCollections() {

		Map collections = vs.getCollections();
		StringBuffer string = new StringBuffer("");

		Set keys = collections.keySet();
		Iterator i = keys.iterator();

		while (i.hasNext()) {
			// Names follow the iteration order of the service's map. The trailing comma is
			// stripped below, and an empty map yields "".
			string.append(i.next() + ",");
		}

		if (string.length() > 0) {
			string.deleteCharAt(string.length() - 1);
		}

		return string.toString();
	}

	/**
	 * Returns true if given collection name is found among the installed
	 * collections, is a verity 1.0 collection and is mapped
	 */
	public final boolean isCollectionMapped(String collectionName) {
		Object entry;
		Map col;
		Boolean result = new Boolean(false);

		Map collections = vs.getCollections();
		entry = collections.get(collectionName);
		if (entry != null) {
			col = (Map) entry;
			// Each collection map must hold non-null "version" and, for 1.0 entries, "mapped".
			// toString() is called on both directly. Non-1.0 collections always report false.
			if (col.get("version").toString().equalsIgnoreCase("1.0")) {
				result = new Boolean(col.get("mapped").toString());
			}
		}

		return result;

	}

	/**
	 * Returns YES if Collection found is a Verity 1.0 Collection and is mapped,
	 * NO otherwise
	 * 
	 * @param col
	 *            -- collection Map
	 */
	public final String IsCollectionMapped(Map col) {

		String result = "NO";
		if ((col != null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {
			Boolean boolResult = new Boolean(col.get("mapped").toString()); // Convert
			// to boolean
			if (boolResult) {
				result = "YES";
			}
		}
		return result;
	}

	/**
	 * Returns the collection path for the verity 1.0 collection passed else
	 * returns empty string
	 * 
	 * @param col
	 *            --- collection Map
	 */
	public final String GetCollectionPath(Map col) {

		String result = "";
		if ((col != null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {
			result = col.get("collectionpath").toString();
		}
		return result;
	}

	/**
	 * Returns path for a given collection if collection is found among
	 * installed collections and is a verity 1.0 collection returns empty string
	 * otherwise
	 */
	public final String getCollectionPath(String collectionName) {
		Object entry;
		Map col;
		String result = "";

		Map collections = vs.getCollections();
		entry = collections.get(collectionName);
		if (entry != null) {
			col = (Map) entry;
			if (col.get("version").toString().equalsIgnoreCase("1.0")) {
				result = col.get("collectionpath").toString();
			}
		}

		return result;
	}

	/**
	 * To return language for a verity 1.0 collection identified by passed
	 * collection map
	 * 
	 * @param col
	 * @return language String of the collection
	 */
	public final String getCollectionLanguage(Map col) {
		String result = "";

		if ((col != null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {

			// Map Has required information
			result = col.get("language").toString();

		}
		return result;
	}

	/**
	 * To return language for a verity 1.0 collection identified by the
	 * CollectionName passed
	 * 
	 * @param collectionName
	 * @return language of the Collection
	 */
	public final String getCollectionLanguage(String collectionName) {
		Object entry;
		Map col;
		String result = "";

		Map collections = vs.getCollections();
		entry = collections.get(collectionName);
		if (entry != null) {
			col = (Map) entry;
			result = getCollectionLanguage(col);
		}

		return result;

	}

	/**
	 * Returns true if the given collection can be found in collectionList and
	 * has a verity version 1.0 & is an External Collection
	 */
	public final boolean isCollectionExternal(String collectionName) {
		Object entry;
		Map col;
		boolean result = false;
		String collectionPath;
		try {

			Map collections = vs.getCollections();
			entry = collections.get(collectionName);
			if (entry != null) {
				col = (Map) entry;
				if (col.get("version").toString().equalsIgnoreCase("1.0")) {
					collectionPath = col.get("collectionpath").toString();
					// collectionPath is joined straight to "custom", so the stored path must
					// already end with a separator. Without one, "/c" would give "/ccustom/style",
					// which is never a directory, and the collection would read as external.
					File customFile = new File(collectionPath + "custom"
							+ File.separator + "style");
					File Filefile = new File(collectionPath + "file"
							+ File.separator + "style");
					// Any exception, including a missing map key, leaves the result false.
					if (customFile.isDirectory() && Filefile.isDirectory()) {
						result = false;
					} else {
						result = true;
					}
				}
			}

		} catch (Exception e) {
			// return false anyhow.
		}

		return result;
	}

	/**
	 * Returns YES if the given collection path is an external collection else
	 * NO string
	 * 
	 * @param collectionPath
	 *            , directory path to check for file && custom collection
	 * @return YES: if path exists and does not have both custom and file style folders
	 *         <p>
	 *         NO: if path exists and has both custom and file style folders
	 *         <p>
	 *         NOT FOUND: if path does not exists
	 */
	public final String isCollectionPathExternal(String collectionPath) {
		String result = "NO";
		try {

			File path = new File(collectionPath);
			// This String overload does not add a separator, unlike the File overload below. Pass
			// a path that already ends in one, or the two style checks always fail and the result
			// becomes "YES".
			File customFile = new File(collectionPath + "custom" + File.separator + "style");
			File Filefile = new File(collectionPath + "file" + File.separator + "style");
			// Three outcomes: "NOT FOUND" when the directory is absent or the check throws, "NO"
			// when both style folders exist, and "YES" otherwise.
			if (!path.exists()) {
				result = "NOT FOUND";
			} else {
				if (customFile.isDirectory() && Filefile.isDirectory()) {
					result = "NO";
				} else {
					result = "YES";
				}

			}

		} catch (Exception e) {
			result = "NOT FOUND";
		}

		return result;
	}

	/**
	 * Returns YES if the given collection path is an external collection else
	 * NO string
	 * 
	 * @param path
	 *            , directory to check for file && custom collection
	 * @return YES: if path exists and does not have both custom and file style folders
	 *         <p>
	 *         NO: if path exists and has both custom and file style folders
	 *         <p>
	 *         NOT FOUND: if path does not exists
	 */
	public final String isCollectionPathExternal(File path) {
		String result = "NO";
		try {

			// The File overloads append the separator themselves, so a path with or without a
			// trailing separator gives the same answer.
			File customFile = new File(addLastSeparatorChar(path.getAbsolutePath()) + "custom"
					+ File.separator + "style");
			File Filefile = new File(addLastSeparatorChar(path.getAbsolutePath()) + "file"
					+ File.separator + "style");
			if (!path.exists()) {
				result = "NOT FOUND";
			} else {
				if (customFile.isDirectory() && Filefile.isDirectory()) {
					result = "NO";
				} else {
					result = "YES";
				}

			}

		} catch (Exception e) {
			result = "NOT FOUND";
		}

		return result;
	}

	/**
	 * Returns true if the given external collection path has a style folder
	 */
	public final boolean isExternalCollectionPathValid(String collectionPath) {
		boolean result = false;
		try {
			// An external collection is valid when a style directory sits directly under its root.
			// Exceptions give false.
			File file = new File(addLastSeparatorChar(collectionPath) + "style");

			if (file.isDirectory()) {
				result = true;
			} else {
				result = false;
			}

		} catch (Exception e) {
			// return false anyhow.
		}

		return result;
	}

	/**
	 * Returns true if the given external collection path has a style folder
	 */
	public final boolean isExternalCollectionPathValid(File collectionPathFile) {
		boolean result = false;
		try {
			File file = new File(addLastSeparatorChar(collectionPathFile.getAbsolutePath())
					+ "style");

			if (file.isDirectory()) {
				result = true;
			} else {
				result = false;
			}

		} catch (Exception e) {
			// return false anyhow.
		}

		return result;
	}

	/**
	 * This method returns true if the given collection path has both file and
	 * custom folders and is there
	 * <p>
	 * 
	 * @param collectionPath
	 *            , directory path to check for file && custom collection
	 */
	public final boolean isInternalCollectionPathValid(String collectionPath) {
		boolean result = false;
		try {

			File path = new File(collectionPath);
			File customFile = new File(collectionPath + "custom" + File.separator + "style");
			File Filefile = new File(collectionPath + "file" + File.separator + "style");
			if (!path.exists()) {
				result = false;
			} else {
				// This is the inverse of the external test, except that a missing directory or an
				// exception gives false rather than "NOT FOUND".
				if (customFile.isDirectory() && Filefile.isDirectory()) {
					result = true;
				} else {
					result = false;
				}

			}

		} catch (Exception e) {
			// in case of exception return false

		}

		return result;
	}

	/**
	 * This method returns true if the given collection path has both file and
	 * custom folders and is there
	 * <p>
	 * 
	 * @param path
	 *            , directory to check for file && custom collection
	 */
	public final boolean isInternalCollectionPathValid(File path) {
		boolean result = false;
		try {

			File customFile = new File(addLastSeparatorChar(path.getAbsolutePath())
					+ "custom" + File.separator + "style");
			File Filefile = new File(addLastSeparatorChar(path.getAbsolutePath()) + "file"
					+ File.separator + "style");
			if (!path.exists()) {
				result = false;
			} else {
				if (customFile.isDirectory() && Filefile.isDirectory()) {
					result = true;
				} else {
					result = false;
				}

			}

		} catch (Exception e) {
			// in case of exception return false

		}

		return result;
	}

	/**
	 * Returns YES if the given collection is an external collection else NO
	 * string
	 * 
	 * @param col
	 * @return YES: if path exists and does not have both custom and file style folders
	 *         <p>
	 *         NO: if path exists and has both custom and file style folders, or
	 *         if collection is not a verity 1.0 collection or the collection Map
	 *         is null
	 *         <p>
	 *         NOT FOUND: if path does not exists
	 */
	public final String IsCollectionExternal(Map col) {
		String result = "NO";
		// A null map or a non-1.0 collection gives "NO", not "NOT FOUND". Only an existing 1.0
		// entry reaches the path checks.
		if ((col != null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {
			String collectionPath = col.get("collectionpath").toString();

			try {
				File path = new File(collectionPath);
				File customFile = new File(collectionPath + "custom" + File.separator + "style");
				File Filefile = new File(collectionPath + "file" + File.separator + "style");
				if (!path.exists()) {
					result = "NOT FOUND";
				} else {
					if (customFile.isDirectory() && Filefile.isDirectory()) {
						result = "NO";
					} else {
						result = "YES";
					}

				}
			} catch (Exception e) {
				result = "NOT FOUND";
			}
		}
		return result;
	}

	/**
	 * Returns YES if the given collection is an external collection else NO
	 * string
	 * 
	 * @param collectionName
	 * @return YES: if path exists and does not have both custom and file style folders
	 *         <p>
	 *         NO: if path exists and has both custom and file style folders, or
	 *         if collection is not found in the list or is not a verity 1.0
	 *         collection
	 *         <p>
	 *         NOT FOUND: if path does not exists
	 */
	public final String IsCollectionExternal(String collectionName) {
		String result = "NO";
		Object entry;

		Map collections = vs.getCollections();

		entry = collections.get(collectionName);
		// A name missing from the service's collections gives "NO", the same as an internal
		// collection.
		if (entry != null) {
			Map col = (Map) entry;
			if (col.get("version").toString().equalsIgnoreCase("1.0")) {
				String collectionPath = col.get("collectionpath").toString();

				try {
					File path = new File(collectionPath);
					File customFile = new File(collectionPath + "custom" + File.separator
							+ "style");
					File Filefile = new File(collectionPath + "file" + File.separator
							+ "style");
					if (!path.exists()) {
						result = "NOT FOUND";
					} else {
						if (customFile.isDirectory() && Filefile.isDirectory()) {
							result = "NO";
						} else {
							result = "YES";
						}

					}
				} catch (Exception e) {
					result = "NOT FOUND";
				}
			}
		}

		return result;
	}

	/**
	 * Returns YES if the given K2Server collection is an external collection
	 * else NO string
	 * 
	 * @param col
	 * @return YES: if path exists and does not have both custom and file style folders
	 *         <p>
	 *         NO: if path exists and has both custom and file style folders, or
	 *         if collection is not a verity 1.0 collection or the collection Map
	 *         is null
	 *         <p>
	 *         NOT FOUND: if path does not exists
	 */

	public final String IsK2ServerCollectionExternal(Map col) {
		String result = "NO";
		if ((col != null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {
			// K2Server collection maps keep their path under "collPath", not "collectionpath" as
			// the other collection maps do.
			String collectionPath = col.get("collPath").toString();
			try {
				File path = new File(collectionPath);
				File customFile = new File(collectionPath + "custom" + File.separator + "style");
				File Filefile = new File(collectionPath + "file" + File.separator + "style");
				if (!path.exists()) {
					result = "NOT FOUND";
				} else {
					if (customFile.isDirectory() && Filefile.isDirectory()) {
						result = "NO";
					} else {
						result = "YES";
					}
				}

			} catch (Exception e) {
				result = "NOT FOUND";
			}

		}

		return result;
	}

	/** Functions related to K2Server collections ** */
	/**
	 * Returns true if the K2Server collection name passed is found among the
	 * mapped collections
	 * 
	 * @param aliasCollectionName
	 */
	public final boolean isK2ServerCollectionExists(String aliasCollectionName) {
		Object entry;
		boolean result = false;
		Map collections = vs.getK2ServerCollections();
		entry = collections.get(aliasCollectionName);
		if (entry != null) {
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Returns the collection path for the K2Server collection
	 * 
	 * @param col
	 */
	public final String GetK2ServerCollectionPath(Map col) {
		String result = "";
		if ((col!=null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {
			result = col.get("collPath").toString();
		}
		return result;
	}

	/**
	 * Returns collectionPath for K2Server collections
	 */
	public final String getK2ServerCollectionPath(String aliasCollectionName) {
		Object entry;
		String result = "";
		Map collections = vs.getK2ServerCollections();
		entry = collections.get(aliasCollectionName);
		if (entry != null) {
			Map col = (Map) entry;
			if (col.get("version").toString().equalsIgnoreCase("1.0")) {
				result = col.get("collPath").toString();
			}
		}

		return result;
	}
	
    
    /**
	 * Refreshes the K2 server status through a search tag bound to this
	 * tag's page context.
	 */
	public final void acquireK2ServerStatus() {
		// A fresh search tag is built on each call and shares this tag's page context. The status
		// is obtained through that tag.
		CFSearchTag cfSearchTag = new CFSearchTag();
		cfSearchTag.setPageContext(this.pageContext);
		cfSearchTag.acquireStatus();
	}
	

	public final boolean isK2ServerABroker() {
		String broker = "FALSE";

		Map col = vs.getK2ServerSettings();

		// Null settings or a version other than "1.0" leave the default "FALSE". The stored
		// "broker" text is compared to "TRUE" ignoring case.
		if ((col != null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {

			broker = col.get("broker").toString();

		}

		return broker.equalsIgnoreCase("TRUE");

	}

	public final boolean isK2ServerOnline() {
		String online = "FALSE"; // Default offline
		Map col = vs.getK2ServerSettings();

		if ((col != null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {

			online = col.get("online").toString();

		}

		return online.equalsIgnoreCase("TRUE");
	}
	
	public final String IsK2ServerOnline() {
		String result = "NO";
		String online = "FALSE";

		Map col = vs.getK2ServerSettings();

		if ((col != null) && (col.get("version").toString().equalsIgnoreCase("1.0"))) {

			online = col.get("online").toString(); 

		}
		// Returns the YES/NO string form of isK2ServerOnline. The same defaults apply when the
		// settings are null or not version 1.0.
		if(online.equalsIgnoreCase("TRUE")){
			result = "YES";	
		}
		

		return result;
	}

	/**
	 * Returns a comma separated list of K2Server collections
	 * 
	 * @return String, comma separated list of collections
	 */

	public final String getK2ServerCollections() {

		Map collections = vs.getK2ServerCollections();
		StringBuffer string = new StringBuffer("");

		Set keys = collections.keySet();
		Iterator i = keys.iterator();

		while (i.hasNext()) {
			string.append(i.next() + ",");
		}

		if (string.length() > 0) {
			string.deleteCharAt(string.length() - 1);
		}

		return string.toString();
	}

	// Convenience Functions

	/**
	 * This function checks the file existence under doPrivileged().
	 */
	protected boolean fileExists(final File f) {
		Boolean b;
		// doPrivileged runs the check with this class's own permissions, so callers whose
		// protection domain lacks file read access can still test existence under a security
		// manager.
		b = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(f.exists());
			}
		});
		return b.booleanValue();
	}

	/**
	 * This function checks whether the file is a directory under doPrivileged().
	 */
	protected boolean isDirectory(final File f) {
		Boolean b;
		// Runs with this class's permissions for the same reason as fileExists.
		b = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(f.isDirectory());
			}
		});
		return b.booleanValue();
	}
	
	public void CheckVerityStatus()throws VerityServiceNotAviableException {
		boolean rc = true;
		
		// vs comes only from ServiceFactory in the constructor, so a null here means no Verity
		// service was available when this tag was built.
		if (vs == null)
			rc = false;

		if( !rc )
			throw new VerityServiceNotAviableException();
	}

	
	/**
	 * Thrown by CheckVerityStatus when no Verity service is present.
	 */
	public static class VerityServiceNotAviableException extends NeoException {
	}


}

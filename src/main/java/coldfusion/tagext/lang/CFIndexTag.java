/*
 * Prepares and runs a search-collection indexing request through a native CFX library, holding the
 * tag's attributes in fields alongside the ones inherited from CFCollectionTag. doStartTag builds
 * a cached NativeCfx from the "cfx.index.nativelibrary" init parameter and fills defaults. It then
 * runs the action-specific preparation, copies every attribute into an uppercase-keyed table and
 * hands that table to processRequest. The update, delete and refresh actions validate the key and
 * create a temporary batch file inside the collection directory, which the CUSTOM type fills from
 * a query. Every exit path calls doResetVariables, so the next use of the handler starts from
 * cleared fields.
 */
package coldfusion.tagext.lang;

import coldfusion.sql.QueryTable;
import coldfusion.tagext.CfxTagBase;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.NativeCfx;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;

import javax.servlet.jsp.tagext.TagSupport;

public class CFIndexTag extends CFCollectionTag {
  /**
   * One static permission object, returned by getPermission, shared by every instance.
   */
  private static final GenericTagPermission cfindexPermission = new GenericTagPermission("cfindex");

  // attributes

  protected String type		= null;
  protected String title		= null;
  protected String key		= null;
  protected String body		= null;
  protected String custom1		= null;
  protected String custom2		= null;
  protected String urlpath        = null;
  protected String extensions     = null;
  protected String query          = null;
  protected String recurse        = null;

  protected ArrayList extensionsList = null;

  /**
   * Clears this class's attribute fields after the superclass clears its own; doStartTag calls it
   * on success and in every catch block before rethrowing.
   */
  protected void doResetVariables() {
     super.doResetVariables();
     type = null;
	 title = null;
	 key = null;
	 body = null;
	 custom1 = null;
	 custom2 = null;
	 urlpath = null;
	 extensions = null;
	 query = null;
	 recurse = null;
	 extensionsList = null;
  }

  protected Permission getPermission() {
    return cfindexPermission;
  }

  public int doStartTag() {
    CheckVerityStatus();
    try {
      att = new FastHashtable();
      nativeLibrary = application.getInitParameter( "cfx.index.nativelibrary" );
      nativeCfx     = new NativeCfx(this);
      nativeCfx.setLibrary(nativeLibrary);
      nativeCfx.setCached(true);

      // Defaults must be filled before dispatch because action, key, query and type are
      // dereferenced below without null checks.
      doSetOptionalDefaults();
      if ( action.equalsIgnoreCase( "update" ) ) {
        doActionUpdateAndDelete();
      } else if ( action.equalsIgnoreCase( "delete" ) ) {
        doActionUpdateAndDelete();
      } else if ( action.equalsIgnoreCase( "purge" ) ) {
        doActionPurge();
      } else if ( action.equalsIgnoreCase( "refresh" ) ) {
        doActionRefresh();
      } else if ( action.equalsIgnoreCase( "optimize" ) ) {
        doActionOptimize();
      } else {
        // An unknown action is caught by the InvalidAttributeException handler below, so it is
        // rethrown unwrapped after the reset.
        throw new InvalidAttributeException(this, action);
      }
      //--- Set up Hashtable
      att.put("COLLECTION", collection);
      // Action, type, recurse, external and language are upper-cased so the native side sees, for
      // example, "UPDATE" whatever case the page used.
      att.put("ACTION", action.toUpperCase());
      att.put("TYPE", type.toUpperCase());
      att.put("TITLE", title);
      att.put("KEY", key);
      att.put("BODY", body);
      att.put("CUSTOM1", custom1);
      att.put("CUSTOM2", custom2);
      att.put("URLPATH", urlpath);
      att.put("EXTENSIONS", extensions);
      att.put("QUERY", query);
      att.put("RECURSE", recurse.toUpperCase());
      att.put("EXTERNAL", external.toUpperCase());
      att.put("PATH", path);
      att.put("BATCHFILE", batchfile);
      att.put("LANGUAGE", language.toUpperCase());
      att.put("DEFAULTSERVERDIR", defaultServerDir);
      att.put("COLLECTIONPATH", collectionPath);

      //--- Pass the attributes to the native tag
      this.setAttributecollection(att);
      // The native request reads the table registered just above, so setAttributecollection must
      // come first.
      nativeCfx.processRequest();
      acquireK2ServerStatus();
	  //Clean up before leaving
	  doResetVariables();
    } catch (CollectionExistsException e) {
		//Clean up before leaving
		doResetVariables();
    	// Each listed exception type is reset and rethrown unchanged; only types not listed reach
    	// the final catch.
    	throw e;
    } catch (CollectionRegisteredException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CollectionNotExistsException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CollectionCreationPermissionException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CollectionCreationException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (AttributeRequiredException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (InvalidAttributeException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CollectionDeletionException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
	} catch (CollectionDeletionStorageException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CollectionContentsDeletionException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CollectionCreationStorageException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CollectionAccessStorageException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (BulkfileCreationException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CannotFindSomethingException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
    } catch (CollectionFindStorageException e) {
		//Clean up before leaving
		doResetVariables();
    	throw e;
	} catch (Exception e) {
		//Clean up before leaving
		doResetVariables();
    	// Anything else, such as a ClassCastException from a query variable that is not a
    	// QueryTable, is wrapped in SearchEngineLibraryException.
    	throw new SearchEngineLibraryException(this, e);
    }
    // The tag body is never evaluated.
    return SKIP_BODY;
  }

  public void setType(String value) {
    type = value;
  }

  public String getType() {
    return type;
  }

  public void setAction(String value) {
    action = value;
  }

  public String getAction(String value) {
    return action;
  }

  public void setTitle(String value) {
    title = value;
  }

  public String getTitle() {
    return title;
  }

  public void setKey(String value) {
    key = value;
  }

  public String getKey() {
    return key;
  }

  public void setBody(String value) {
    body = value;
  }

  public String getBody() {
    return body;
  }

  public void setCustom1(String value) {
    custom1 = value;
  }

  public String getCustom1() {
    return custom1;
  }

  public void setCustom2(String value) {
    custom2 = value;
  }

  public String getCustom2() {
    return custom2;
  }

  public void setUrlpath(String value) {
    urlpath = value;
  }

  public String getUrlpath() {
    return urlpath;
  }

  public void setExtensions(String value) {
    extensions = value;
  }

  public String getExtensions() {
    return extensions;
  }

  public void setQuery(String value) {
    query = value;
  }

  public String getCFIndexQuery() {
    return query;
  }

  public void setRecurse(String value) {
    recurse = value;
  }

  public String getRecurse() {
    return recurse;
  }

  public void doSetOptionalDefaults() {
    super.doSetOptionalDefaults();

    //--- Initialize optional parameters
    type = initialize(type, "CUSTOM");
    // Identity check: true only when the type was defaulted above
    if ((this.type == "CUSTOM") && (this.query == null)) {
      // Because of the identity check, an unset type becomes CUSTOM when a query is given and FILE
      // when none is, while an explicitly given type is left as the page set it.
      this.type = "FILE";
    }

    action = initialize(action, "UPDATE");
    title = initialize(title);
    key = initialize(key);
    body = initialize(body);
    custom1 = initialize(custom1);
    custom2 = initialize(custom2);
    urlpath = initialize(urlpath);
    // The default extension list has whitespace stripped only for the PATH type, in
    // doActionUpdateAndDelete.
    extensions = initialize(extensions, ".htm, .html, .cfm, .cfml, .dbm, .dbml");
    query = initialize(query);
    recurse = initialize(recurse, "NO");

    batchfile = initialize(batchfile);
    path = initialize(path);

    // When no description data loads, the collection path must be a valid external or internal
    // location, otherwise CollectionFindStorageException; external is then recomputed from
    // collectionPath.
    if (!loadCollectionDescriptionData()) {
      if (!isExternalCollectionPathValid(collectionPathFile)
          && !isInternalCollectionPathValid(collectionPathFile)) {
        throw new CollectionFindStorageException(this,collection);
      }
 	  external = isCollectionPathExternal(collectionPath);
    }

  }

  public void doActionUpdateAndDelete() {
    // The single-argument initialize has run on key, so length() is used directly, and an empty
    // key is rejected for every action that comes through here, refresh included.
    if (key.length() == 0) {
      throw new AttributeRequiredException(this, "key", action);
    }

    if (!fileExists(collectionPathFile)) {
      throw new CollectionNotExistsException(this, new String(collectionPathFile.getAbsolutePath()));
    }

    try {
      // The temp file's absolute path replaces batchfile and is later passed as BATCHFILE; for
      // FILE and PATH types it is created but nothing is written to it here.
      batchfile = File.createTempFile(new String("Neo"), new String(".tmp"), collectionPathFile).getAbsolutePath();
    } catch (IOException e) {
      throw new BulkfileCreationException(this, batchfile, e);
    }

    if (type.equalsIgnoreCase("FILE")) {
      QueryTable myQueryTable = null;
      if (query.length() > 0) {
        // findAttribute searches the page's scopes for a variable with the query's name; a missing
        // variable leaves myQueryTable null and skips the column check.
        Object o = pageContext.findAttribute(query);
        if (o != null)
          myQueryTable = (QueryTable) o;
      } else {
        // Without a query, urlpath is rebuilt from urlpath and key.
        urlpath = formatUrlpath(urlpath, key);
      }
      if (myQueryTable != null) {
        int keyIndex = myQueryTable.findColumn(key);
        // findColumn's 0 is treated as "not found", so a key that names no column is rejected
        // before anything is written.
        if (keyIndex == 0) { // key column not found
          throw new CannotFindSomethingException(this, "query table column for", key);
        }

      }

    }

    if (type.equalsIgnoreCase("PATH")) {
      extensions = removeWhiteSpace(extensions);
      QueryTable myQueryTable = null;
      if (query.length() > 0) {
        Object o = pageContext.findAttribute(query);
        if (o != null)
          myQueryTable = (QueryTable) o;
      } else {
        // Without a query, trailing separators are trimmed from urlpath and from key.
        urlpath = removeLastUrlSeparatorChar(urlpath);
        key = removeLastSeparatorChar(key);
      }
      if (myQueryTable != null) {
        int keyIndex = myQueryTable.findColumn(key);
        if (keyIndex == 0) { // key column not found
          throw new CannotFindSomethingException(this, "query table column for", key);
        }

      }

    }

    if (type.equalsIgnoreCase("CUSTOM")) {
      body = removeWhiteSpace(body);

      QueryTable myQueryTable = null;
      if (query.length() > 0) {
        Object o = pageContext.findAttribute(query);
        if (o != null)
          myQueryTable = (QueryTable) o;
      }
      if (myQueryTable != null) {
        int numRows = myQueryTable.getRowCount();
        int keyIndex = myQueryTable.findColumn(key);
        if (keyIndex == 0) { // key column not found
          throw new CannotFindSomethingException(this, "query table column for", key);
        }

        // Write one bulkfile entry per query row, keyed by the key column
        PrintStream bifStuff = null;
        try {
          // For two rows whose key column holds 7 and 9, the file gets "VDKVGWKEY: 7", "DOC_FN:
          // \"\"", "<<EOD>>", then the same three lines for 9; zero rows leave the file empty.
          bifStuff = new PrintStream(new FileOutputStream(batchfile));
          for (int loop = 0; loop < numRows; loop++) {
            Object myStuff;

            // Rows are 1-based here: loop 0 reads row 1, and keyIndex is used as returned by
            // findColumn.
            myStuff = myQueryTable.getField(loop + 1, keyIndex);
            bifStuff.print("VDKVGWKEY: ");

            bifStuff.println(myStuff.toString());

            bifStuff.println("DOC_FN: \"\"");
            bifStuff.println("<<EOD>>");
            bifStuff.flush();
          }
          bifStuff.flush();
        } catch (IOException e) {
          throw new BulkfileCreationException(this, batchfile, e);
        } finally {
          if (bifStuff != null) {
            bifStuff.close();
          }
        }
      }
    }
  }

  /**
   * Purge needs no preparation; the native request receives the attribute table unchanged.
   */
  public void doActionPurge() {
  }

  /**
   * Refresh goes through the same key check and batch-file creation as update and delete.
   */
  public void doActionRefresh() {
    // Call doActionUpdateAndDelete() to determine if we must create a temporary
    // batchfile.
    doActionUpdateAndDelete();
  }

  public void doActionOptimize() {
	      super.doActionOptimize();
	  }


  /**
   * Carries the batch file path; it stays "" when the path argument is null.
   */
  public static class BulkfileCreationException extends SearchEngineException {
    public String bulkfile;
    private final CFIndexTag owner;
    {
      bulkfile = "";
    }

    BulkfileCreationException(CFIndexTag owner){
      this.owner = owner;
    }

    /**
     * doActionUpdateAndDelete passes batchfile when createTempFile fails, which is the value from
     * before that call.
     */
    BulkfileCreationException(CFIndexTag owner, String whichBulkfile, Exception whichError){
      super(whichError);
      this.owner = owner;
      if (whichBulkfile != null) {
        bulkfile = whichBulkfile;
      }
    }

  }

  /**
   * Holds a label and value pair such as "query table column for" plus the missing key name.
   */
  public static class CannotFindSomethingException extends SearchEngineException {
    public String label;
    public String value;
    private final CFIndexTag owner;

    CannotFindSomethingException(CFIndexTag owner){
      this.owner = owner;
    }

    CannotFindSomethingException(CFIndexTag owner, String whichLabel, String whichValue){
      this.owner = owner;
      label = whichLabel;
      value = whichValue;
    }

  }


}

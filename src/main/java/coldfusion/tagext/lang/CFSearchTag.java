package coldfusion.tagext.lang;

import coldfusion.log.Logger;
import coldfusion.server.ConfigMap;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.NativeCfx;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Tag handler for cfsearch. Each call of doStartTag runs one action through the native search
 * library: SEARCH (the default), STATUS or DOCCOUNT.
 */
public class CFSearchTag extends VerityBaseTag {   

    private final static GenericTagPermission tp =
        new GenericTagPermission("cfsearch");
    
    // attributes specified in the custom tag
    protected String name;

    /**
     * the <code>collection</code> member variable holds a list of search collections
     * separated by tabs, newlines or commas. This is set in the setter.
     */
    protected String collection;
    protected String type;
    protected String criteria;
    protected Integer maxrows;
    protected Integer startrow;
    protected String path;    

    /**
     * the <code>collectionpath</code> member variable is not the same as <code>path</code>.
     */
    protected String collectionPath;    
    protected String address;
    /**
     * the <code>collectionList</code> member variable holds the tab separated
     * collection entries passed to the native tag, built in doSearch().
     */
    protected StringBuffer collectionList;
    /**
     * the <code>collectionNames</code> member variable holds a list of search collections
     * this is list of search collections, filled in doSearch() method.
     */
    protected ArrayList collectionNames;
    
    protected String useK2Server;
    protected String action;
    protected String online;
    protected String docCount;
    protected String aliasCollectionList;
    protected String aliasCollectionDirList;
    protected String broker;

    protected Permission getPermission () { return tp;}

    protected void doResetVariables () {
        super.doResetVariables();
        name = null;        
        collection = null;
        type = null;
        criteria = null;
        maxrows = null;
        startrow = null;
        path = null;
        collectionPath = null;
        address = null;
        collectionList = null;
        collectionNames = null;
        useK2Server = null;
        action = null;
        online = null;
        aliasCollectionList = null;
        aliasCollectionDirList = null;
        broker = null;
    }
    
    /**
     * Runs a STATUS request. Any failure is dropped, and when the request succeeds doPostStatus
     * has already saved the result.
     */
    public void acquireStatus(){
          try{
            action = "STATUS";
            doStartTag();
           } catch (Exception th) {
            // status failures are ignored
           }
    }
    
     /**
      * Runs a DOCCOUNT request and returns the count. Neither the SEARCH nor the STATUS branch
      * runs for this action, so the fields keep their values for the save below.
      */
     public int acquireDocCount(){
          int count = 0;

          // Integer.parseInt throws NumberFormatException on null, so a missing or unparsable
          // docCount yields 0.
          try{
              // Both fields are set before doStartTag, which reads action to pick its branch and
              // to build the native arguments.
              action = "DOCCOUNT";
              useK2Server = "YES";
              doStartTag();

              Object obj = this.pageContext.getAttribute("DOCCOUNT");
              if(obj != null) {
                docCount = (String)obj;
                count = Integer.parseInt(docCount);
              }
              else {
                try {
                  count = Integer.parseInt(docCount);
                } catch (NumberFormatException nfe) {
                  docCount = "0";
                  count = 0;
                }
              }
            //Save the collection list in Administrator
              saveK2ServerDescriptionData();

          } catch (Exception th) {
            // On any failure the count from the stored settings is still returned.
            try {
              count = Integer.parseInt(docCount);
              } catch (NumberFormatException nfe) {
                count = 0;
              }
          }
          return count;
    }

    public int doStartTag () {
        CheckVerityStatus();
        try {
            att = new FastHashtable();
            nativeLibrary =
                application.getInitParameter("cfx.search.nativelibrary");

            nativeCfx = new NativeCfx(this);
            nativeCfx.setLibrary(nativeLibrary);
            nativeCfx.setCached(true);
            
            // This must run before doSearch, which appends to the buffers created here. It also
            // overwrites address, docCount, online and broker with the stored K2 Server settings.
            doSetOptionalDefaults();
            
            if (action.equalsIgnoreCase("SEARCH")) {
               doSearch();
            }else if (action.equalsIgnoreCase("STATUS")) {
                 doStatus();
            }

            //    "Public" native tag args
            
            att.put("NAME", name);
            // These puts come after doSearch and doStatus because both can switch useK2Server to
            // YES, and doSearch also sets language.
            att.put("TYPE", type.toUpperCase());
            att.put("CRITERIA", criteria);
            att.put("MAXROWS", maxrows.toString());
            att.put("STARTROW", startrow.toString());
            att.put("LANGUAGE", language.toUpperCase());          
            att.put("DEFAULTSERVERDIR", defaultServerDir);
            att.put("COLLECTIONLIST", collectionList.toString());
            att.put("USEK2SERVER", useK2Server.toUpperCase());
            //Verity Status Tags
            att.put("ACTION",action.toUpperCase());
            att.put("ONLINE",online);
            att.put("ALIASCOLLECTIONLIST",aliasCollectionList);
            att.put("ALIASCOLLECTIONDIRLIST",aliasCollectionDirList);
            att.put("BROKER",broker);
            att.put("ADDRESS",address.toString());
            //    "Private" native tag args
           setAttributecollection(att);
            nativeCfx.processRequest();

            if (action.equalsIgnoreCase("SEARCH")) {
               doPostSearch();
            }else if (action.equalsIgnoreCase("STATUS")) {
                 doPostStatus();
            }
        } catch (K2ServerCreationStorageException ex) {
            doResetVariables();
            throw ex;
        } catch (K2ServerAccessStorageException ex) {
            doResetVariables();
            throw ex;
        } catch (K2ServerNotConfiguredException ex) {
            doResetVariables();
            throw ex;
        } catch (CollectionFindStorageException ex) {
            doResetVariables();
            throw ex;
        } catch (Exception ex) {
            if(useK2Server.equalsIgnoreCase("YES")){
                this.acquireK2ServerStatus();
                if(!this.isK2ServerOnline()){
                    doResetVariables();
                    throw new K2ServerNotOnlineException(this,address);
                }
            }
            doResetVariables();
            throw new SearchEngineLibraryException(this,ex);
        }
        return SKIP_BODY;
    }
    
    public void setCollection(String value) { collection = value; }
    public String getCollection() { return collection; }

    public void setName(String value) { name = value; }
    public String getName() { return name; }
    public void setType(String value) { type = value; }
    public String getType() { return type; }
    public void setCriteria(String value) { criteria = value; }
    public String getCriteria() { return criteria; }
    /**
     * A non-numeric value makes new Integer throw NumberFormatException here, before the tag runs.
     */
    public void setMaxrows(String value) { maxrows = new Integer(value); }
    public Integer getMaxrows() { return maxrows; }
    public void setStartrow(String value) { startrow = new Integer(value); }
    public Integer getStartrow() { return startrow; }

    public void doSetOptionalDefaults () {
        super.doSetOptionalDefaults();
        action = initialize(action, "SEARCH");
        useK2Server = initialize(useK2Server,"NO");
        collectionList = new StringBuffer(); 
        collectionNames = new ArrayList();
        type = initialize(type, "SIMPLE");
        criteria = initialize(criteria);
        maxrows = initialize(maxrows, "0");
        startrow = initialize(startrow, "1");

        address = initialize(address);
        online = initialize(online, "FALSE");
        aliasCollectionList = initialize(aliasCollectionList);
        aliasCollectionDirList = initialize(aliasCollectionDirList);
        broker = initialize(broker, "FALSE");

        //Get the K2 Server settings from Administrator
        if(loadK2ServerDescriptionData() == false)
            throw new K2ServerAccessStorageException(this);
    }

    protected void doStatus () {
        // status requests always go to the K2 Server
        useK2Server = "YES";
    }
    
    /**
     * Copies back whatever the native call published as page attributes. Values it did not publish
     * keep their defaults, and the result is then persisted.
     */
    protected void doPostStatus(){

        Object invar = this.pageContext.getAttribute("ALIASCOLLECTIONLIST");
        if(invar != null) aliasCollectionList = (String)invar;

        invar = this.pageContext.getAttribute("ALIASCOLLECTIONDIRLIST");
        if(invar != null) aliasCollectionDirList = (String)invar;

        invar = this.pageContext.getAttribute("BROKER");
        if(invar != null)
            broker = (String)invar;

        invar = this.pageContext.getAttribute("ONLINE");
        if (invar != null) {
            online = (String)invar;
        }
        //Save Collection Data
        saveK2ServerDescriptionData();
        doResetVariables();
    }

    /**
     * Builds collectionList as flat tab-separated triples, for example
     * "docs<TAB>c:/coll/docs<TAB>NO<TAB>web<TAB>k2path<TAB>YES". Lookup order per name: K2 Server
     * collection, then registered collection, then the name taken as a directory path.
     */
    protected void doSearch () {

        //get the collection list from UI
        StringTokenizer tok = new StringTokenizer(collection, "\t\n,");

        while (tok.hasMoreTokens()){
            String oneCollection = tok.nextToken().trim();
            collectionNames.add(oneCollection);
            if (collectionList.length() > 0)
                collectionList.append('\t');
            // format of each collectionList entry:
            // name<TAB>path<TAB>external flag
            collectionList.append(oneCollection);
            collectionList.append('\t');

            if(isK2ServerCollectionExists(oneCollection)){
                // A K2 Server collection with no server address configured is an error, not a
                // fallback to a local search.
                if(address.length() > 0) {
                    useK2Server = "YES";
                    collectionList.append(getK2ServerCollectionPath(oneCollection));
                    //classify as external if a K2 Server collection
                    collectionList.append('\t');
                    collectionList.append("YES");
                }
                else{
                    throw new K2ServerNotConfiguredException(this);
                }
            }
            else if (isCollectionExists(oneCollection)){
                // language is overwritten per collection, so the last registered local collection
                // decides the language passed to the native tag.
                this.language = getCollectionLanguage(oneCollection);
                collectionList.append(getCollectionPath(oneCollection));
                collectionList.append('\t');

                if(isCollectionExternal(oneCollection))
                    external = "YES";
                else
                    external = "NO";
                collectionList.append(external);
            } else {
                //classify a collection as external or internal from the path
                String path = oneCollection;
                oneCollection = getCollectionDirectory(oneCollection);
                 
                // The external check runs first, so a directory that passes both checks is
                // classified as external.
                if(isExternalCollectionPathValid(oneCollection)){
                    external = "YES";
                    collectionList.append(oneCollection);
                    collectionList.append('\t');
                    collectionList.append(external);
                } else if(isInternalCollectionPathValid(oneCollection)) {
                    external = "NO";
                    collectionList.append(oneCollection);
                    collectionList.append('\t');
                    collectionList.append(external);
                } else {
                    throw new CollectionFindStorageException(this,path);
                }
            }
        }
    }
    
    protected void doPostSearch(){
        // set the number of documents per collection searched in Verity
        long totalDocsSearched = 0;
        Object obj = pageContext.getAttribute(name);
        if (obj != null) {
            if (obj instanceof QueryTable) {
                QueryTable q = (QueryTable)obj;
                if (q.getRowCount() > 0) {
                    try {
                        q.first();
                        // First row holds the total of all searched collections
                        totalDocsSearched = q.getInt(q.findColumn("RECORDSSEARCHED"));
                        q.beforeFirst();
                    } catch(Exception ex) {
                        totalDocsSearched = 0;
                    }
                }
            }
        }
        
        // the docs searched are divided evenly
        // by the number of collections searched. 
        long docsSearchedPerCollection = totalDocsSearched / collectionNames.size();
        
        String collectionName = null;  
        boolean isK2Server = useK2Server.equalsIgnoreCase("YES");
        
        for (int i = 0; i < collectionNames.size(); i++) {
           collectionName = (String) collectionNames.get(i);
           vs.updateDocumentCount(collectionName, docsSearchedPerCollection, isK2Server);
        }  
        
        long docCntLimit;
        
        // the Doc Count limit is 0 when running with ColdFusion Broker
        if(broker != null && broker.equalsIgnoreCase("TRUE")) {
            // With a limit of 0, any count of 0 or more meets it, so the warning below is logged
            // on every search.
            docCntLimit = 0;
        } else {
            LicenseService ls = ServiceFactory.getLicenseService();
     	    docCntLimit = ls.getVerityLimit();
        }
        // We show warning if docCount crosses docCnt set in License. But we allow to go beyond that 
        if (vs.getDocumentCount(isK2Server) >= docCntLimit) {
            // if the doc count has exceeded the max allowed
            String dcountStr = Long.toString(vs.getDocumentCount(isK2Server));
            Logger serverLog = Logger.getLogger("coldfusion.server");
            serverLog.info(
                 RB.getString(this, "VerityK2ServerWarning", dcountStr, Long.toString(docCntLimit)));
        }
       doResetVariables();       
    }

    /**
     * Persists the server settings. docCountLimit and docCountExceeded are always written as "0"
     * and "FALSE". A storage failure becomes K2ServerCreationStorageException.
     */
    protected void saveK2ServerDescriptionData(){
        // we store these data in Administrator
        ConfigMap col = (ConfigMap) vs.getK2ServerSettings();
        // we will use FastHashtable (because ConfigMap needs to know
        // from the table schema which fields to translate and which
        // to leave alone.
        FastHashtable fh = new FastHashtable();
        // revisit: some of these fields are hard coded.  So they
        // need not be in the hash.
        fh.put("version", "1.0");
        fh.put("address", address);
        fh.put("docCount", docCount);
        fh.put("docCountLimit", "0");
        fh.put("docCountExceeded", "FALSE");
        fh.put("online", online);
        fh.put("broker", broker);
        try {
          col.putAll(fh);
          vs.update();
        } catch (ServiceRuntimeException ex) {
          throw new K2ServerCreationStorageException(this, ex);
        } 

        //Save Collection Data
        ConfigMap collections =
            (ConfigMap) vs.getK2ServerCollections();
        // Aliases are rewritten only when the server reported itself online.
        if(online.equalsIgnoreCase("TRUE") && collections != null) {
		  try {
            // The alias list and the directory list are parallel comma lists paired by position. A
            // missing directory stores an empty collPath, and a blank one stores no collPath key.
            StringTokenizer secondToken = new StringTokenizer(aliasCollectionList,",");
            // Each secondaryToken correspond to each token in the aliasCollectionList.
            StringTokenizer secondaryToken = new StringTokenizer(aliasCollectionDirList,",");
	    	// remove all the previous entries in collections before writing.
            collections.clear();
            // The cleared map is persisted before the new entries, so aliases the server no longer
            // reports are dropped.
            vs.update();
	    	while (secondToken.hasMoreTokens()) {
                // storing K2 Server data as hash table key-value pairs
      	        String oneCollection = secondToken.nextToken().trim();
                // we will use ConfigMap (because ConfigMap needs to know
                // from the table schema which fields to translate and
                // which to leave alone.
                ConfigMap co = new ConfigMap();
                // revisit: some of these fields are hard coded.  So they
                // need not be in the hash.
                co.put("version", "1.0");
                    if(secondaryToken.hasMoreTokens()){
                        String collectionPath = secondaryToken.nextToken().trim();
                        if ( collectionPath.length() > 0 ) {
                            collectionPath = addLastSeparatorChar(collectionPath);
                            co.put("collPath", collectionPath);
                        }
                    }
                    else
                        co.put("collPath","");
                    // Blank alias names are skipped, and each kept alias is persisted as soon as
                    // it is added.
                    if ( oneCollection.length() > 0 )
                    {
                        co.put("collAlias", oneCollection);

                        // K2 Server alias collections are always stored as external
                        co.put("external", "YES");
                        try {
                            collections.put(oneCollection, co);
                            vs.update();
                        } catch (ServiceRuntimeException ex) {
                            throw new K2ServerCreationStorageException(this, ex);
                        }
                    }

                }
            } catch (ServiceRuntimeException ex) {
                throw new K2ServerCreationStorageException(this, ex);
            }
        }
    }

    /**
     * Loads the stored K2 Server settings into the fields. Values from tag attributes for these
     * fields are replaced.
     */
    protected boolean loadK2ServerDescriptionData(){

        boolean result = true;
        Map col = vs.getK2ServerSettings();
        // 1. "settings" entry does not exist    -> return false
        // 2. "settings" version is not identifiable ->  return false
        // 3. "settings" version is 1.0        -> return true
        if(col == null){
            result = false;
         } else {

            String version = col.get("version").toString();
            if(version.equalsIgnoreCase("1.0")) {
                address = col.get("address").toString();
                docCount = col.get("docCount").toString();
                online = col.get("online").toString();
                broker = col.get("broker").toString();

            } else {
                result = false;
                }
        }
        return result;

    }

    /**
     * error holds the text of the storage failure when there was one.
     */
    protected static class K2ServerCreationStorageException extends SearchEngineException {
        public String error;
        private final CFSearchTag outer;

        K2ServerCreationStorageException (CFSearchTag outer) {
            this.outer = outer;
        }

        K2ServerCreationStorageException (CFSearchTag outer, ServiceRuntimeException ex) {
            this.outer = outer;
            error = ex.toString();
        }
    }

    protected static class K2ServerAccessStorageException
        extends SearchEngineException {

        private final CFSearchTag outer;

        K2ServerAccessStorageException (CFSearchTag outer) {
            this.outer = outer;
        }
    }

    protected static class K2ServerNotConfiguredException
        extends SearchEngineException {

        private final CFSearchTag outer;

        K2ServerNotConfiguredException (CFSearchTag outer) {
            this.outer = outer;
        }
    }

    /**
     * address records the server that was found offline.
     */
    protected static class K2ServerNotOnlineException
        extends SearchEngineException {

        public String address;
        private final CFSearchTag outer;

        K2ServerNotOnlineException (CFSearchTag outer) {
            this.outer = outer;
        }

        K2ServerNotOnlineException (CFSearchTag outer, String address) {
            this.outer = outer;
            this.address = address;
        }
    }
}

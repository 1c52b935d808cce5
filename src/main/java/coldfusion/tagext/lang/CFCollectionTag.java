/*
 * Implements the cfcollection tag, which lists, creates, maps, repairs, optimizes and deletes
 * search collections. doStartTag checks the engine status, sets up a cached native CFX from an
 * init parameter and fills in defaults. It then dispatches on the action; every action except list
 * ends by handing uppercase attributes to the native CFX. Each collection is registered in the map
 * from vs.getCollections(), keyed by name, holding a description map with version "1.0". The
 * instance fields are shared scratch state between these methods and are cleared by
 * doResetVariables on every exit. As a FileFilter the tag accepts only directories, which delete
 * uses when walking a collection tree.
 */
package coldfusion.tagext.lang;

import coldfusion.server.ServiceRuntimeException;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.NativeCfx;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.io.FileFilter;
import java.security.Permission;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * CFCollection Tag
 */

public class CFCollectionTag
        extends VerityBaseTag
        implements FileFilter
{
    /**
     * One permission object shared by every instance and returned by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfcollection");
    protected String name;
    protected String action;
    protected String collection;
    protected String path;
    /**
     * Collection directory with a trailing separator, derived in doSetOptionalDefaults,
     * doActionMap or loadCollectionDescriptionData.
     */
    protected String collectionPath;
    /**
     * True when the collection points at a directory that already existed; doActionDelete
     * physically removes files only when this is false.
     */
    protected Boolean mapped;
    /**
     * File resolved from collectionPath by getCollectionDirectoryFile; each method that changes
     * collectionPath recomputes it.
     */
    protected File collectionPathFile;

    protected Permission getPermission()
    {
        return tp;
    }

    /**
     * File subclass that sorts by path length, longest path first.
     */
    protected static class CFFile
            extends File
    {
        private final CFCollectionTag outer;

        CFFile(CFCollectionTag outer, String pathname)
        {
            super(pathname);
            this.outer = outer;
        }
        CFFile(CFCollectionTag outer, String parent, String child)
        {
            super(parent, child);
            this.outer = outer;
        }
        CFFile(CFCollectionTag outer, File parent, String child)
        {
            super(parent, child);
            this.outer = outer;
        }
        /**
         * Orders by path string length, longest first, so Arrays.sort in doActionDelete puts
         * children before parents: "/c/a/b" (length 6) sorts before "/c/a" (length 4). The cast
         * needs the other element to be a CFFile as well; recursivelyBuildDirectoryList adds only
         * CFFile instances.
         */
        public int compareTo(File o)
        {
            int s1 = getPath().length();
            int s2 = ((CFFile) o).getPath().length();
            return (s1 > s2 ? -1 : s1 == s2 ? 0 : 1);
        }
    }

    /**
     * List return QueryTable subclass
     */
    protected static class CollectionQueryTable
            extends QueryTable
    {
        private final CFCollectionTag outer;

        CollectionQueryTable(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        /**
         * Each call appends the given values as one new row through addRow.
         */
        public void setColumnData(Object[] object)
        {
            addRow(object);
        }
    }

    /**
     * Resets all the variables to thier default values.
     * Variables are set to null so when doStartTag() is called the variables
     * will be recreated.
     */
    protected void doResetVariables()
    {
        // Clears this tag's fields after the parent's reset, so values from one run of the tag do
        // not carry into the next.
        super.doResetVariables();
        name = null;
        action = null;
        collection = null;
        path = null;
        collectionPath = null;
        mapped = null;
        collectionPathFile = null;
    }

    /**
     * doStartTag
     */
    public int doStartTag()
    {
        // check to see if the tag can be executed
        CheckVerityStatus();
        // Every outcome inside this block ends in doResetVariables, whether it succeeds, rethrows
        // or wraps.
        try
        {
            // intitialize the hastable customer attributes
            this.att = new FastHashtable();
            // set default native CFX
            nativeLibrary = application.getInitParameter("cfx.collection.nativelibrary");
            this.nativeCfx = new NativeCfx(this);
            this.nativeCfx.setLibrary(this.nativeLibrary);
            this.nativeCfx.setCached(true);
            // set any optional attributes that have not be initialized
            doSetOptionalDefaults();
            // dispatch based on the action
            if(action.equalsIgnoreCase("list")){
                doActionList();
            }
            else if(action.equalsIgnoreCase("create")){
                doActionCreate();
            }
            else if(action.equalsIgnoreCase("repair")){
                doActionRepair();
            }
            else if(action.equalsIgnoreCase("delete")){
                doActionDelete();
            }
            else if(action.equalsIgnoreCase("optimize")){
                doActionOptimize();
            }
            else if(action.equalsIgnoreCase("map")){
                doActionMap();
            }
            else{
                throw new InvalidAttributeException(this,action);
            }
            // pass the attributes to the native CFX
            if(!action.equalsIgnoreCase("list")){
                this.att.put("ACTION",action.toUpperCase());
                this.att.put("COLLECTION",collection);
                this.att.put("PATH",path);
                this.att.put("LANGUAGE",language.toUpperCase());
                this.att.put("COLLECTIONPATH",collectionPath);
                this.att.put("DEFAULTSERVERDIR",defaultServerDir);
                this.att.put("EXTERNAL",external.toUpperCase());
                setAttributecollection(this.att);
                this.nativeCfx.processRequest();
            }
            // The description is saved only after the native CFX succeeded. A create that became a
            // map has action "MAP", so this is skipped; doActionMap has already saved it.
            if(action.equalsIgnoreCase("create")){
                doPostActionCreate();
            }
        }
        // if a verity exception occurred throw it back to ColdFusion
        catch(CollectionExistsException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionRegisteredException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionNotExistsException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionCreationPermissionException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionCreationException ex){
            doResetVariables();
            throw ex;
        }
        catch(AttributeRequiredException ex){
            doResetVariables();
            throw ex;
        }
        catch(InvalidAttributeException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionDeletionException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionDeletionStorageException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionContentsDeletionException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionCreationStorageException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionAccessStorageException ex){
            doResetVariables();
            throw ex;
        }
        catch(CollectionFindStorageException ex){
            doResetVariables();
            throw ex;
        }
        catch(Exception ex){
            if(action.equalsIgnoreCase("create")){
                doPostActionCreateError();
            }
            doResetVariables();
            throw new SearchEngineLibraryException(this,ex);
        }
        // Success path: reset state and skip the tag body.
        doResetVariables();
        return (SKIP_BODY);
    }

    /**
     *  CFCOLLECTION accessors methods
     */
    public void setAction(String a)
    {
        this.action = a;
    }

    public String getAction()
    {
        return action;
    }

    public void setName(String a)
    {
        this.name = a;
    }

    public String getName()
    {
        return name;
    }

    public void setCollection(String a)
    {
        this.collection = a;
    }

    public String getCollection()
    {
        return collection;
    }

    public void setPath(String a)
    {
        // Paths are stored with a trailing separator so that path + collection forms a child
        // directory name.
        path = addLastSeparatorChar(a);
    }

    /**
     * For all the attributes that have not been intitialized prior to reaching this method
     * will be set to their default values.
     */
    public void doSetOptionalDefaults()
    {
        super.doSetOptionalDefaults();
        name = initialize(name);
        collection = initialize(collection);
        action = initialize(action,"list");
        // An explicit collectionPath is kept. Otherwise, with path "/idx/" and collection "docs",
        // collectionPath becomes "/idx/docs" plus a separator; without a path it is just the
        // collection name plus a separator.
        if(collectionPath == null){
            if(path != null){
                path = addLastSeparatorChar(path);
                collectionPath = addLastSeparatorChar(path + collection);
            }
            else{
                path = initialize(path);
                collectionPath = addLastSeparatorChar(collection);
            }
        }
        mapped = initialize(mapped,"false");
        // Resolves the directory and records in external whether it can be found, using
        // isCollectionPathExternal.
        if(collectionPath != null){
            collectionPathFile = getCollectionDirectoryFile(collectionPath);
            external = isCollectionPathExternal(collectionPathFile);
        }
    }

    /**
     * List the collections based on the collection attribute
     */
    public void doActionList()
    {
        // The name is required because the result query is stored as a page attribute under this
        // name.
        if(name.length() == 0){
            throw new AttributeRequiredException(this,"NAME", action);
        }
        // establish where the column values will be stored
        int NAME = 0;
        int REGISTERED = 1;
        int PATH = 2;
        int MAPPED = 3;
        int EXTERNAL = 4;
        int LANGUAGE = 5;
        int ONLINE = 6;
		int MAX = 7;
        // create a character array of column names
        String[] columnNames = new String[MAX];
        columnNames[NAME] = new String("NAME");
        columnNames[REGISTERED] = new String("REGISTERED");
        columnNames[PATH] = new String("PATH");
        columnNames[MAPPED] = new String("MAPPED");
        columnNames[EXTERNAL] = new String("EXTERNAL");
        columnNames[LANGUAGE] = new String("LANGUAGE");
        columnNames[ONLINE] = new String("ONLINE");
        // create a integer array of column types
        int[] columnTypes = new int[MAX];
        boolean[] columnCase = new boolean[MAX];
        String[] columnTypeNames = new String[MAX];
        for(int i=0 ; i<MAX ; i++){
            columnTypes[i] = Types.VARCHAR;
            columnTypeNames[i] = new String("VARCHAR");
            columnCase[i] = false;
        }
        QueryTable query = new QueryTable();
        query.setColumnNames(columnNames);
        try{
            QueryTableMetaData metaData = new QueryTableMetaData();
            metaData.setColumnLabel(columnNames);
            metaData.setColumnType(columnTypes);
            metaData.setColumnCase(columnCase);
            metaData.setColumnTypeNames(columnTypeNames);
            query.setMetaData(metaData);
            // Rows are preallocated for both registries together: 3 registered collections and 2
            // K2 collections give 5 rows. rowIndex is pre-incremented, so rows are numbered from
            // 1. A row whose description cannot be loaded, or whose K2 entry is null, stays blank.
            int totalRows = this.vs.getCollections().keySet().size() +
                    this.vs.getK2ServerCollections().keySet().size();
            query.addRows(totalRows);
            int rowIndex = 0;
            // get list of ColdFusion registry collections
            Map collections = this.vs.getCollections();
            Iterator iterator = collections.keySet().iterator();
            while(iterator.hasNext()){
                ++rowIndex;
                // retrieve the collection name from the aCollectionKey
                collection = (String)iterator.next();
                if(loadCollectionDescriptionData()){
                    query.setField(rowIndex, query.findColumn("NAME"), collection);
                    // set the registered to ColdFusion
                    query.setField(rowIndex, query.findColumn("REGISTERED"), "CF");
                    query.setField(rowIndex, query.findColumn("PATH"), path);
                    query.setField(rowIndex, query.findColumn("MAPPED"), (mapped.booleanValue() ? "YES" : "NO"));
                    query.setField(rowIndex, query.findColumn("EXTERNAL"), external);
                    query.setField(rowIndex, query.findColumn("LANGUAGE"), language);
                    // A registered collection is reported offline exactly when its directory state
                    // is "NOT FOUND".
                    if(external.equalsIgnoreCase("NOT FOUND")){
                        query.setField(rowIndex, query.findColumn("ONLINE"), "NO");
                    }
                    else{
                        query.setField(rowIndex, query.findColumn("ONLINE"), "YES");
                    }
                }
            }
            // acquire the register caches from the K2 server
            acquireK2ServerStatus();
            String online = IsK2ServerOnline();
            // get list of K2 Server collections
            Map k2Collections = this.vs.getK2ServerCollections();
            Iterator k2Iterator = k2Collections.keySet().iterator();
            while(k2Iterator.hasNext()){
                ++rowIndex;
                String collectionName = (String)k2Iterator.next();
                Object o = k2Collections.get(collectionName);
                // Each K2 entry is a map; the path and external columns are taken from it through
                // the helper methods.
                if(o != null){
                    Map col = (Map)o;
                    query.setField(rowIndex, query.findColumn("NAME"), collectionName);
                    query.setField(rowIndex, query.findColumn("REGISTERED"), new String("K2"));
                    query.setField(rowIndex, query.findColumn("PATH"), GetK2ServerCollectionPath(col));
                    query.setField(rowIndex, query.findColumn("MAPPED"), new String(""));
                    query.setField(rowIndex, query.findColumn("EXTERNAL"), IsK2ServerCollectionExternal(col));
                    query.setField(rowIndex, query.findColumn("LANGUAGE"), new String(""));
                    query.setField(rowIndex, query.findColumn("ONLINE"), online);
                }
            }
        }
        catch(Exception ex){
            if(ex instanceof RuntimeException){
                throw (RuntimeException)ex;
            }
            throw new SearchEngineLibraryException(this,ex);
        }
        // Exposes the finished query to the page under the name attribute.
        pageContext.setAttribute(name, query);
    }

    /**
     * Create a collection.  If the collection directory is not found it is created,
     * otherwise the existing directory is mapped as a ColdFusion collection.
     */
    public void doActionCreate()
    {
        // Create needs an explicit path; doSetOptionalDefaults alone does not require one.
        if(path == null || path.length() == 0){
            throw new AttributeRequiredException(this,new String("PATH"),new String(action));
        }
        // A name already in the registry is rejected before anything is created on disk.
        if(isCollectionExists(collection)){
            throw new CollectionRegisteredException(this,collection);
        }
        // check to see if the collection path is external first
        String externalState = isCollectionPathExternal(collectionPathFile);
        // if not found then create the directory, otherwise map to it
        if(externalState.equalsIgnoreCase("NOT FOUND")){
            // use Java mkdirs
            mapped = new Boolean("false");
            try{
                // The result of mkdirs is not used; existence is checked again afterwards to
                // detect failure.
                if(!fileExists(collectionPathFile)){
                    collectionPathFile.mkdirs();
                    if(!fileExists(collectionPathFile)){
                        throw new CollectionCreationException(this,new String(collectionPathFile.getAbsolutePath()));
                    }
                }
            }
            catch(SecurityException ex){
                throw new CollectionCreationPermissionException(this,new String(collectionPathFile.getAbsolutePath()));
            }
        }
        else{
            action = "MAP";
            path = collectionPath;
            doActionMap();
        }
    }

    /**
     * Map the specified directory to a ColdFusion collection.
     */
    public void doActionMap()
    {
        if(path == null || path.length() == 0){
            throw new AttributeRequiredException(this,new String("PATH"),new String(action));
        }
        // Mapped collections keep their files when deleted.
        mapped = new Boolean("true");
        // Path is taken as the collection directory itself, not as a parent of it as in
        // doSetOptionalDefaults.
        collectionPath = addLastSeparatorChar(path);
        collectionPathFile = getCollectionDirectoryFile(collectionPath);
        if(!fileExists(collectionPathFile)){
            throw new CollectionNotExistsException(this,new String(collectionPathFile.getAbsolutePath()));
        }
        // put the collection meta data in the cache
        saveCollectionDescriptionData();
    }

    /**
     * post processing the create action
     */
    protected void doPostActionCreate()
    {
        // put the collection meta data in the cache
        saveCollectionDescriptionData();
    }

    /**
     * post process the create an collection error
     */
    protected void doPostActionCreateError()
    {
        // Removes the directory only if it is one; File.delete leaves a non-empty directory in
        // place and just returns false.
        if(isDirectory(collectionPathFile)){
            collectionPathFile.delete();
        }
    }

    /**
     * Save the collection description blob to cache
     */
    public void saveCollectionDescriptionData()
    {
        // external accessor
        external = isCollectionPathExternal(collectionPathFile);
        // load description data into a Map
        Map col = new FastHashtable();
        // Version "1.0" is the only version that loadCollectionDescriptionData accepts.
        col.put("version","1.0");
        col.put("path",path);
        col.put("language",language);
        col.put("mapped",mapped.toString());
        col.put("collection",collection);
        col.put("collectionpath",collectionPath);
        col.put("external",external);
        // get collection cache from vs
        Map collections = vs.getCollections();
        // The entry goes into the shared registry map, and vs.update is then called; a
        // ServiceRuntimeException from either becomes CollectionCreationStorageException.
        try{
            // put collection description data in cache
            collections.put(collection, col);
            vs.update();
        }
        catch(ServiceRuntimeException ex){
            throw new CollectionCreationStorageException(this,ex);
        }
    }

    /**
     * Load the collection description blob from cache
     */
    public boolean loadCollectionDescriptionData()
    {
        // Returns false when the collection has no entry or its version is not "1.0"; on true, the
        // tag fields are replaced with the stored values.
        boolean result = true;
        // get collection cache from vs
        Map collections = vs.getCollections();
        // returns a Map of Maps
        Object o = collections.get(collection);
        if(o == null){
            result = false;
        }
        else{
            Map col = (Map)o;
            // load description data into a Map of maps
            if(col.get("version").toString().equalsIgnoreCase("1.0")){
                path = col.get("path").toString();
                path = addLastSeparatorChar(path);
                language = col.get("language").toString();
                // Boolean(String) yields true only for "true", ignoring case, so any other stored
                // text reads as not mapped.
                mapped = new Boolean(col.get("mapped").toString());
                collection = col.get("collection").toString();
                collectionPath = col.get("collectionpath").toString();
                collectionPathFile = getCollectionDirectoryFile(collectionPath);
                external = isCollectionPathExternal(collectionPathFile);
            }
            else{
                result = false;
            }
        }
        return (result);
    }

    public String getCollectionPath()
    {
        return(collectionPath);
    }

    public String getCollectionName()
    {
        return(collection);
    }

    public String getLanguage()
    {
        return(language);
    }

    /**
     * pass the repair request to the native CFX vs abstraction layer
     */
    public void doActionRepair()
    {
        // lood the description data of the ColdFusion collection
        if(!loadCollectionDescriptionData()){
            throw new CollectionFindStorageException(this,collection);
        }
        // make sure the collection exists.
        if(!fileExists(collectionPathFile)){
            throw new CollectionNotExistsException(this,new String(collectionPathFile.getAbsolutePath()));
        }
    }

    /**
     * pass the delete request to the native CFX vs abstraction layer
     */
    public void doActionDelete()
    {
        // lood the description data of the ColdFusion collection
        if(!loadCollectionDescriptionData()){
            throw new CollectionFindStorageException(this,collection);
        }
        // remove the collection description from collection cache
        Map collections = this.vs.getCollections();
        try{
            // Map.remove returns null when no entry was removed, which is treated as the
            // collection not being found.
            if(collections.remove(collection) == null){
                throw new CollectionFindStorageException(this,collection);
            }
        }
        catch(ServiceRuntimeException ex){
            throw new CollectionDeletionStorageException(this,ex);
        }
        // remove the cached document count of the collection
        this.vs.removeDocumentCount(collection, false);
        // if the collection was no mapped physically delete it
        if(!mapped.booleanValue()){
            // use Java delete
            File root = collectionPathFile;
            if(!fileExists(root)){
                throw new CollectionNotExistsException(this,new String(root.getPath()));
            }
            // build an ArrayList of CFFile Java.io.File classes
            // needed in order to correctly clean up the hard drive
            File currentDirectory = root;
            ArrayList files = new ArrayList();
            // Collects every subdirectory as CFFile and sorts them deepest first. For root/a/b the
            // order is a/b, then a: the files in a/b are deleted, then a's entries including the
            // now empty b, then root's entries, and finally root itself.
            files = recursivelyBuildDirectoryList(files, currentDirectory);
            Object[] directories = files.toArray();
            Arrays.sort(directories);
            for(int i=0; i < directories.length; i++){
                currentDirectory = (File)directories[i];
                // attempt to delete the file problem
                if(!deleteDirectory(currentDirectory)){
                    throw new CollectionContentsDeletionException(this,new String(currentDirectory.getPath()));
                }
            }
            // attempt to delete the collection directory problem
            if(!deleteDirectory(root)){
                throw new CollectionContentsDeletionException(this,new String(root.getPath()));
            }
             // attempt to delete the collection , this should happen since
             // all the contents should be gone
             if(!root.delete()){
                 throw new CollectionDeletionException(this,new String(root.getPath()));
             }
        }
    }

    /**
     * Adds all subdirectories below the given directory to the list.
     */
    protected ArrayList recursivelyBuildDirectoryList(ArrayList theList, File theCurrentDirectory)
    {
        // Passing this as the filter lists only subdirectories, through accept.
        File currentDirectories[] = theCurrentDirectory.listFiles(this);
        for(int i=0; i < currentDirectories.length; i++){
            // Each directory is added before its descendants; the sort in doActionDelete sets the
            // final order.
            theList.add(new CFFile(this, currentDirectories[i].getPath()));
            theList = recursivelyBuildDirectoryList(theList, currentDirectories[i]);
        }
        return (theList);
    }

    /**
     * Deletes the entries of the directory; false if it is not a directory
     * or an entry could not be deleted.
     */
    protected boolean deleteDirectory(File directory)
    {
        boolean result = true;

        // A non-directory gives false; otherwise entries are deleted until the first one that
        // fails.
        if(isDirectory(directory)){
            File[] files = directory.listFiles();
            for(int i=0; i<files.length; i++){
                File file = files[i];
                // File.delete fails on a subdirectory that still has contents, which is why
                // callers empty deeper directories first.
                if(!file.delete()){
                    result = false;
                    break;
                };
            }
        }
        else{
            result = false;
        }
        return (result);
    }

    /**
     * Accepts directories only.
     */
    public boolean accept(File pathname)
    {
        // Only directories pass, so the recursive listing walks the directory tree without files.
        return isDirectory(pathname);
    }

    /**
     * pass the optimize request to the native CFX vs abstraction layer
     */
    public void doActionOptimize()
    {
        // lood the description data of the ColdFusion collection
        if(!loadCollectionDescriptionData()){
            throw new CollectionFindStorageException(this,collection);
        }
        // make sure the collection exists.
        if(!fileExists(collectionPathFile)){
            throw new CollectionNotExistsException(this,new String(collectionPathFile.getAbsolutePath()));
        }
    }

    /*** local exceptions ***/

    /**
     * collection exists exception
     */
    protected static class CollectionExistsException
            extends SearchEngineException
    {
        /**
         * Public fields hold the directory and collection reported with the error.
         */
        public String directory;
        public String collection;
        private final CFCollectionTag outer;

        CollectionExistsException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionExistsException(CFCollectionTag outer,String directory,String collection)
        {
            this.outer = outer;
            this.directory = directory;
            this.collection = collection;
        }
    }

    /**
     * collection registered exception
     */
    protected static class CollectionRegisteredException
            extends SearchEngineException
    {
        /**
         * Public field holds the name of the collection that is already registered.
         */
        public String collection;
        private final CFCollectionTag outer;

        CollectionRegisteredException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionRegisteredException(CFCollectionTag outer,String collection)
        {
            this.outer = outer;
            this.collection = collection;
        }
    }

    /**
     * collection not exists exception
     */
    protected static class CollectionNotExistsException
            extends SearchEngineException
    {
        /**
         * Holds the directory that was expected but not found.
         */
        public String directory;
        private final CFCollectionTag outer;

        CollectionNotExistsException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionNotExistsException(CFCollectionTag outer,String directory)
        {
            this.outer = outer;
            this.directory = directory;
        }
    }

    /**
     * collection creation permission exception
     */
    protected static class CollectionCreationPermissionException
            extends SearchEngineException
    {
        /**
         * Holds the directory that could not be created because of a SecurityException.
         */
        public String directory;
        private final CFCollectionTag outer;

        CollectionCreationPermissionException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionCreationPermissionException(CFCollectionTag outer,String directory)
        {
            this.outer = outer;
            this.directory = directory;
        }
    }

    /**
     * collection creation exception
     */
    protected static class CollectionCreationException
            extends SearchEngineException
    {
        /**
         * Holds the directory that was still missing after mkdirs.
         */
        public String directory;
        private final CFCollectionTag outer;

        CollectionCreationException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionCreationException(CFCollectionTag outer,String directory)
        {
            this.outer = outer;
            this.directory = directory;
        }
    }

    /**
     * attribute missing exception
     */
    protected static class AttributeRequiredException
            extends SearchEngineException
    {
        /**
         * Holds the missing attribute name and the action that required it.
         */
        public String attribute;
        public String action;
        private final CFCollectionTag outer;

        AttributeRequiredException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        AttributeRequiredException(CFCollectionTag outer,String attribute, String action)
        {
            this.outer = outer;
            this.attribute = attribute;
            this.action = action;
        }
    }

    /**
     * invalid attribute
     */
    protected static class InvalidAttributeException
            extends SearchEngineException
    {
        /**
         * Holds the rejected value, such as an unknown action.
         */
        public String attribute;
        private final CFCollectionTag outer;

        InvalidAttributeException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        InvalidAttributeException(CFCollectionTag outer,String attribute)
        {
            this.outer = outer;
            this.attribute  = attribute;
        }
    }

    /**
     * collection deletion exception
     */
    protected static class CollectionDeletionException
            extends SearchEngineException
    {
        /**
         * Holds the collection directory that could not be removed after it was emptied.
         */
        public String directory;
        private final CFCollectionTag outer;

        CollectionDeletionException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionDeletionException(CFCollectionTag outer,String directory)
        {
            this.outer = outer;
            this.directory = directory;
        }
    }

    /**
     * collection deletion storage exception
     */
    protected static class CollectionDeletionStorageException
            extends SearchEngineException
    {
        /**
         * Holds the text of the ServiceRuntimeException raised while removing the registry entry.
         */
        public String error;
        private final CFCollectionTag outer;

        CollectionDeletionStorageException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionDeletionStorageException(CFCollectionTag outer,ServiceRuntimeException ex)
        {
            this.outer = outer;
            this.error = ex.toString();
        }
    }

    /**
     * collection contents deletion exception
     */
    protected static class CollectionContentsDeletionException
            extends SearchEngineException
    {
        /**
         * Holds the directory whose entries could not all be deleted.
         */
        public String directory;
        private final CFCollectionTag outer;

        CollectionContentsDeletionException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionContentsDeletionException(CFCollectionTag outer,String directory)
        {
            this.outer = outer;
            this.directory = directory;
        }
    }

    /**
     * collection creation storage exception
     */
    protected static class CollectionCreationStorageException
            extends SearchEngineException
    {
        /**
         * Holds the text of the ServiceRuntimeException raised while saving the description.
         */
        public String error;
        private final CFCollectionTag outer;

        CollectionCreationStorageException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionCreationStorageException(CFCollectionTag outer,ServiceRuntimeException ex)
        {
            this.outer = outer;
            this.error = ex.toString();
        }
    }

    /**
     * collection access storage exception
     */
    protected static class CollectionAccessStorageException
            extends SearchEngineException
    {
        /**
         * Holds the text of the ServiceRuntimeException raised while reading the registry.
         */
        public String error;
        private final CFCollectionTag outer;

        CollectionAccessStorageException(CFCollectionTag outer)
        {
            this.outer = outer;
        }
        CollectionAccessStorageException(CFCollectionTag outer,ServiceRuntimeException ex)
        {
            this.outer = outer;
            this.error = ex.toString();
        }
    }
}

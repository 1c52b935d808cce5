/*
 * Implements a JSP body tag that lists, builds or updates, extracts, prunes, or reads one entry of
 * a zip archive, choosing the work from the action attribute. The setters store trimmed attribute
 * values. doStartTag handles the two read actions at once and skips the body; every other action
 * gets a ZipFilter and a buffered body, and the archive work runs in doEndTag. ZipParam objects
 * added through addZipParams replace the source and filter attributes as the source of entries and
 * filters. Results go to page attributes under name or variable, and release restores the
 * constructor's state.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.RuntimeService;
import coldfusion.tagext.GenericTag;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class ZipTag extends GenericTag implements BodyTag
{

  /**
   * Action names are compared with equalsIgnoreCase, so "UNZIP" or "readbinary" also select these
   * branches.
   */
  public static final String LIST = "list";
  public static final String ZIP = "zip";
  public static final String UNZIP = "unzip";
  public static final String DELETE = "delete";
  public static final String READ = "read";
  public static final String READBINARY = "readBinary";


  private String action;
  private String file;
  private String name;
  private String source;
  private String destination;
  private String filter;
  private boolean recurse;
  private String prefix;
  private String entrypath;
  private boolean showDirectory;

  private boolean overwrite;
  private List zipParams;
  private ZipFilter zipFilter;

  private String variable;
  /**
   * Used only by read to decode entry bytes, so setCharset can override it.
   */
  private String charset = RuntimeService.defaultFileCharset;

  private boolean storepath;


  public ZipTag()
  {
    // These defaults match the ones release restores, so a fresh instance and a released one
    // behave alike.
    this.action = ZIP;
    this.recurse = true;
    this.showDirectory = false;
    this.overwrite = false;
    this.storepath = true;
  }

  /**
   * @param action the action to set
   */
  public void setAction(String action)
  {
    // Like the other string setters, this trims before storing, and a null argument fails with a
    // NullPointerException from trim.
    this.action = action.trim();
  }

  /**
   * @return the action
   */
  public String getAction()
  {
    return action;
  }

  /**
   * @param file the file to set
   */
  public void setFile(String file)
  {
    file = file.trim();
    // An all-blank value is rejected here, and the exception receives the trimmed empty string.
    if(file.length() == 0){
      throw new InvalidFileException(file);
    }
    this.file = Utils.getFileFullPath(file, pageContext);
  }

  /**
   * @return the file
   */
  public String getFile()
  {
    return file;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name)
  {
    this.name = name.trim();
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param source the source to set
   */
  public void setSource(String source)
  {
    // Unlike file and destination, source is not passed through Utils.getFileFullPath, so a
    // relative path resolves against the process working directory when checking existence.
    source = source.trim();
    if(! new File(source).exists())
      throw new InvalidSourceException(source);
    this.source = source;
  }

  /**
   * @return the source
   */
  public String getSource()
  {
    return source;
  }

  /**
   * @param destination the destination to set
   */
  public void setDestination(String destination)
  {
    this.destination = Utils.getFileFullPath(destination.trim(), pageContext);
  }

  /**
   * @return the destination
   */
  public String getDestination()
  {
    return destination;
  }

  /**
   * @param filter the filter to set
   */
  public void setFilter(String filter)
  {
    this.filter = filter.trim();
  }

  /**
   * @return the filter
   */
  public String getFilter()
  {
    return filter;
  }

  /**
   * @param recurse the recurse to set
   */
  public void setRecurse(boolean recurse)
  {
    this.recurse = recurse;
  }

  /**
   * @return the recurse
   */
  public boolean isRecurse()
  {
    return recurse;
  }

  /**
   * @param prefix the prefix to set
   */
  public void setPrefix(String prefix)
  {
    this.prefix = prefix.trim();
  }

  /**
   * @return the prefix
   */
  public String getPrefix()
  {
    return prefix;
  }

  /**
   * @param entrypath the entrypath to set
   */
  public void setEntrypath(String entrypath)
  {
    this.entrypath = entrypath.trim();
  }

  /**
   * @return the entrypath
   */
  public String getEntrypath()
  {
    return entrypath;
  }

  /**
   * @param showDirectory the showDirectory to set
   */
  public void setShowDirectory(boolean showDirectory)
  {
    this.showDirectory = showDirectory;
  }

  /**
   * @return the showDirectory
   */
  public boolean isShowDirectory()
  {
    return showDirectory;
  }

  public boolean isOverwrite(){
    return overwrite;
  }
  /**
   * @param overwrite the overwrite to set
   */
  public void setOverwrite(boolean overwrite)
  {
    this.overwrite = overwrite;
  }

  public String getVariable()
  {
    return variable;
  }

  /**
   * @param variable the variable to set
   */
  public void setVariable(String variable)
  {
    this.variable = variable.trim();
  }

  /**
   * @return the charset
   */
  public String getCharset()
  {
    return charset;
  }

  /**
   * @param charset the charset to set
   */
  public void setCharset(String charset)
  {
    charset = charset.trim();
    // A blank charset is ignored and the default is kept; a name Charset.forName rejects becomes
    // an InvalidCharsetException.
    if(charset.length() > 0){
      try{
        Charset.forName(charset);
      }catch(Exception e){
        throw new InvalidCharsetException(charset);
      }
      this.charset = charset;
    }
  }

  public boolean isStorepath(){
    return this.storepath;
  }
  public void setStorepath(boolean storepath){
    this.storepath = storepath;
  }

  /**
   * The list is created lazily, and once it is non-null, getEntriesVsFileMap and matchesFilter use
   * the params instead of the source and filter attributes.
   */
  public void addZipParams(ZipParam zipParam){
    if(zipParams == null)
      zipParams = new ArrayList();

    zipParams.add(zipParam);
  }

  public int doStartTag()
    throws JspException
  {

    // The read actions finish here and never build zipFilter, which is safe only because they
    // never call matchesFilter.
    if(entryOperation()){
      if(READ.equalsIgnoreCase(action))
       read();
      else if(READBINARY.equalsIgnoreCase(action))
       readBinary();

      return Tag.SKIP_BODY;
    }

    zipFilter = new ZipFilter(filter, entrypath, recurse);
    // Buffering the body lets it run before doEndTag, so anything it adds through addZipParams is
    // in place when the archive work starts.
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  private boolean entryOperation(){
    return READ.equalsIgnoreCase(action) || READBINARY.equalsIgnoreCase(action);
  }

  public int doEndTag()
    throws JspException
  {
    if(LIST.equalsIgnoreCase(action))
      listZip();
    else if(ZIP.equalsIgnoreCase(action)){
      File zipFile = new File(file);
      // An existing archive without overwrite is merged by updateZip; otherwise createZip writes a
      // new file, truncating any old one.
      if(zipFile.exists() && !overwrite)
        updateZip();
      else
        createZip();
    }
    else if(UNZIP.equalsIgnoreCase(action))
      extract();
    else if(DELETE.equalsIgnoreCase(action))
      deleteEntries();

    // An unrecognised action does nothing and the page continues.
    return Tag.EVAL_PAGE;
  }

  private void listZip(){
	ZipEntryTable zipEntryTable = new ZipEntryTable(false);
    ZipFile zipFile = null;

    try{
      zipFile = new ZipFile(file);
      for(Enumeration entries = zipFile.entries(); entries.hasMoreElements();){
        ZipEntry entry = (ZipEntry) entries.nextElement();

        // Directory entries are listed only when showDirectory is set, and only if they also pass
        // the filter.
        if(entry.isDirectory() && !isShowDirectory()){
          continue;
        }

        if(!matchesFilter(entry))
          continue;

        zipEntryTable.addEntry(entry);
      }

      // The table goes to page scope under name, which the caller reads after the tag.
      pageContext.setAttribute(name, zipEntryTable);

    }catch(IOException e){
      throw new ZipException(e, LIST, file);
    }finally{
      if(zipFile != null)
        try{
          zipFile.close();
        }catch(IOException e){

        }
    }

  }

  private void createZip(){

    ZipOutputStream zos = null;
    File zipFile = new File(file);
    File parent = zipFile.getParentFile();
    // A missing parent directory is rejected before any stream is opened, so no partial file is
    // left.
    if(parent == null || ! parent.exists()){
      throw new InvalidFileException(file);
    }
    try{
      Map entriesVsFileMap = getEntriesVsFileMap();
      // The map is built before the output stream, so an empty result throws without creating or
      // truncating the archive.
      if(entriesVsFileMap.size() == 0){
        throw new EmptyZipFileException();
      }

      zos = new ZipOutputStream(new FileOutputStream(zipFile));
      writeEntriesToZip(entriesVsFileMap, zos);
      // Closing inside the try lets a failure while finishing the archive surface as a
      // ZipException; the second close in finally has no further effect.
      zos.close();

    }catch(IOException ioe){
      throw new ZipException(ioe, ZIP, file);
    }finally{
      try{
        if(zos != null)
          zos.close();
      }catch(IOException e){

      }
    }

  }


  /**
   * Rewrites the archive into a temp file: existing entries are copied unless a new entry has the
   * same name, then the new entries are appended, and the temp file is copied over the original.
   */
  private void updateZip(){

    ZipOutputStream tempOs = null;
    ZipInputStream zis = null;
    File tempFile = getTempFile();

    try{
      Map entriesVsFileMap = getEntriesVsFileMap();

      zis = new ZipInputStream(new FileInputStream(file));
      tempOs = new ZipOutputStream(getTempOutputStream(tempFile));

      ZipEntry zipEntry;
      while((zipEntry = zis.getNextEntry()) != null){
        String entryName = zipEntry.getName();

        //ignore this entry if another entry with same name found
        if(entriesVsFileMap.containsKey(entryName)){
          // A new entry with this name wins, e.g. adding "a.txt" drops the old "a.txt" instead of
          // writing a duplicate entry.
          continue;
        }

        //writes the existing entry to the zip file
        ZipEntry tempEntry = new ZipEntry(zipEntry);
        // The copied entry is recompressed, so the original compressed size must be cleared or
        // ZipOutputStream rejects the entry when the new size differs.
        tempEntry.setCompressedSize(-1);
        tempOs.putNextEntry(tempEntry);
        IOUtils.write(zis, tempOs);
        tempOs.closeEntry();
      }

      writeEntriesToZip(entriesVsFileMap, tempOs);

      tempOs.close();
      zis.close();

      // The original is overwritten only after both streams close without error; on failure it
      // stays untouched and the temp file is deleted in finally.
      IOUtils.copyFile(tempFile, new File(file));
    }
    catch(IOException e){
      throw new ZipException(e, ZIP, file);
    }finally{
      if(tempOs != null)
        try{
          tempOs.close();
        }catch(IOException e){

        }
      tempFile.delete();
      if(zis != null)
        try{
          zis.close();
        }catch(IOException e){

        }
    }

  }

  private FileOutputStream getTempOutputStream(final File tempFile)
    throws FileNotFoundException{

    // With a security manager, the stream is opened inside doPrivileged so the permission check
    // uses this class's protection domain rather than the calling page's.
    if(System.getSecurityManager() == null){
      return new FileOutputStream(tempFile);
    }

    try{
      return (FileOutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction(){
        public Object run()
          throws Exception
        {
          return new FileOutputStream(tempFile);
        }
      });
    }catch(PrivilegedActionException e){
      // FileOutputStream's constructor declares only FileNotFoundException, so that is the only
      // checked exception the action can wrap.
      throw (FileNotFoundException) e.getException();
    }
  }

  private void extract(){

    ZipFile zipFile = null;
    File destDir = new File(destination);
    // The destination must already exist as a directory; it is never created here.
    if(!destDir.exists() || destDir.isFile())
      throw new InvalidDestinationException(destDir.getAbsolutePath());

    try{
      zipFile = new ZipFile(file);
      String destRoot = destDir.getCanonicalPath();
      // The trailing separator keeps "/data/out" from accepting paths under "/data/output".
      if(!destRoot.endsWith(File.separator))
        destRoot = destRoot + File.separator;

      for(Enumeration entries = zipFile.entries(); entries.hasMoreElements();){

        ZipEntry entry = (ZipEntry) entries.nextElement();

        if(! matchesFilter(entry)){
          continue;
        }

        String name = entry.getName();
        File dest = new File(destDir, name);

        if(!storepath){
          // Without storepath, entries are flattened to their last name component, so "a/b/c.txt"
          // lands as "c.txt" directly in the destination.
          dest = new File(destDir, dest.getName());
        }

        // skip entries that would be written outside the destination directory
        if(!dest.getCanonicalPath().startsWith(destRoot))
          continue;

        // Existing files or directories are left alone unless overwrite is set.
        if (dest.exists() && ! overwrite)
          continue;

        if(entry.isDirectory()){
          dest.mkdirs();
          continue;
        }

        File parent = dest.getParentFile();
        // Parents are created on demand, because file entries may appear without their directory
        // entries.
        if (!parent.exists())
          parent.mkdirs();

        FileOutputStream fos = null;
        BufferedInputStream zis  = null;
        try{
          fos = new FileOutputStream(dest);
          zis  = new BufferedInputStream(zipFile.getInputStream(entry));
          IOUtils.write(zis, fos);
        }catch(IOException ioe)
        {
          // A per-entry failure names the entry; entries written before it stay on disk.
          throw new ZipExtractException(ioe, file, name);
        }finally{
          try{
            if(fos != null)
              fos.close();
            if(zis != null)
              zis.close();
          }catch(IOException e)
          {

          }
        }
      }
    }catch(IOException e)
    {
      throw new ZipException(e, UNZIP, file);
    }finally{
      if(zipFile != null)
        try{
          zipFile.close();
        }
        catch(IOException e){
        }
    }

  }

  private void read(){
    byte[] bytes = readZipEntry();
    try{
      // The whole entry is decoded at once using charset, which setCharset checked when it was set
      // explicitly.
      String content = new String(bytes, charset);
      pageContext.setAttribute(variable, content);
    }
    catch(UnsupportedEncodingException e){
      throw new ZipException(e, action, file);
    }
  }

  private byte[] readZipEntry(){
    ZipFile zip = null;
    InputStream in = null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try{
      zip = new ZipFile(file);
      // Zip entry names use '/', so "docs\\a.txt" is looked up as "docs/a.txt"; the lookup is
      // exact and case-sensitive.
      String pathStr = entrypath.replace('\\', '/');

      ZipEntry entry = zip.getEntry(pathStr);
      if(entry == null){
        // The error reports entrypath as given, before slash conversion.
        throw new ZipEntryNotFoundException(entrypath);
      }

      in = zip.getInputStream(entry);
      IOUtils.write(in, out);
    }
    catch(IOException e){
      throw new ZipException(e, action, file);
    }finally{
      if(in != null)
        try{
          in.close();
        }
        catch(IOException e){
        }
      if(zip != null)
        try{
          zip.close();
        }
        catch(IOException e){
        }

      try{
        out.close();
      }
      catch(IOException e){
      }
    }

    // The entry is fully buffered in memory before this returns, so large entries cost their full
    // size in heap.
    return out.toByteArray();

  }

  private void readBinary(){
    byte[] content = readZipEntry();
    // The raw bytes go to variable without decoding, unlike read.
    pageContext.setAttribute(variable, content);
  }

  /**
   * Keeps only the entries the filter rejects, writing them to a temp file that then replaces the
   * archive.
   */
  private void deleteEntries(){
    ZipInputStream zis = null;
    ZipOutputStream tempOs = null;
    File tempFile = getTempFile();

    try{
      zis = new ZipInputStream(new FileInputStream(file));
      tempOs = new ZipOutputStream(getTempOutputStream(tempFile));

      int entryCount = 0;
      ZipEntry entry;
      while((entry = zis.getNextEntry()) != null){
        // Matching entries are the ones deleted, which is the reverse of how list and unzip use
        // the filter.
        if(matchesFilter(entry))
          continue;

        // A fresh entry keeps only name and time, so sizes and compression are recomputed for the
        // copy.
        ZipEntry newEntry = new ZipEntry(entry.getName());
        newEntry.setTime(entry.getTime());

        tempOs.putNextEntry(newEntry);
        IOUtils.write(zis, tempOs);
        tempOs.closeEntry();

        entryCount++;
      }

      if(entryCount == 0){
        // If every entry would be removed, this throws before the copy, so the original archive is
        // left unchanged and finally removes the temp file.
        throw new DeleteAllEntriesException();
      }

      tempOs.close();
      zis.close();
      IOUtils.copyFile(tempFile, new File(file));
    }
    catch(IOException e){
      throw new ZipException(e, DELETE, file);
    }finally{
      try{
        if(zis != null)
          zis.close();
        if(tempOs != null)
          tempOs.close();

        tempFile.delete();
      }
      catch(IOException e){
      }
    }

  }


  /**
   * Map values are either File objects, copied with their last-modified time, or byte arrays from
   * param content, stamped with the current time; entry order follows HashMap iteration and is
   * unspecified.
   */
  private void writeEntriesToZip(Map entriesVsFileMap, ZipOutputStream zos)
    throws IOException
  {
    byte[] content;
    for(Iterator iter = entriesVsFileMap.keySet().iterator(); iter.hasNext();){
      String entryName = (String) iter.next();
      Object val = entriesVsFileMap.get(entryName);

      ZipEntry zipEntry = new ZipEntry(entryName);

      if(val instanceof File){
        File entryFile = (File) val;
        FileInputStream fis = null;
        try{
          fis = new FileInputStream(entryFile);
          zipEntry.setTime(entryFile.lastModified());

          zos.putNextEntry(zipEntry);
          // The caller owns zos; only each entry is closed here.
          IOUtils.write(fis, zos);
        }finally{
          try{
            if(fis != null)
              fis.close();
          }catch(IOException e){}
        }

      }else{
        content = (byte[]) val;
        zipEntry.setTime(System.currentTimeMillis());
        zos.putNextEntry(zipEntry);
        zos.write(content);
      }

      zos.closeEntry();

    }
  }

  // Maps each entry name to its source file or content bytes
  private Map getEntriesVsFileMap()
    throws UnsupportedEncodingException
  {

    // Normalises prefix in place, e.g. "img\\2" becomes "img/2/"; a second call leaves it
    // unchanged.
    if(prefix != null && prefix.length() > 0){
      prefix = prefix.replace('\\', '/');
      if(prefix.charAt(prefix.length() - 1) != '/')
        prefix = prefix + "/";
    }

    Map entriesFileMap = new HashMap();

    if(zipParams == null){
      // Without params, the source attribute is required and must still exist at this point.
      if(source == null){
        throw new NoSourceSpecifiedException();
      }

      if(source.length() == 0 || ! new File(source).exists())
        throw new InvalidSourceException(source);

      populateEntriesFileMap(source, null, prefix, zipFilter, entriesFileMap);
      return entriesFileMap;
    }

    for(int i=0; i < zipParams.size(); i++){

      ZipParam zipParam = (ZipParam) zipParams.get(i);
      // Content params map their entrypath straight to bytes; a later param with the same entry
      // name replaces an earlier one in the map.
      if(zipParam.getContent() != null)
        entriesFileMap.put(zipParam.getEntrypath(), zipParam.getContentBytes());
      else
        populateEntriesFileMap(zipParam.getSource(), zipParam.getEntrypath(),
                               zipParam.getPrefix(), zipParam.getZipFilter(), entriesFileMap);
    }

    return entriesFileMap;

  }



  /*

  The Map entriesFileMap will contain the entry name as the key and file as the
  value. For a single file with storepath set, the entry name is calculated
  taking entrypath and prefix into consideration:

  entryName = entrypath != null ? entrypath
          : prefix == null ? fileName
          : prefix + fileName;

       */

  private void populateEntriesFileMap(String file, String path,
                                      String prefix,
                                      ZipFilter zipFilter,
                                      Map entriesFileMap)
  {

    String entryName;
    File srcFile = new File(file);
    if(srcFile.isFile()){

      // For example, file "/src/a.txt" with prefix "x/" and no entrypath gives "x/a.txt", and
      // entrypath "docs/readme" gives exactly that name.
      if(storepath){
        entryName = path != null ? path
                    : prefix == null ? srcFile.getName()
                    : prefix + srcFile.getName();
      }else{
        entryName = srcFile.getName();
      }

      // Entry names are stored with forward slashes whatever the platform separator.
      entryName = entryName.replace('\\', '/');
      entriesFileMap.put(entryName, srcFile);
      return;
    }

    // A directory becomes its own root, so its entries are named relative to it, and path is not
    // used.
    listFiles(srcFile, srcFile, prefix, entriesFileMap, zipFilter);
  }

  /**
   * Strips the root's absolute path and any leading separator, e.g. root /src and file
   * /src/a/b.txt with prefix "x/" give "x/a/b.txt"; listFiles passes only files below the root, so
   * the remainder is never empty.
   */
  private String getEntryName(File file, File rootFile, String prefix){
    String filePath = file.getAbsolutePath();
    String root = rootFile.getAbsolutePath();

    String entryName = filePath.substring(root.length());
    // The separator is removed before the prefix is added, so a prefix ending in "/" does not
    // produce a double slash.
    if(entryName.charAt(0) == File.separatorChar)
      entryName = entryName.substring(1);

    if(prefix != null)
      entryName = prefix + entryName;

    entryName = entryName.replace('\\', '/');
    return entryName;
  }

  private void listFiles(File dir,
                         File rootFile,
                         String prefix,
                         Map entriesFileMap,
                         ZipFilter filter){

    // The ZipFilter decides which children are returned, and any returned directory is descended
    // into.
    File[] files = dir.listFiles(filter);

    for(int i=0; i<files.length; i++){
      File child = files[i];
      if(child.isFile()){
        if(storepath)
          entriesFileMap.put(getEntryName(child, rootFile, prefix), child);
        else
          entriesFileMap.put(child.getName(), child);
      }else{
        listFiles(child, rootFile, prefix, entriesFileMap, filter);
      }
    }
  }

  private File getTempFile(){
    // Each call asks Utils.getTempFile for a new path; callers delete the file in finally.
    return new File(Utils.getTempFile(pageContext, "~zip"));
  }

  private boolean matchesFilter(ZipEntry zipEntry){

    // Without params, the tag's own filter decides; doStartTag builds it for every action that
    // reaches here.
    if(zipParams == null)
      return zipFilter.accept(zipEntry);

      for(int i=0; i < zipParams.size(); i++){
       ZipParam zipParam = (ZipParam) zipParams.get(i);
       // With params, an entry matches if any param's filter accepts it, and the tag's filter
       // attribute is ignored.
       if(zipParam.getZipFilter().accept(zipEntry))
         return true;
      }

    return false;

  }

  public void release()
  {
    // Restores the constructor defaults and drops params and filter, so a reused handler carries
    // nothing from its previous use.
    this.action = ZIP;
    this.file = null;
    this.name = null;
    this.source = null;
    this.destination = null;
    this.filter = null;
    this.recurse = true;
    this.prefix = null;
    this.entrypath = null;

    this.showDirectory = false;
    this.overwrite = false;
    this.zipParams = null;
    this.zipFilter = null;

    this.variable = null;
    this.charset = RuntimeService.defaultFileCharset;
    this.storepath = true;

    super.release();
  }

  //Exceptions

  public static class ZipException extends ApplicationException
  {
    private String action;
    private String file;

    /**
     * Wraps the underlying failure together with the action and the archive path; read passes the
     * action as given, not as a constant.
     */
    public ZipException(Exception e, String action, String file)
    {
      super(e);
      this.action = action;
      this.file = file;
    }

    public String getAction(){
      return action;
    }

    public String getFile(){
      return file;
    }
  }

  public static class ZipExtractException extends ApplicationException
  {
    private String zipFile;
    private String entryName;

    /**
     * Raised when writing a single extracted entry fails, naming both the archive and the entry.
     */
    public ZipExtractException(Exception e, String zipFile, String entryName){
      super(e);
      this.zipFile = zipFile;
      this.entryName = entryName;
    }
    public String getEntryName(){
      return entryName;
    }
    public String getZipFile(){
      return this.zipFile;
    }
  }

  public static class InvalidSourceException extends ApplicationException
  {
    private String source;
    /**
     * Raised by setSource and by getEntriesVsFileMap when the source is blank or no longer exists.
     */
    public InvalidSourceException(String source)
    {
      this.source = source;
    }

    public String getSource(){
      return source;
    }
  }

  /**
   * Raised when the zip action has neither params nor a source attribute.
   */
  public static class NoSourceSpecifiedException extends ApplicationException{}

  public static class InvalidDestinationException extends ApplicationException
  {
    private String destination;
    /**
     * Carries the destination's absolute path, as extract passes it.
     */
    public InvalidDestinationException(String destination){
      this.destination = destination;
    }

    public String getDestination(){
      return destination;
    }
  }

  public static class ZipEntryNotFoundException extends ApplicationException
  {
    private String path;
    /**
     * Carries entrypath as the caller gave it, before backslashes are converted.
     */
    public ZipEntryNotFoundException(String path){
      this.path = path;
    }
    public String getPath(){
      return path;
    }
  }


  public static class InvalidFileException extends ApplicationException
  {
    private String file;
    /**
     * Raised for a blank file attribute or when the archive's parent directory is missing during
     * createZip.
     */
    public InvalidFileException(String file){
      this.file = file;
    }
    public String getFile(){
      return file;
    }

  }

  /**
   * Raised by createZip when the source and params produce no entries, before the archive is
   * touched.
   */
  public static class EmptyZipFileException extends ApplicationException{

  }

  /**
   * Raised when a delete would remove every entry, leaving the archive as it was.
   */
  public static class DeleteAllEntriesException extends ApplicationException{
  }

  

}

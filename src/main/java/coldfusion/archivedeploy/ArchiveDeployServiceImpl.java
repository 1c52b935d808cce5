/*
 * Keeps a ConfigMap of archive definitions by name, read lazily from the WDDX settings file:
 * archives() calls load the first time any method needs the map. Definitions leave the service
 * wrapped in Archive objects, and this service is set as ConfigMapListener on the outer map and on
 * each definition. archive() writes a copy of the definition and the listed files to a temporary
 * zip beside the target, then moves it into place; deploy() and retrieveArchive() read the
 * definition back from the zip and use its lists, by position, to decide where each entry goes.
 */
package coldfusion.archivedeploy;

import coldfusion.log.CFLogs;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xml.sax.InputSource;

/**
 * Keeps the archive definitions (name to settings files and application folders) in its WDDX
 * settings file, builds archive files (a zip holding the definition and the listed files) and
 * deploys them again.
 * <p>
 * Archive layout: {@value #DEFINITION_ENTRY} holds the definition; settings/N/name is the Nth
 * settings file; folders/N/path is a file below the Nth application folder.
 */
public class ArchiveDeployServiceImpl extends ServiceBase implements ArchiveDeployService
{
    /**
     * Name of the zip entry holding the WDDX definition; readDefinition refuses a zip without it.
     */
    public static final String DEFINITION_ENTRY = "archive.xml";
    /** Key of the definition that records the archive file last built from it. */
    public static final String ARCHIVE_FILE = "archivefile";

    /**
     * Entry name prefixes; the number after a prefix is the position in the definition's list,
     * which is how deploy finds where an entry belongs.
     */
    private static final String SETTINGS_PREFIX = "settings/";
    private static final String FOLDERS_PREFIX = "folders/";

    /**
     * The WDDX settings file. With null, load reads nothing, store writes nothing and relative
     * settings names resolve against the working directory.
     */
    private final File configFile;
    /**
     * Name to definition ConfigMap; null until load runs, so other methods read it through
     * archives().
     */
    private ConfigMap archives;

    public ArchiveDeployServiceImpl(File config)
    {
        this.configFile = config;
    }

    /**
     * The kept definitions by name, as Archive objects; changing one stores the settings.
     */
    public Map getArchives()
    {
        // Case-insensitive order, so names that differ only in case share one key here and the
        // entry met later replaces the earlier value. Each call builds new Archive wrappers;
        // holding the map's lock keeps createArchive from adding while the entries are copied.
        Map result = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        ConfigMap all = archives();
        synchronized (all)
        {
            Iterator it = all.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                result.put(String.valueOf(e.getKey()), wrap((ConfigMap) e.getValue()));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The definition stored in the archive file, as a map.
     */
    public Map getArchive(String filepath)
    {
        try
        {
            // A missing file, a zip without a definition entry or an invalid definition becomes an
            // unchecked ServiceRuntimeException, since this method declares no checked exception.
            return readDefinition(new File(filepath));
        }
        catch (ServiceException e)
        {
            throw new ServiceRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Makes a new, empty definition with the name given and keeps it.
     */
    public Archive createArchive(String name)
    {
        // The Archive constructor trims and checks the name, so the duplicate test below uses the
        // trimmed name.
        Archive archive = new Archive(name);
        ConfigMap all = archives();
        // The test and the put share the map's lock with getArchives and other creations, so two
        // creations of one name cannot both succeed.
        synchronized (all)
        {
            if (all.get(archive.getName()) != null)
                throw new ServiceRuntimeException("An archive named " + archive.getName() + " already exists.");
            all.put(archive.getName(), archive.getDefinition());
        }
        archive.getDefinition().setConfigMapListener(this);
        return archive;
    }

    /**
     * Removes the named definition; its archive files stay.
     */
    public boolean deleteArchive(String name)
    {
        // A null name gives false without loading the settings; otherwise the result tells whether
        // a definition was removed.
        return name != null && archives().remove(name) != null;
    }

    public void load() throws ServiceException
    {
        ConfigMap read = null;
        // A missing settings file is not an error: an empty map is used and stored at the end,
        // which creates the file.
        if (configFile != null && configFile.exists())
        {
            Object o = deserialize(configFile);
            // A top-level value other than a structure stops the load with a ServiceException.
            if (o != null && !(o instanceof Map))
                throw new ServiceException("The archive settings file " + configFile + " does not hold a structure.");
            read = ConfigMap.toConfigMap(o);
        }
        boolean created = read == null;
        if (created)
            read = new ConfigMap();
        // Names are copied to an array first because the loop removes and replaces entries of the
        // map it walks.
        Object[] names = read.keySet().toArray();
        for (int i = 0; i < names.length; i++)
        {
            Object def = read.get(names[i]);
            // An entry that is not a structure is dropped with a warning instead of failing the
            // whole load.
            if (!(def instanceof Map))
            {
                CFLogs.SERVER_LOG.warn("Archive definition " + names[i] + " in " + configFile + " is not a structure; it is ignored.");
                read.remove(names[i]);
                continue;
            }
            // Each kept entry passes through Archive, so its lists are normalised in place; an
            // entry without a name throws IllegalArgumentException out of load.
            ConfigMap cm = new Archive((Map) def).getDefinition();
            read.put(names[i], cm);
            // Every definition, and below the outer map, reports its changes to this service.
            cm.setConfigMapListener(this);
        }
        read.setConfigMapListener(this);
        // The new map is published before store runs, because store reads it through archives(),
        // which would call load again while the field were still null.
        synchronized (this)
        {
            archives = read;
        }
        // Only a freshly created map is written back, so loading an existing file does not rewrite
        // it.
        if (created && configFile != null)
            store();
        super.load();
    }

    public void store() throws ServiceException
    {
        if (configFile == null)
            return;
        serialize(archives(), configFile);
        super.store();
    }

    /**
     * Builds the archive file of the named definition: the definition and every settings file
     * and application folder it lists.
     */
    public synchronized void archive(String name, String archiveFile) throws ServiceException
    {
        // A null name, or one with no definition, fails before any file is created.
        ConfigMap def = name == null ? null : (ConfigMap) archives().get(name);
        if (def == null)
            throw new ServiceException("There is no archive definition named " + name + ".");
        Archive archive = wrap(def);
        // The absolute path is what is recorded under ARCHIVE_FILE afterwards, so a later deploy
        // opens the same file.
        File target = new File(archiveFile).getAbsoluteFile();

        // The zip gets a copy: ARCHIVE_FILE is left out so the stored definition carries no path
        // of where it was built, and ARCHIVED records this build's time.
        Map stored = archive.toMap();
        stored.remove(ARCHIVE_FILE);
        stored.put(Archive.ARCHIVED, new Date());

        // The temporary file is made in the target's own directory, created first if needed, so
        // the final move stays in one directory and an existing archive is replaced only by a
        // finished zip.
        File dir = target.getParentFile();
        File temp = null;
        try
        {
            if (dir != null && !dir.exists())
                dir.mkdirs();
            temp = File.createTempFile(target.getName(), ".tmp", dir);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp));
            try
            {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // The definition is serialized to memory, then written as the first entry.
                new WddxSerializer().serialize(stored, buf);
                zip.putNextEntry(new ZipEntry(DEFINITION_ENTRY));
                zip.write(buf.toByteArray());
                zip.closeEntry();

                // Each listed settings file must exist as a file at build time; its entry carries
                // its list position, so a second listed file named app.xml is stored as
                // settings/1/app.xml.
                List settings = archive.getSettingsFiles();
                for (int i = 0; i < settings.size(); i++)
                {
                    File f = resolveSettingsFile((String) settings.get(i));
                    if (!f.isFile())
                        throw new ServiceException("The settings file " + f + " of archive " + name + " does not exist.");
                    addFile(zip, SETTINGS_PREFIX + i + "/" + f.getName(), f.toPath());
                }

                List folders = archive.getApplicationFolders();
                for (int i = 0; i < folders.size(); i++)
                {
                    // Each folder must exist as a directory; its contents are stored under
                    // folders/N/ with paths relative to it.
                    File f = resolveFolder((String) folders.get(i));
                    if (!f.isDirectory())
                        throw new ServiceException("The application folder " + f + " of archive " + name + " does not exist.");
                    addFolder(zip, FOLDERS_PREFIX + i + "/", f.toPath());
                }
            }
            finally
            {
                // The zip is closed before the move; a ServiceException thrown above skips the
                // move, passes the IOException catch, and the outer finally deletes the temporary
                // file.
                zip.close();
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Clearing temp tells the finally block that the file is now the target and must stay.
            temp = null;
        }
        catch (IOException e)
        {
            throw new ServiceException("Unable to write the archive " + target + ": " + e, e);
        }
        finally
        {
            if (temp != null)
                temp.delete();
        }
        archive.setArchiveFile(target);
        // The kept definition records the build only after the move succeeded, with the same Date
        // that was stored in the zip.
        def.put(Archive.ARCHIVED, stored.get(Archive.ARCHIVED));
        def.put(ARCHIVE_FILE, target.getPath());
    }

    /**
     * Restores the files of the archive: the settings files into the settings directory (or the
     * absolute paths they were listed with) and the application folders to their places.
     */
    public synchronized void deploy(Archive arc) throws ServiceException
    {
        if (arc == null)
            throw new ServiceException("No archive to deploy.");
        // The file comes from the Archive itself, as set by retrieveArchive or wrap, or else from
        // the ARCHIVE_FILE path in its definition.
        File file = arc.getArchiveFile();
        if (file == null)
        {
            Object last = arc.getDefinition().get(ARCHIVE_FILE);
            if (last != null)
                file = new File(last.toString());
        }
        if (file == null || !file.isFile())
            throw new ServiceException("Archive " + arc.getName() + " has no archive file to deploy"
                    + (file == null ? "." : ": " + file + " does not exist."));

        ZipFile zip = null;
        try
        {
            zip = new ZipFile(file);
            // Entries are placed by the lists of the definition stored in the zip, not by the
            // given Archive's current lists, because the numbers in the entry names refer to the
            // lists as they were when the zip was built.
            Archive stored = new Archive(readDefinition(zip, file));
            List settings = stored.getSettingsFiles();
            List folders = stored.getApplicationFolders();
            int count = 0;
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String n = entry.getName();
                File target;
                // The file name part of a settings entry is not used: the file goes where the
                // listed name resolves now, so settings/0/app.xml listed as conf/app.xml lands in
                // conf/app.xml below the settings directory.
                if (n.startsWith(SETTINGS_PREFIX))
                {
                    int slash = n.indexOf('/', SETTINGS_PREFIX.length());
                    int idx = index(n, SETTINGS_PREFIX.length(), slash, settings.size());
                    target = resolveSettingsFile((String) settings.get(idx));
                }
                else if (n.startsWith(FOLDERS_PREFIX))
                {
                    // For folders/1/css/site.css with folders [app, /srv/shared]: the prefix
                    // length is 8, slash is 9, the index is 1, the root is /srv/shared and the
                    // rest is css/site.css, giving /srv/shared/css/site.css.
                    int slash = n.indexOf('/', FOLDERS_PREFIX.length());
                    int idx = index(n, FOLDERS_PREFIX.length(), slash, folders.size());
                    File root = resolveFolder((String) folders.get(idx));
                    String rest = n.substring(slash + 1);
                    // A bare folders/N/ entry is the folder itself; anything longer goes through
                    // inside, which refuses a path that climbs out of the folder.
                    target = rest.length() == 0 ? root : inside(root, rest, n);
                }
                else
                {
                    // Other entries, the definition among them, are skipped.
                    continue;
                }
                if (entry.isDirectory())
                {
                    // Directory entries only create directories and are not counted.
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                InputStream in = zip.getInputStream(entry);
                try
                {
                    // Existing files are overwritten.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                finally
                {
                    in.close();
                }
                // The stored modification time is restored only when the entry has one; count
                // covers files only.
                if (entry.getTime() > 0)
                    target.setLastModified(entry.getTime());
                count++;
            }
            CFLogs.SERVER_LOG.info("Deployed archive " + stored.getName() + " from " + file + " (" + count + " files).");
        }
        catch (IOException e)
        {
            throw new ServiceException("Unable to deploy the archive " + file + ": " + e, e);
        }
        finally
        {
            // An error while closing is ignored so that it cannot replace the result or an earlier
            // exception.
            if (zip != null)
            {
                try
                {
                    zip.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Reads the definition back from an archive file; the Archive knows the file, so it can be
     * deployed.
     */
    public Archive retrieveArchive(String filename) throws ServiceException
    {
        // The path is made absolute before the Archive records it, so deploy later opens the same
        // file.
        File f = new File(filename).getAbsoluteFile();
        Archive archive = new Archive(readDefinition(f));
        archive.setArchiveFile(f);
        return archive;
    }

    // ---- helpers ----

    /**
     * A settings file named without a directory lives in the settings directory.
     */
    protected File resolveSettingsFile(String name)
    {
        // An absolute name is used as is; a relative one, which may hold subdirectories, goes
        // below the settings file's directory, or the working directory when there is no settings
        // file.
        File f = new File(name);
        if (f.isAbsolute())
            return f;
        File dir = configFile == null ? null : configFile.getAbsoluteFile().getParentFile();
        return new File(dir, name);
    }

    /**
     * A relative application folder is taken from the web root.
     */
    protected File resolveFolder(String name)
    {
        File f = new File(name);
        if (f.isAbsolute())
            return f;
        // A RuntimeException from the runtime service lookup, or a null web root, leaves the name
        // resolved against the working directory.
        String root = null;
        try
        {
            root = ServiceFactory.getRuntimeService().getWebRoot();
        }
        catch (RuntimeException e)
        {
            // no runtime service: the working directory
        }
        return root == null ? f.getAbsoluteFile() : new File(root, name);
    }

    /**
     * Loads on first use under the service's lock; load synchronizes on the same object, which
     * Java's reentrant locks allow. A failing load is rethrown unchecked and leaves archives null,
     * so the next call tries again.
     */
    private synchronized ConfigMap archives()
    {
        if (archives == null)
        {
            try
            {
                load();
            }
            catch (ServiceException e)
            {
                throw new ServiceRuntimeException(e.getMessage(), e);
            }
        }
        return archives;
    }

    /**
     * Each call makes a new Archive over the definition and gives it the last built file recorded
     * there, so deploy can find that file.
     */
    private Archive wrap(ConfigMap def)
    {
        Archive a = new Archive(def);
        Object last = def.get(ARCHIVE_FILE);
        if (last != null)
            a.setArchiveFile(new File(last.toString()));
        return a;
    }

    private static Map readDefinition(File file) throws ServiceException
    {
        // A missing path fails here, before ZipFile is opened, with a message naming the file.
        if (!file.isFile())
            throw new ServiceException("The archive file " + file + " does not exist.");
        ZipFile zip = null;
        try
        {
            zip = new ZipFile(file);
            return readDefinition(zip, file);
        }
        catch (IOException e)
        {
            throw new ServiceException("Unable to read the archive " + file + ": " + e, e);
        }
        finally
        {
            if (zip != null)
            {
                try
                {
                    zip.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    private static Map readDefinition(ZipFile zip, File file) throws ServiceException, IOException
    {
        // The entry is found by name, so its position in the zip does not matter.
        ZipEntry entry = zip.getEntry(DEFINITION_ENTRY);
        if (entry == null)
            throw new ServiceException(file + " is not an archive: it has no " + DEFINITION_ENTRY + ".");
        InputStream in = zip.getInputStream(entry);
        try
        {
            // The definition is read as UTF-8 text and must be a structure with a name, or the
            // file is refused.
            Object o = new WddxDeserializer().deserialize(new InputSource(new InputStreamReader(in, "UTF-8")));
            if (!(o instanceof Map) || ((Map) o).get(Archive.NAME) == null)
                throw new ServiceException("The definition in " + file + " is not valid.");
            return (Map) o;
        }
        catch (coldfusion.wddx.WddxDeserializationException e)
        {
            throw new ServiceException("The definition in " + file + " is not valid: " + e.getMessage(), e);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Parses the number between the prefix and the next slash and checks it against the list size.
     * For settings/2/a.xml with two listed files, from is 9, slash is 10, and 2 lies outside [0,
     * 2), so an IOException is thrown. A missing slash (slash is -1), an empty or non-numeric part
     * and a negative number all give -1 and fail the same way.
     */
    private static int index(String entry, int from, int slash, int size) throws IOException
    {
        int idx = -1;
        if (slash > from)
        {
            try
            {
                idx = Integer.parseInt(entry.substring(from, slash));
            }
            catch (NumberFormatException e)
            {
                idx = -1;
            }
        }
        if (idx < 0 || idx >= size)
            throw new IOException("The archive entry " + entry + " matches no entry of its definition.");
        return idx;
    }

    // an entry may not leave its folder
    private static File inside(File root, String rest, String entry) throws IOException
    {
        // Both paths are normalized before the test, and Path.startsWith compares whole name
        // parts: with root /srv/app, "../etc/x" gives /srv/etc/x and "../app2/x" gives
        // /srv/app2/x, and both are refused.
        Path base = root.toPath().toAbsolutePath().normalize();
        Path p = base.resolve(rest).normalize();
        if (!p.startsWith(base))
            throw new IOException("The archive entry " + entry + " points outside its folder.");
        return p.toFile();
    }

    private static void addFile(ZipOutputStream zip, String entryName, Path file) throws IOException
    {
        ZipEntry e = new ZipEntry(entryName);
        // The entry carries the file's modification time, which deploy restores.
        e.setTime(Files.getLastModifiedTime(file).toMillis());
        zip.putNextEntry(e);
        Files.copy(file, zip);
        zip.closeEntry();
    }

    private static void addFolder(ZipOutputStream zip, String prefix, Path folder) throws IOException
    {
        List paths = new ArrayList();
        // The walk is sorted, so each directory comes before what it holds, and collected into a
        // list so the stream is closed before writing starts.
        Stream s = Files.walk(folder);
        try
        {
            s.sorted().forEach(paths::add);
        }
        finally
        {
            s.close();
        }
        for (int i = 0; i < paths.size(); i++)
        {
            Path p = (Path) paths.get(i);
            // Relative names use '/' whatever the platform separator; the folder itself gives an
            // empty name and becomes the bare prefix entry, such as folders/0/. Paths that are
            // neither directories nor regular files are left out.
            String rel = folder.relativize(p).toString().replace(File.separatorChar, '/');
            if (Files.isDirectory(p))
            {
                zip.putNextEntry(new ZipEntry(prefix + (rel.length() == 0 ? "" : rel + "/")));
                zip.closeEntry();
            }
            else if (Files.isRegularFile(p))
            {
                addFile(zip, prefix + rel, p);
            }
        }
    }
}

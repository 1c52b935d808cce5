package coldfusion.server;

import coldfusion.log.CFLogs;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xml.sax.InputSource;

/**
 * Base of the server services: the life cycle (start loads the settings), WDDX settings files,
 * settings maps that store themselves when they change, and watching the settings files so that
 * a change made outside the server is loaded again.
 */
public abstract class ServiceBase implements Service, ConfigMapListener
{
    /**
     * Milliseconds between two checks of the watched files.
     */
    private static final long WATCH_INTERVAL = Long.getLong("coldfusion.watchinterval", 5000L).longValue();

    private static final List watched = new CopyOnWriteArrayList();
    private static Timer watchTimer;

    /**
     * The resource bundle returned by getResourceBundle; subclasses build it on first use.
     */
    protected Map rb;

    private volatile int status = STOPPED;
    private volatile Date startTime;
    private final List listeners = new CopyOnWriteArrayList();
    private final Map properties = new Hashtable();

    private volatile boolean enableWatch = false;
    private volatile boolean commandLineCompile = false;
    private final List watchFiles = new CopyOnWriteArrayList();
    private final Map watchStamps = new HashMap();
    private volatile long lastModified = 0;

    private final ThreadLocal storing = new ThreadLocal();
    private final Object fileLock = new Object();

    /**
     * Loads the settings, then watches the settings files when watching is enabled.
     */
    public void start() throws ServiceException
    {
        setStatus(STARTING);
        try
        {
            load();
        }
        catch (ServiceException e)
        {
            setStatus(FAILED);
            throw e;
        }
        catch (RuntimeException e)
        {
            setStatus(FAILED);
            throw new ServiceException(e);
        }
        registerWithWatchService();
        startTime = new Date();
        setStatus(STARTED);
    }

    public void stop() throws ServiceException
    {
        setStatus(STOPPING);
        watched.remove(this);
        setStatus(STOPPED);
    }

    public void restart() throws ServiceException
    {
        stop();
        start();
    }

    public int getStatus()
    {
        return status;
    }

    protected void setStatus(int newStatus)
    {
        int old = status;
        status = newStatus;
        if (old == newStatus)
            return;
        Iterator it = listeners.iterator();
        while (it.hasNext())
        {
            try
            {
                ((ServiceListener) it.next()).serviceStatusChanged(this, old, newStatus);
            }
            catch (RuntimeException e)
            {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    public void addServiceListener(ServiceListener listener)
    {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeServiceListener(ServiceListener listener)
    {
        listeners.remove(listener);
    }

    public ServiceMetaData getMetaData()
    {
        String className = getClass().getName();
        String name = className.substring(className.lastIndexOf('.') + 1);
        return new ServiceMetaData(name, className, status, startTime, properties);
    }

    public Object getProperty(String name)
    {
        return name == null ? null : properties.get(name);
    }

    /**
     * Sets a run-time property of the service; a null value removes it.
     */
    public void setProperty(String name, Object value)
    {
        if (name == null)
            return;
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    public Map getResourceBundle()
    {
        return rb;
    }

    /**
     * Reads the settings. This base only records the state of the watched files, so that what
     * the service has read is not reported as an outside change; subclasses read their files and
     * call deserialize.
     */
    public void load() throws ServiceException
    {
        syncWatchStamps();
    }

    /**
     * Writes the settings. This base records the state of the watched files; subclasses write
     * their files with serialize.
     */
    public void store() throws ServiceException
    {
        syncWatchStamps();
    }

    // ---- settings files ----

    /**
     * Reads a WDDX settings file. A missing or empty file gives null. Structures come back as
     * ConfigMaps, arrays as Lists.
     */
    protected Object deserialize(File file) throws ServiceException
    {
        if (file == null || !file.isFile() || file.length() == 0)
            return null;
        synchronized (fileLock)
        {
            InputStream in = null;
            try
            {
                in = new FileInputStream(file);
                InputSource source = new InputSource(new InputStreamReader(in, "UTF-8"));
                source.setSystemId(file.toURI().toString());
                Object result = new WddxDeserializer().deserialize(source);
                lastModified = Math.max(lastModified, file.lastModified());
                return toConfigMaps(result);
            }
            catch (Exception e)
            {
                throw new ServiceException("Unable to read the settings file " + file + ": " + e, e);
            }
            finally
            {
                close(in);
            }
        }
    }

    /**
     * Writes the value as a WDDX settings file. The file is written beside the old one and then
     * moved over it, so a failed write leaves the old settings in place.
     */
    protected void serialize(Object value, File file)
    {
        synchronized (fileLock)
        {
            File dir = file.getAbsoluteFile().getParentFile();
            File temp = null;
            OutputStream out = null;
            try
            {
                if (dir != null && !dir.exists())
                    dir.mkdirs();
                temp = File.createTempFile(file.getName(), ".tmp", dir);
                out = new FileOutputStream(temp);
                new WddxSerializer().serialize(value, out);
                out.close();
                out = null;
                try
                {
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                }
                catch (AtomicMoveNotSupportedException e)
                {
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                temp = null;
                lastModified = Math.max(lastModified, file.lastModified());
                stamp(file);
            }
            catch (IOException e)
            {
                throw new ServiceRuntimeException("Unable to write the settings file " + file + ": " + e, e);
            }
            finally
            {
                close(out);
                if (temp != null)
                    temp.delete();
            }
        }
    }

    /**
     * The newest modification time of the files this service read or wrote through deserialize
     * and serialize.
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Gives every map held in the values of map (at any depth of lists) the description name,
     * and their own map values the description named by "name.value" in the resource bundle.
     */
    protected void initMap(ConfigMap map, String name)
    {
        if (map == null)
            return;
        Map bundle = getResourceBundle();
        Object next = bundle == null ? null : bundle.get(name + ".value");
        String childName = next == null ? null : next.toString().trim();
        Object[] keys = map.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            Object value = map.get(keys[i]);
            Object c = initValue(value, name, childName);
            if (c != value)
                map.putQuietly(keys[i], c);
        }
    }

    private Object initValue(Object value, String name, String childName)
    {
        if (value instanceof Map)
        {
            ConfigMap child = ConfigMap.toConfigMap(value);
            child.init(this, name);
            if (childName != null && childName.length() > 0)
                initMap(child, childName);
            return child;
        }
        if (value instanceof List)
        {
            ListIterator it = ((List) value).listIterator();
            while (it.hasNext())
            {
                Object v = it.next();
                Object c = initValue(v, name, childName);
                if (c != v)
                    it.set(c);
            }
        }
        return value;
    }

    // ---- ConfigMapListener: a changed settings map is stored ----

    public void mapModified(ConfigMap map, Object key, Object value)
    {
        settingsChanged();
    }

    public void mapModified(ConfigMap map, Object key)
    {
        settingsChanged();
    }

    public void mapModified()
    {
        settingsChanged();
    }

    private void settingsChanged()
    {
        // a store that itself changes a listened map must not store again
        if (storing.get() != null)
            return;
        storing.set(Boolean.TRUE);
        try
        {
            store();
        }
        catch (ServiceException e)
        {
            throw new ServiceRuntimeException(e);
        }
        finally
        {
            storing.remove();
        }
    }

    // ---- watching the settings files ----

    public void setEnableWatch(boolean enableWatch)
    {
        this.enableWatch = enableWatch;
        if (!enableWatch)
            watched.remove(this);
    }

    public boolean isEnableWatch()
    {
        return enableWatch;
    }

    /**
     * Adds a file whose outside changes are reported to filesModified.
     */
    public void setWatchFile(File file)
    {
        if (file == null)
            return;
        File f = file.getAbsoluteFile();
        if (!watchFiles.contains(f))
        {
            watchFiles.add(f);
            stamp(f);
        }
    }

    public List getWatchFiles()
    {
        return new ArrayList(watchFiles);
    }

    /**
     * A command-line compile runs no watcher thread.
     */
    public void runAsCommandLineCompile(boolean isCommandLine)
    {
        this.commandLineCompile = isCommandLine;
        if (isCommandLine)
            watched.remove(this);
    }

    /**
     * Starts watching the watch files, when watching is enabled and there is something to watch.
     */
    public void registerWithWatchService()
    {
        if (!enableWatch || commandLineCompile || watchFiles.isEmpty())
            return;
        syncWatchStamps();
        synchronized (watched)
        {
            if (!watched.contains(this))
                watched.add(this);
            if (watchTimer == null)
            {
                watchTimer = new Timer("ServiceBase settings watcher", true);
                watchTimer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        checkWatchedFiles();
                    }
                }, WATCH_INTERVAL, WATCH_INTERVAL);
            }
        }
    }

    /**
     * Called with the watched files (File objects) that changed since they were last seen. This
     * base loads the settings again when one of them is newer than what the service last read
     * or wrote.
     */
    public void filesModified(List modifiedFiles)
    {
        Iterator it = modifiedFiles.iterator();
        while (it.hasNext())
        {
            File f = (File) it.next();
            if (f.lastModified() > getLastModified())
            {
                try
                {
                    load();
                }
                catch (ServiceException e)
                {
                    CFLogs.SERVER_LOG.error(e);
                }
                return;
            }
        }
    }

    private static void checkWatchedFiles()
    {
        Iterator it = watched.iterator();
        while (it.hasNext())
        {
            ServiceBase service = (ServiceBase) it.next();
            List changed = service.changedWatchFiles();
            if (changed.isEmpty())
                continue;
            try
            {
                service.filesModified(changed);
            }
            catch (RuntimeException e)
            {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    private List changedWatchFiles()
    {
        List changed = new ArrayList();
        synchronized (watchStamps)
        {
            Iterator it = watchFiles.iterator();
            while (it.hasNext())
            {
                File f = (File) it.next();
                Long seen = (Long) watchStamps.get(f);
                long now = f.lastModified();
                if (seen == null || seen.longValue() != now)
                {
                    watchStamps.put(f, Long.valueOf(now));
                    if (seen != null)
                        changed.add(f);
                }
            }
        }
        return changed;
    }

    private void syncWatchStamps()
    {
        Iterator it = watchFiles.iterator();
        while (it.hasNext())
            stamp((File) it.next());
    }

    private void stamp(File f)
    {
        synchronized (watchStamps)
        {
            File key = f.getAbsoluteFile();
            if (watchFiles.contains(key))
                watchStamps.put(key, Long.valueOf(key.lastModified()));
        }
    }

    // ---- helpers ----

    /**
     * Plain java.util maps read from a file (structures written without a type) become
     * ConfigMaps, inside lists too.
     */
    private static Object toConfigMaps(Object value)
    {
        if (value instanceof Map)
        {
            Map map = (Map) value;
            if (!(map instanceof ConfigMap) && isPlainMap(map))
                map = ConfigMap.toConfigMap(map);
            if (map instanceof ConfigMap)
            {
                ConfigMap cm = (ConfigMap) map;
                Object[] keys = cm.keySet().toArray();
                for (int i = 0; i < keys.length; i++)
                {
                    Object v = cm.get(keys[i]);
                    Object c = toConfigMaps(v);
                    if (c != v)
                        cm.putQuietly(keys[i], c);
                }
            }
            return map;
        }
        if (value instanceof List)
        {
            ListIterator it = ((List) value).listIterator();
            while (it.hasNext())
            {
                Object v = it.next();
                Object c = toConfigMaps(v);
                if (c != v)
                    it.set(c);
            }
        }
        return value;
    }

    private static boolean isPlainMap(Map map)
    {
        Class c = map.getClass();
        return c == HashMap.class || c == Hashtable.class || c == LinkedHashMap.class || c == TreeMap.class;
    }

    private static void close(java.io.Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}

/*
 * Loads the event gateway settings, builds a gateway object for each configured instance, starts
 * and stops them, and counts events in and out per gateway. The table of live instances is guarded
 * by the instances map's own lock, and the settings structure is guarded by this object's lock.
 * Methods that change the settings save them at once through storeQuietly, which turns a failed
 * save into an unchecked ServiceRuntimeException. Gateway ids are compared without regard to case,
 * because every lookup goes through key(), which lowercases them. start() must run before gateways
 * do, since it sets up the request handler and the event queue they post to.
 */
package coldfusion.eventgateway;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.EventGatewayService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Servlet;

/**
 * The event gateway service. Its settings file (neo-event.xml, WDDX, in the lib directory) holds:
 * <ul>
 * <li>enabled: whether gateways run at all;</li>
 * <li>threadpoolsize and maxqueuesize: the threads that run listener components and the number
 * of events that may wait for them;</li>
 * <li>gatewaytypes: a struct of type name to a struct with the gateway's class and a
 * description;</li>
 * <li>gatewayinstances: an array of structs with gatewayid, type, cfcpaths (an array of listener
 * component files), configurationpath (the gateway's own settings file) and mode (auto, started
 * with the service; manual; or disabled).</li>
 * </ul>
 * A gateway class has a constructor (String id, String configurationPath), (String id) or none.
 * Starting the service sets up the event queue through GatewayServices, then starts the auto
 * instances, each on a thread of its own since a gateway may take a while to connect.
 */
public class EventServiceImpl extends ServiceBase implements EventGatewayService
{
    public static final String SETTINGS_FILE = "neo-event.xml";

    public static final String MODE_AUTO = "auto";
    public static final String MODE_MANUAL = "manual";
    public static final String MODE_DISABLED = "disabled";

    private static final String ENABLED = "enabled";
    private static final String THREAD_POOL_SIZE = "threadpoolsize";
    private static final String MAX_QUEUE_SIZE = "maxqueuesize";
    private static final String GATEWAY_TYPES = "gatewaytypes";
    private static final String GATEWAY_INSTANCES = "gatewayinstances";
    private static final String GATEWAY_ID = "gatewayid";
    private static final String TYPE = "type";
    private static final String CLASS = "class";
    private static final String DESCRIPTION = "description";
    private static final String CFC_PATHS = "cfcpaths";
    private static final String CONFIG_PATH = "configurationpath";
    private static final String MODE = "mode";

    private final File settingsFile;
    /**
     * Stays null until load() runs. Each accessor copes with that: isEnabled answers true,
     * intSetting gives the default, and types() and instanceList() create an empty structure.
     */
    private ConfigMap settings;

    /** gateway id to its instance, in the order of the settings */
    private final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();

    /**
     * Counters per lowercased gateway id, created on the first increment; reading an id that has
     * never been counted gives 0.
     */
    private final Map<String, AtomicLong> eventsIn = new ConcurrentHashMap<String, AtomicLong>();
    private final Map<String, AtomicLong> eventsOut = new ConcurrentHashMap<String, AtomicLong>();

    private final EventRequestHandler handler = new EventRequestHandler();

    /** The servlet whose context listener components run in, when no web services servlet runs. */
    private volatile Servlet servlet;
    private final Logger logger = Logger.getLogger(Logger.DEFAULT_LOG);

    /**
     * A configured gateway and the object that runs it (null while it could not be created).
     */
    public static class Instance
    {
        public final String id;
        public final String type;
        public final String[] cfcPaths;
        public final String configPath;
        public final String mode;
        /**
         * Null for a disabled instance and for one whose creation failed; startGateway creates it
         * on demand.
         */
        Gateway gateway;

        Instance(String id, String type, String[] cfcPaths, String configPath, String mode)
        {
            this.id = id;
            this.type = type;
            this.cfcPaths = cfcPaths;
            this.configPath = configPath;
            this.mode = mode;
        }

        public Gateway getGateway()
        {
            return gateway;
        }
    }

    public EventServiceImpl(File settingsFile)
    {
        this.settingsFile = settingsFile;
    }

    /**
     * Creates the service for the settings file in libDir, makes it the server's event gateway
     * service and starts it; listener components run in the context of servlet. A failure is
     * logged: the server runs on without gateways.
     */
    public static EventServiceImpl startService(String libDir, Servlet servlet)
    {
        // The service is registered with ServiceFactory before it is started, so it stays
        // reachable and is returned even when start() fails.
        EventServiceImpl service = new EventServiceImpl(new File(libDir, SETTINGS_FILE));
        service.servlet = servlet;
        ServiceFactory.setEventProcessorService(service);
        try {
            service.start();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("The event gateway service could not be started", e);
        }
        return service;
    }

    public Servlet getServlet()
    {
        return servlet;
    }

    public void setServlet(Servlet servlet)
    {
        this.servlet = servlet;
    }

    // ---- EventGatewayService ----

    public Gateway getGateway(String gatewayId)
    {
        // A null id is answered without taking the lock.
        if (gatewayId == null) {
            return null;
        }
        // The lookup ignores case, so "SMS1" and "sms1" find the same instance.
        synchronized (instances) {
            Instance i = find(gatewayId);
            return i == null ? null : i.gateway;
        }
    }

    public EventRequestHandler getEventRequestHandler()
    {
        return handler;
    }

    public Logger getLogger()
    {
        return logger;
    }

    public void incrementEventsOut(String gatewayId)
    {
        // counter() creates the counter on first use, so no gateway needs to be registered before
        // it is counted.
        counter(eventsOut, gatewayId).incrementAndGet();
    }

    public void incrementEventsIn(String gatewayId)
    {
        counter(eventsIn, gatewayId).incrementAndGet();
    }

    public long getEventsIn(String gatewayId)
    {
        // key(null) is the empty string, so a null id reads the counter kept under "".
        AtomicLong c = eventsIn.get(key(gatewayId));
        return c == null ? 0 : c.get();
    }

    public long getEventsOut(String gatewayId)
    {
        AtomicLong c = eventsOut.get(key(gatewayId));
        return c == null ? 0 : c.get();
    }

    public void resetStatistics()
    {
        // Dropping the counters makes every gateway read 0 again, and the next increment starts
        // again from 1.
        eventsIn.clear();
        eventsOut.clear();
    }

    // ---- life cycle ----

    public void start() throws ServiceException
    {
        super.start();
        // The handler and the shared queue are set up before any gateway exists, so gateways
        // started below already have somewhere to post.
        handler.init(this);
        GatewayServices.getGatewayServices().init(this, getThreadPoolSize(), getMaxQueueSize());
        // Instances are built even when gateways are disabled or unlicensed, so they can be listed
        // and their listener paths are registered; they are just not started.
        createInstances();
        if (!isEnabled()) {
            logger.info("Event gateways are disabled in " + settingsFile.getName() + "; none is started.");
            return;
        }
        if (!licensed()) {
            logger.error("The server's edition does not include event gateways; none is started.");
            return;
        }
        // Auto instances are collected under the lock and started outside it, so a slow start
        // never blocks lookups; an instance whose gateway could not be created is skipped.
        List<Instance> auto = new ArrayList<Instance>();
        synchronized (instances) {
            for (Instance i : instances.values()) {
                if (MODE_AUTO.equalsIgnoreCase(i.mode) && i.gateway != null) {
                    auto.add(i);
                }
            }
        }
        for (final Instance i : auto) {
            Thread t = new Thread("Event gateway start (" + i.id + ")")
            {
                public void run()
                {
                    startInstance(i);
                }
            };
            // startInstance logs every failure, so one gateway that fails to connect affects
            // neither the others nor this call. Daemon threads do not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }
    }

    public void stop() throws ServiceException
    {
        List<Instance> all;
        // Stopping works on a copy of the table, so a gateway's stop() can run without the table
        // lock held.
        synchronized (instances) {
            all = new ArrayList<Instance>(instances.values());
        }
        for (Instance i : all) {
            stopInstance(i);
        }
        super.stop();
    }

    public void load() throws ServiceException
    {
        super.load();
        // A null result yields empty settings filled with defaults; any other value that is not a
        // structure is rejected.
        Object o = deserialize(settingsFile);
        if (o != null && !(o instanceof Map)) {
            throw new ServiceException("The settings file " + settingsFile + " does not hold a structure.");
        }
        ConfigMap s = (o == null) ? new ConfigMap() : ConfigMap.toConfigMap(o);
        // Fills in missing keys with defaults. gatewaytypes and gatewayinstances are replaced
        // whenever they hold the wrong kind of value.
        if (s.get(ENABLED) == null) {
            s.put(ENABLED, Boolean.TRUE);
        }
        if (s.get(THREAD_POOL_SIZE) == null) {
            s.put(THREAD_POOL_SIZE, Integer.valueOf(GatewayServices.DEFAULT_THREAD_POOL_SIZE));
        }
        if (s.get(MAX_QUEUE_SIZE) == null) {
            s.put(MAX_QUEUE_SIZE, Integer.valueOf(GatewayServices.DEFAULT_MAX_QUEUE_SIZE));
        }
        if (!(s.get(GATEWAY_TYPES) instanceof Map)) {
            s.put(GATEWAY_TYPES, new ConfigMap());
        }
        if (!(s.get(GATEWAY_INSTANCES) instanceof List)) {
            s.put(GATEWAY_INSTANCES, new ArrayList());
        }
        settings = s;
        settings.setConfigMapListener(this);
    }

    public void store() throws ServiceException
    {
        super.store();
        // Nothing is written before settings have been loaded or created.
        if (settings != null) {
            serialize(settings, settingsFile);
        }
    }

    // ---- settings ----

    public boolean isEnabled()
    {
        // With no settings yet, gateways count as enabled; otherwise the stored value is converted
        // with Cast._boolean.
        return settings == null || Cast._boolean(settings.get(ENABLED));
    }

    public int getThreadPoolSize()
    {
        int n = intSetting(THREAD_POOL_SIZE, GatewayServices.DEFAULT_THREAD_POOL_SIZE);
        // The value is clamped to at least 1, so 0 or -3 gives 1; a value that cannot be read as a
        // number gives the default.
        return n < 1 ? 1 : n;
    }

    public int getMaxQueueSize()
    {
        int n = intSetting(MAX_QUEUE_SIZE, GatewayServices.DEFAULT_MAX_QUEUE_SIZE);
        return n < 1 ? 1 : n;
    }

    /**
     * Type name to gateway class name.
     */
    public Map<String, String> getGatewayTypes()
    {
        Map<String, String> out = new LinkedHashMap<String, String>();
        Map types = types();
        for (Iterator it = types.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object v = e.getValue();
            // Types without a class entry are left out, and the keys are turned into strings.
            if (v instanceof Map && ((Map) v).get(CLASS) != null) {
                out.put(String.valueOf(e.getKey()), String.valueOf(((Map) v).get(CLASS)));
            }
        }
        return out;
    }

    public synchronized void addGatewayType(String name, String className, String description)
    {
        // Blank names or class names are rejected. Both are trimmed, and a type of the same name
        // is replaced. A failed save throws only after the map has already changed.
        if (name == null || name.trim().length() == 0 || className == null || className.trim().length() == 0) {
            throw new ServiceRuntimeException("A gateway type needs a name and a class.");
        }
        ConfigMap t = new ConfigMap();
        t.put(CLASS, className.trim());
        t.put(DESCRIPTION, description == null ? "" : description);
        types().put(name.trim(), t);
        storeQuietly();
    }

    /**
     * The configured instances, in the order of the settings.
     */
    public Collection<Instance> getGatewayInstances()
    {
        synchronized (instances) {
            // Callers get a copy, so they can iterate it without the lock.
            return new ArrayList<Instance>(instances.values());
        }
    }

    /**
     * Adds a gateway instance (replacing one of the same id) and saves the settings; an auto
     * instance is started when the service runs.
     */
    public void addGatewayInstance(String id, String type, String[] cfcPaths, String configPath, String mode)
    {
        if (id == null || id.trim().length() == 0) {
            throw new ServiceRuntimeException("A gateway instance needs an id.");
        }
        id = id.trim();
        // The id is trimmed. The mode is lowercased and defaults to manual, and its value is not
        // checked against the three constants.
        mode = mode == null ? MODE_MANUAL : mode.trim().toLowerCase();
        // Cloning the listener paths keeps later changes to the caller's array away from the
        // instance.
        Instance inst = new Instance(id, type, cfcPaths == null ? new String[0] : (String[]) cfcPaths.clone(),
                configPath, mode);
        // The gateway is created before the old instance is removed, so an unknown type or a bad
        // class throws while any existing instance of that id is still untouched.
        Gateway g = createGateway(inst);
        removeGatewayInstance(id);
        inst.gateway = g;
        synchronized (instances) {
            // Stored under the lowercased id, so a later lookup in any case finds it.
            instances.put(key(id), inst);
        }
        handler.setCFCPaths(id, inst.cfcPaths);
        synchronized (this) {
            ConfigMap m = new ConfigMap();
            m.put(GATEWAY_ID, id);
            m.put(TYPE, type);
            // The settings get their own list of the paths rather than the instance's array.
            m.put(CFC_PATHS, new ArrayList(java.util.Arrays.asList(inst.cfcPaths)));
            m.put(CONFIG_PATH, configPath == null ? "" : configPath);
            m.put(MODE, mode);
            instanceList().add(m);
            storeQuietly();
        }
        // Unlike start(), this starts the instance on the caller's thread, and only while the
        // service is started, enabled and licensed; the mode can be compared exactly because it
        // was lowercased above.
        if (MODE_AUTO.equals(mode) && getStatus() == STARTED && isEnabled() && licensed()) {
            startInstance(inst);
        }
    }

    /**
     * Stops and removes a gateway instance and saves the settings; false when there was none.
     */
    public boolean removeGatewayInstance(String id)
    {
        Instance inst;
        synchronized (instances) {
            inst = instances.remove(key(id));
        }
        boolean inSettings = false;
        synchronized (this) {
            for (Iterator it = instanceList().iterator(); it.hasNext();) {
                Object o = it.next();
                // Every settings entry whose gatewayid matches without regard to case is removed,
                // so duplicate entries all go.
                if (o instanceof Map && id.equalsIgnoreCase(String.valueOf(((Map) o).get(GATEWAY_ID)))) {
                    it.remove();
                    inSettings = true;
                }
            }
            // The settings are saved only when an entry was actually removed.
            if (inSettings) {
                storeQuietly();
            }
        }
        // The gateway is stopped and its listener paths unregistered after both locks are
        // released.
        if (inst != null) {
            stopInstance(inst);
            handler.removeCFCPaths(inst.id);
        }
        // True when the id was found in the live table or in the settings, e.g. an entry left only
        // in the file.
        return inst != null || inSettings;
    }

    /**
     * Starts a configured gateway now, whatever its mode (but not a disabled one).
     */
    public void startGateway(String id)
    {
        // Throws ServiceRuntimeException for an unknown id.
        Instance inst = instance(id);
        if (MODE_DISABLED.equalsIgnoreCase(inst.mode)) {
            throw new ServiceRuntimeException("The gateway " + id + " is disabled.");
        }
        if (!licensed()) {
            throw new ServiceRuntimeException("The server's edition does not include event gateways.");
        }
        // A gateway whose creation failed at service start is tried again here. Exceptions from
        // Gateway.start reach the caller, unlike in startInstance.
        if (inst.gateway == null) {
            inst.gateway = createGateway(inst);
        }
        inst.gateway.start();
    }

    public void stopGateway(String id)
    {
        Instance inst = instance(id);
        // An instance whose gateway was never created has nothing to stop.
        if (inst.gateway != null) {
            inst.gateway.stop();
        }
    }

    public void restartGateway(String id)
    {
        stopGateway(id);
        // If the start fails, the gateway is left stopped.
        startGateway(id);
    }

    /**
     * The status of a gateway (one of the Gateway constants), Gateway.FAILED when it could not be
     * created.
     */
    public int getGatewayStatus(String id)
    {
        Instance inst = instance(id);
        // An instance without a gateway (disabled, or creation failed) reports FAILED.
        return inst.gateway == null ? Gateway.FAILED : inst.gateway.getStatus();
    }

    public int getQueueSize()
    {
        return GatewayServices.getGatewayServices().getQueueSize();
    }

    // ---- inner workings ----

    private void createInstances()
    {
        List<Instance> created = new ArrayList<Instance>();
        // The settings are read under this object's lock. Entries that are not structures are
        // skipped, and entries without an id are logged and skipped.
        synchronized (this) {
            for (Iterator it = instanceList().iterator(); it.hasNext();) {
                Object o = it.next();
                if (!(o instanceof Map)) {
                    continue;
                }
                Map m = (Map) o;
                Object id = m.get(GATEWAY_ID);
                if (id == null || id.toString().trim().length() == 0) {
                    logger.warn("A gateway instance without an id in " + settingsFile.getName() + " is ignored.");
                    continue;
                }
                Object mode = m.get(MODE);
                Object config = m.get(CONFIG_PATH);
                // A missing type stays null (createGateway then reports it as not configured), and
                // the mode defaults to manual in lower case.
                created.add(new Instance(id.toString().trim(), m.get(TYPE) == null ? null : m.get(TYPE).toString(),
                        strings(m.get(CFC_PATHS)), config == null ? null : config.toString(),
                        mode == null ? MODE_MANUAL : mode.toString().trim().toLowerCase()));
            }
        }
        synchronized (instances) {
            // The table is rebuilt from the settings. Two entries whose ids differ only in case
            // share one key, and the later one wins.
            instances.clear();
            for (Instance i : created) {
                instances.put(key(i.id), i);
            }
        }
        for (Instance i : created) {
            // Listener paths are registered for every instance, disabled ones included.
            handler.setCFCPaths(i.id, i.cfcPaths);
            // A disabled instance gets no gateway, so its status reads FAILED.
            if (MODE_DISABLED.equals(i.mode)) {
                continue;
            }
            try {
                i.gateway = createGateway(i);
            } catch (RuntimeException e) {
                logger.error("The gateway " + i.id + " could not be created: " + e.getMessage(), e);
            }
        }
    }

    private Gateway createGateway(Instance inst)
    {
        // An exact type match is tried first, then a scan ignoring case. If several types match
        // that way, the last one in order wins; for example type "SMS" finds a type configured as
        // "sms".
        String className = getGatewayTypes().get(inst.type);
        if (className == null) {
            for (Map.Entry<String, String> e : getGatewayTypes().entrySet()) {
                if (e.getKey().equalsIgnoreCase(inst.type)) {
                    className = e.getValue();
                }
            }
        }
        if (className == null) {
            throw new ServiceRuntimeException("The gateway type " + inst.type + " of gateway " + inst.id
                    + " is not configured.");
        }
        Object o;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The thread's context class loader is preferred, falling back to this class's loader.
            // Passing true runs the class's static initialisation.
            Class c = Class.forName(className, true, cl == null ? getClass().getClassLoader() : cl);
            if (!Gateway.class.isAssignableFrom(c)) {
                throw new ServiceRuntimeException("The class " + className + " of gateway type " + inst.type
                        + " is not an event gateway.");
            }
            o = construct(c, inst);
        } catch (InvocationTargetException e) {
            // The constructor's own exception is unwrapped so that the message names the real
            // cause. This catch must come before the broader reflective one.
            Throwable t = e.getTargetException();
            throw new ServiceRuntimeException("The gateway " + inst.id + " could not be created: " + t, t);
        } catch (ReflectiveOperationException e) {
            throw new ServiceRuntimeException("The gateway " + inst.id + " could not be created: " + e, e);
        }
        Gateway g = (Gateway) o;
        // The id and listener paths are set after construction, even when the constructor already
        // received the id.
        g.setGatewayID(inst.id);
        g.setCFCListeners(inst.cfcPaths);
        return g;
    }

    private static Object construct(Class c, Instance inst) throws ReflectiveOperationException
    {
        try {
            // Only public constructors are found. They are tried in order: (id, configuration
            // path), then (id), then none. The configuration path may be null.
            Constructor k = c.getConstructor(new Class[] { String.class, String.class });
            return k.newInstance(new Object[] { inst.id, inst.configPath });
        } catch (NoSuchMethodException e) {
            // fall through to the shorter constructors
        }
        try {
            Constructor k = c.getConstructor(new Class[] { String.class });
            return k.newInstance(new Object[] { inst.id });
        } catch (NoSuchMethodException e) {
            // When none of the three exists, NoSuchMethodException propagates, and createGateway
            // reports the gateway as not creatable.
            return c.getConstructor(new Class[0]).newInstance(new Object[0]);
        }
    }

    private void startInstance(Instance inst)
    {
        // Every Throwable is logged and none is rethrown. Callers pass an instance whose gateway
        // is set; a null gateway would only show up as a logged failure.
        try {
            logger.info("Starting event gateway " + inst.id + " (" + inst.type + ")");
            inst.gateway.start();
            logger.info("Event gateway " + inst.id + " started; status " + inst.gateway.getStatus());
        } catch (Throwable t) {
            logger.error("Event gateway " + inst.id + " failed to start: " + t, t);
        }
    }

    private void stopInstance(Instance inst)
    {
        Gateway g = inst.gateway;
        // Gateways that are missing or already STOPPED are skipped; a gateway in any other status,
        // FAILED included, is asked to stop.
        if (g == null || g.getStatus() == Gateway.STOPPED) {
            return;
        }
        try {
            g.stop();
        } catch (Throwable t) {
            logger.error("Event gateway " + inst.id + " failed to stop: " + t, t);
        }
    }

    private Instance instance(String id)
    {
        synchronized (instances) {
            Instance i = find(id);
            if (i == null) {
                throw new ServiceRuntimeException("There is no event gateway " + id + ".");
            }
            return i;
        }
    }

    private Instance find(String id)
    {
        // A null id finds nothing instead of matching the entry stored under "".
        return id == null ? null : instances.get(key(id));
    }

    private boolean licensed()
    {
        try {
            LicenseService ls = ServiceFactory.getLicenseService();
            // Gateways are allowed when there is no licence service; if asking it fails, they
            // count as not licensed.
            return ls == null || ls.allowEventService();
        } catch (RuntimeException e) {
            logger.error("The licence service could not be asked about event gateways: " + e, e);
            return false;
        }
    }

    private Map types()
    {
        // Creates the settings and the types structure on first use, or when the stored value has
        // the wrong kind, and writes them into settings.
        if (settings == null) {
            settings = new ConfigMap();
        }
        Object t = settings.get(GATEWAY_TYPES);
        if (!(t instanceof Map)) {
            t = new ConfigMap();
            settings.put(GATEWAY_TYPES, t);
        }
        return (Map) t;
    }

    private List instanceList()
    {
        // Works like types(), for the instance list.
        if (settings == null) {
            settings = new ConfigMap();
        }
        Object l = settings.get(GATEWAY_INSTANCES);
        if (!(l instanceof List)) {
            l = new ArrayList();
            settings.put(GATEWAY_INSTANCES, l);
        }
        return (List) l;
    }

    private int intSetting(String name, int dflt)
    {
        Object o = settings == null ? null : settings.get(name);
        if (o == null) {
            return dflt;
        }
        try {
            // A value Cast._int cannot convert, such as "abc", yields the default.
            return Cast._int(o);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private void storeQuietly()
    {
        try {
            store();
        } catch (ServiceException e) {
            // Wrapped so that setters, which declare no checked exceptions, can pass a failed save
            // on.
            throw new ServiceRuntimeException(e);
        }
    }

    private static String[] strings(Object o)
    {
        if (o == null) {
            return new String[0];
        }
        // A String[] is copied as it is, without trimming or dropping blanks, unlike the other
        // forms.
        if (o instanceof String[]) {
            return (String[]) ((String[]) o).clone();
        }
        List<String> out = new ArrayList<String>();
        // Elements of collections and arrays are trimmed, and null or blank ones are dropped.
        if (o instanceof Collection) {
            for (Object e : (Collection) o) {
                if (e != null && e.toString().trim().length() > 0) {
                    out.add(e.toString().trim());
                }
            }
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                if (e != null && e.toString().trim().length() > 0) {
                    out.add(e.toString().trim());
                }
            }
        } else {
            // a comma list
            String[] parts = o.toString().split(",");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].trim().length() > 0) {
                    out.add(parts[i].trim());
                }
            }
        }
        return out.toArray(new String[out.size()]);
    }

    private static String key(String id)
    {
        // Lowercasing makes every map key ignore case, and null maps to the empty string.
        return id == null ? "" : id.toLowerCase();
    }

    private static AtomicLong counter(Map<String, AtomicLong> m, String id)
    {
        String k = key(id);
        AtomicLong c = m.get(k);
        // The counter is read first and created only when absent. putIfAbsent makes concurrent
        // first increments share one counter, and whichever loses uses the winner's. The cast
        // holds because both counter maps are ConcurrentHashMaps.
        if (c == null) {
            AtomicLong n = new AtomicLong();
            c = ((ConcurrentHashMap<String, AtomicLong>) m).putIfAbsent(k, n);
            if (c == null) {
                c = n;
            }
        }
        return c;
    }
}

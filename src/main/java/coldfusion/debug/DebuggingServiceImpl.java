package coldfusion.debug;

import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The debugging service. Its settings are the first element of the WDDX array in neo-debug.xml:
 * <ul>
 * <li>enabled: debug output is on;</li>
 * <li>showdebug: the debug template is shown after the page;</li>
 * <li>robust_enabled: error pages show the full stack trace;</li>
 * <li>ajax_enabled, timer_enabled: the Ajax debug window and cftimer output;</li>
 * <li>iplist: the client addresses debug output is shown to, comma separated (empty: all);</li>
 * <li>debug_template: the template that renders the output, a web path;</li>
 * <li>template: the run time of each template is recorded (category 1);</li>
 * <li>variables, and application, cgi, client, cookie, form, request, server, session, url:
 * the scopes shown (categories 101 to 109).</li>
 * <li>LINE_DEBUGGER_ENABLED, LINE_DEBUGGER_PORT, MAX_DEBUG_SESSIONS: the line debugger's
 * settings, kept by LineDebuggerConfig.</li>
 * </ul>
 * A setting left out is off, except the categories, which are on. A request collects events
 * while it has a debugger: from reset(mode) to reset().
 */
public class DebuggingServiceImpl extends ServiceBase implements DebuggingService {

    public static final String SETTINGS_FILE = "neo-debug.xml";

    private static final String[] SCOPES = { "application", "cgi", "client", "cookie", "form", "request", "server",
            "session", "url" };

    private final File configFile;
    private volatile ConfigMap settings = new ConfigMap();
    private volatile Set ipList = Collections.EMPTY_SET;

    private final ThreadLocal current = new ThreadLocal();

    public DebuggingServiceImpl(File configFile) {
        this.configFile = configFile;
        setEnableWatch(true);
        setWatchFile(configFile);
    }

    public void load() throws ServiceException {
        Object read = deserialize(configFile);
        if (read instanceof List) {
            read = ((List) read).isEmpty() ? null : ((List) read).get(0);
        }
        ConfigMap m = read instanceof Map ? ConfigMap.toConfigMap(read) : new ConfigMap();
        Set ips = new HashSet();
        Object list = m.get("iplist");
        if (list != null) {
            StringTokenizer st = new StringTokenizer(list.toString(), ", \t");
            while (st.hasMoreTokens()) {
                ips.add(st.nextToken());
            }
        }
        settings = m;
        ipList = ips;
        if (m.containsKey(LineDebuggerConfig.KEY_DEBUGGER_ENABLED) || m.containsKey(LineDebuggerConfig.KEY_DEBUGGER_PORT)
                || m.containsKey(LineDebuggerConfig.KEY_MAX_DEBUG_SESSIONS)) {
            try {
                LineDebuggerConfig.getInstance().setDebuggingSettings(m);
            } catch (ServiceException | RuntimeException | LinkageError e) {
                // debug output works without the line debugger
                CFLogs.SERVER_LOG.error("The line debugger settings could not be applied", e);
            }
        }
        super.load();
    }

    public void store() throws ServiceException {
        try {
            settings.putAll(LineDebuggerConfig.getInstance().getDebuggingSettings());
        } catch (RuntimeException | LinkageError e) {
            CFLogs.SERVER_LOG.error("The line debugger settings could not be read", e);
        }
        List v = new ArrayList();
        v.add(settings);
        serialize(v, configFile);
        super.store();
    }

    private boolean flag(String name, boolean def) {
        Object v = settings.get(name);
        if (v == null) {
            return def;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    public boolean isEnabled() {
        return flag("enabled", false);
    }

    public boolean isRobustEnabled() {
        return flag("robust_enabled", false);
    }

    public boolean isAjaxDebugEnabled() {
        return flag("ajax_enabled", false);
    }

    public boolean isTimerEnabled() {
        return flag("timer_enabled", false);
    }

    public boolean getShowdebug() {
        return flag("showdebug", false);
    }

    public boolean isValidIP(String ip) {
        Set ips = ipList;
        return ips.isEmpty() || (ip != null && ips.contains(ip));
    }

    public String getDebugTemplate() {
        Object t = settings.get("debug_template");
        return t == null || t.toString().trim().length() == 0 ? null : t.toString().trim();
    }

    public Debugger getDebugger() {
        return (Debugger) current.get();
    }

    /**
     * Category 1 is template timing; 101 to 109 are the scopes application, cgi, client, cookie,
     * form, request, server, session and url. Only a request that is collecting has any.
     */
    public boolean check(int category) {
        if (current.get() == null) {
            return false;
        }
        if (category == 1) {
            return flag("template", true);
        }
        if (category >= 101 && category < 101 + SCOPES.length) {
            return flag("variables", false) && flag(SCOPES[category - 101], true);
        }
        return false;
    }

    public void reset(int mode) {
        current.set(new CFMLDebugger(mode));
    }

    public void reset() {
        current.remove();
    }

    public Map getSettings() {
        return settings;
    }
}

package coldfusion.bootstrap;

/**
 * Tells which servlet container the server runs in. The type is found once, from the system
 * property "coldfusion.appserver" when it is set (a type name or number), else from what the
 * container said of itself (setServerInfo), else from the container classes that can be loaded.
 */
public final class AppServerUtils {

    public static final int UNKNOWN = 0;
    public static final int JRUN = 1;
    public static final int TOMCAT = 2;
    // The containers whose RequestDispatcher.include needs the response unwrapped.
    public static final int WEBSPHERE = 3;
    public static final int JBOSS = 4;
    public static final int JETTY = 5;
    public static final int GLASSFISH = 6;
    public static final int WEBLOGIC = 10;

    private static final String[] NAMES = { "Unknown", "JRun", "Tomcat", "WebSphere", "JBoss", "Jetty",
            "GlassFish", null, null, null, "WebLogic" };

    // class names that identify each container, tried in order
    private static final Object[][] PROBES = {
        { "weblogic.Server", Integer.valueOf(WEBLOGIC) },
        { "com.ibm.websphere.product.VersionInfo", Integer.valueOf(WEBSPHERE) },
        { "com.ibm.ws.webcontainer.WebContainer", Integer.valueOf(WEBSPHERE) },
        { "org.jboss.modules.Module", Integer.valueOf(JBOSS) },
        { "org.jboss.Main", Integer.valueOf(JBOSS) },
        { "com.sun.enterprise.glassfish.bootstrap.ASMain", Integer.valueOf(GLASSFISH) },
        { "jrunx.kernel.JRun", Integer.valueOf(JRUN) },
        { "org.apache.catalina.Context", Integer.valueOf(TOMCAT) },
        { "org.eclipse.jetty.server.Server", Integer.valueOf(JETTY) },
    };

    private static volatile int type = -1;

    private AppServerUtils() {
    }

    public static int getAppServerType() {
        int t = type;
        if (t < 0) {
            t = detect();
            type = t;
        }
        return t;
    }

    public static String getAppServerTypeName() {
        return getName(getAppServerType());
    }

    public static String getName(int type) {
        if (type >= 0 && type < NAMES.length && NAMES[type] != null) {
            return NAMES[type];
        }
        return NAMES[UNKNOWN];
    }

    /**
     * Sets the type from the container's own description (ServletContext.getServerInfo(), such
     * as "jetty/9.4.53" or "Apache Tomcat/9.0"), when it names a known container.
     */
    public static void setServerInfo(String serverInfo) {
        if (serverInfo == null || System.getProperty("coldfusion.appserver") != null) {
            return;
        }
        String info = serverInfo.toLowerCase();
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i] != null && info.indexOf(NAMES[i].toLowerCase()) != -1) {
                type = i;
                return;
            }
        }
    }

    /**
     * Sets the type, for a launcher that knows it.
     */
    public static void setAppServerType(int t) {
        type = t;
    }

    private static int detect() {
        String prop = System.getProperty("coldfusion.appserver");
        if (prop != null && prop.trim().length() > 0) {
            prop = prop.trim();
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i] != null && NAMES[i].equalsIgnoreCase(prop)) {
                    return i;
                }
            }
            try {
                return Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                // not a known name: fall through to the probes
            }
        }
        for (int i = 0; i < PROBES.length; i++) {
            if (isLoadable((String) PROBES[i][0])) {
                return ((Integer) PROBES[i][1]).intValue();
            }
        }
        return UNKNOWN;
    }

    private static boolean isLoadable(String className) {
        ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), AppServerUtils.class.getClassLoader() };
        for (int i = 0; i < loaders.length; i++) {
            if (loaders[i] == null) {
                continue;
            }
            try {
                Class.forName(className, false, loaders[i]);
                return true;
            } catch (ClassNotFoundException e) {
                // try the next loader
            } catch (LinkageError e) {
                // present but unusable: counts as present
                return true;
            }
        }
        return false;
    }
}

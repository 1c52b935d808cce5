package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.lang.ApplicationTag;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Connects a request to its application, as cfapplication or an Application.cfc asks: the
 * APPLICATION scope, the client's CFID and CFTOKEN, the CLIENT and SESSION scopes, the URL token,
 * and the protection of the request's scopes against script injection. The steps run in the
 * order connectApplication, applyAppSettings, ValidateClientAndSession, setupClientScope,
 * setupSessionScope, computeURLToken, protectScopes.
 * <p>
 * The settings are the cfapplication attributes (timeouts in seconds) or the This scope of the
 * Application.cfc (timeouts as timespans, in days). Names: name, clientManagement,
 * clientStorage, setClientCookies, setDomainCookies, sessionManagement, sessionTimeout,
 * applicationTimeout, loginStorage, scriptProtect, secureJSON, secureJSONPrefix, customTagPaths.
 */
public class AppHelper {

    private static final Pattern SCRIPT_TAGS = Pattern.compile("<(\\s*)(object|embed|script|applet|meta)",
            Pattern.CASE_INSENSITIVE);
    private static final String[] PROTECTABLE = { "FORM", "URL", "COOKIE", "CGI" };

    private static ClientIDHelper idHelper;
    private static final SecureRandom random = new SecureRandom();

    private final PageContext pageContext;
    private final Map settings;
    private final FusionContext context;
    private final boolean fromComponent;
    private final RuntimeService runtime;

    private String appName = "";
    private ApplicationScope appScope;
    private boolean clientManagement;
    private boolean sessionManagement;
    private String cfid;
    private String cftoken;
    private Scope sessionScope;
    private Scope clientScope;

    public AppHelper(PageContext pageContext, Map settings, FusionContext context) {
        this.pageContext = pageContext;
        this.settings = settings;
        this.context = context;
        // an Application.cfc passes its This scope; cfapplication a table of its attributes
        this.fromComponent = settings instanceof Scope;
        this.runtime = ServiceFactory.getRuntimeService();
    }

    /*
     * Settings
     */

    private Object setting(String name) {
        return settings == null ? null : settings.get(name);
    }

    private String stringSetting(String name) {
        Object v = setting(name);
        return v == null ? null : Cast._String(v).trim();
    }

    private boolean boolSetting(String name, boolean def) {
        Object v = setting(name);
        if (v == null || (v instanceof String && ((String) v).trim().length() == 0)) {
            return def;
        }
        return Cast._boolean(v);
    }

    /**
     * A timeout in seconds, or -1 when not set.
     */
    private long timeoutSetting(String name) {
        Object v = setting(name);
        if (v == null || (v instanceof String && ((String) v).trim().length() == 0)) {
            return -1;
        }
        double d = Cast._double(v);
        // This scope timespans are in days; cfapplication already converted to seconds
        return fromComponent ? Math.round(d * 24 * 60 * 60) : (long) d;
    }

    private RuntimeServiceImpl runtimeImpl() {
        return runtime instanceof RuntimeServiceImpl ? (RuntimeServiceImpl) runtime : null;
    }

    private HttpServletRequest request() {
        return context.getRequest();
    }

    private void withCurrentContext(Runnable r) {
        FusionContext old = FusionContext.getCurrent();
        if (old == context) {
            r.run();
            return;
        }
        FusionContext.setCurrent(context);
        try {
            r.run();
        } finally {
            FusionContext.setCurrent(old);
        }
    }

    /*
     * Application
     */

    /**
     * Finds or creates the application's scope and makes it the request's APPLICATION scope. With
     * application variables disabled on the server, the scope is one that refuses use.
     */
    public Scope connectApplication(ServletContext servletContext) {
        String name = stringSetting("name");
        appName = name == null ? "" : name;
        context.setApplicationName(appName);
        final Scope scope;
        if (runtime != null && !runtime.isApplicationEnabled()) {
            scope = new NoOperScope("APPLICATION");
        } else {
            ServletContext sc = servletContext != null ? servletContext : context.getServletContext();
            appScope = ApplicationScopeTracker.getApplicationScope(sc, appName, true);
            appScope.setLastAccess();
            appName = appScope.getName();
            scope = appScope;
        }
        withCurrentContext(new Runnable() {
            public void run() {
                FusionContext.SymTab_setApplicationScope(scope);
            }
        });
        return scope;
    }

    /**
     * Applies the settings that belong to the application: its timeout, its settings table, its
     * custom tag paths and where logins are kept; and, for this request, secure JSON and script
     * protection.
     */
    public void applyAppSettings(ApplicationScope app) {
        long timeout = timeoutSetting("applicationtimeout");
        RuntimeServiceImpl impl = runtimeImpl();
        if (timeout < 0) {
            timeout = impl != null ? impl.getApplicationTimeout() : 2L * 24 * 60 * 60;
        }
        if (impl != null && timeout > impl.getApplicationMaxTimeout()) {
            timeout = impl.getApplicationMaxTimeout();
        }
        app.SetMaxInactiveInterval(timeout);

        Struct copy = new Struct();
        if (settings != null) {
            for (Iterator it = settings.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                Object v = e.getValue();
                if (e.getKey() != null && v != null && !(v instanceof UDFMethod)) {
                    copy.put(e.getKey(), v);
                }
            }
        }
        app.setApplicationSettings(copy);

        String customTagPaths = stringSetting("customtagpaths");
        if (customTagPaths != null && customTagPaths.length() > 0) {
            app.setApplicationCustomTagPaths(customTagPaths);
        }

        sessionManagement = boolSetting("sessionmanagement", false);
        String loginStorage = stringSetting("loginstorage");
        if (loginStorage != null && loginStorage.length() > 0) {
            if (!loginStorage.equalsIgnoreCase("cookie") && !loginStorage.equalsIgnoreCase("session")) {
                throw new ApplicationTag.InvalidLoginStorage(loginStorage);
            }
            if (loginStorage.equalsIgnoreCase("session") && !sessionManagement) {
                throw new ApplicationTag.SessionNotEnabled();
            }
            app.setStoreloginCredentialInSession(loginStorage.equalsIgnoreCase("session"));
        } else {
            app.setStoreloginCredentialInSession(false);
        }

        if (setting("securejson") != null) {
            context.setSecureJSON(boolSetting("securejson", false));
        }
        String prefix = stringSetting("securejsonprefix");
        if (prefix != null) {
            context.setSecureJSONPrefix(prefix);
        }
    }

    /*
     * Client identity
     */

    /**
     * Finds the client's CFID and CFTOKEN, or gives it new ones, when the application manages
     * clients or sessions; sets the client cookies when asked to.
     */
    public void ValidateClientAndSession() {
        clientManagement = boolSetting("clientmanagement", false);
        sessionManagement = boolSetting("sessionmanagement", false);
        if (sessionManagement && runtime instanceof RuntimeServiceImpl && !((RuntimeServiceImpl) runtime).isSessionEnabled()) {
            throw new ApplicationTag.SessionScopeDisabledException();
        }
        if (!clientManagement && !sessionManagement) {
            return;
        }
        Map cookies = (Map) context.hiddenScope.get("COOKIE");
        String cookieId = cookies == null ? null : asString(cookies.get("CFID"));
        String cookieToken = cookies == null ? null : asString(cookies.get("CFTOKEN"));
        boolean fromCookie = false;

        String id = null;
        String token = null;
        // ids passed in the URL or a form are taken only when the server knows them, so that a
        // link cannot choose a client's identity
        String[] passed = passedIds();
        if (passed != null && isKnown(passed[0], passed[1])) {
            id = passed[0];
            token = passed[1];
        } else if (validId(cookieId) && validToken(cookieToken)) {
            id = cookieId;
            token = cookieToken;
            fromCookie = true;
        }
        if (id == null) {
            id = String.valueOf(nextClientId());
            token = newToken();
        }
        cfid = id;
        cftoken = token;

        boolean setCookies = boolSetting("setclientcookies", true);
        if (setCookies && cookies != null && (!fromCookie || !id.equals(cookieId) || !token.equals(cookieToken))) {
            String domain = null;
            if (boolSetting("setdomaincookies", false)) {
                domain = cookieDomain(request().getServerName());
            }
            cookies.put("CFID", cookieValue(id, domain));
            cookies.put("CFTOKEN", cookieValue(token, domain));
        }
    }

    private String[] passedIds() {
        Map url = (Map) context.hiddenScope.get("URL");
        Object form = context.hiddenScope.get("FORM");
        Map[] sources = { url, form instanceof Map ? (Map) form : null };
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] == null) {
                continue;
            }
            String id = asString(sources[i].get("CFID"));
            String token = asString(sources[i].get("CFTOKEN"));
            if (validId(id) && validToken(token)) {
                return new String[] { id, token };
            }
        }
        return null;
    }

    private boolean isKnown(String id, String token) {
        if (sessionManagement && SessionTracker.getSession(appName, sessionIdFor(id, token)) != null) {
            return true;
        }
        return clientManagement && ClientScope.exists(appName, id, token);
    }

    private static String asString(Object o) {
        return o == null ? null : o.toString().trim();
    }

    private static boolean validId(String s) {
        if (s == null || s.length() == 0 || s.length() > 40) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-') {
                return false;
            }
        }
        return true;
    }

    private static boolean validToken(String s) {
        return validId(s);
    }

    private static synchronized int nextClientId() {
        if (idHelper == null) {
            idHelper = new ClientIDHelper();
        }
        // ids come from blocks reserved in the id file, so none is handed out twice
        return idHelper.GetClientId();
    }

    private String newToken() {
        RuntimeServiceImpl impl = runtimeImpl();
        if (impl != null && impl.isUUIDCftoken()) {
            return random.nextInt(1000) + "-" + java.util.UUID.randomUUID().toString().toUpperCase();
        }
        return String.valueOf(10000000 + random.nextInt(90000000));
    }

    private static String cookieDomain(String serverName) {
        if (serverName == null) {
            return null;
        }
        int dot = serverName.indexOf('.');
        if (dot == -1 || Character.isDigit(serverName.charAt(serverName.length() - 1))) {
            // no domain to share, or an address
            return null;
        }
        if (dot == serverName.lastIndexOf('.')) {
            // a two-part domain is itself the domain to share
            return "." + serverName;
        }
        return serverName.substring(dot);
    }

    private static Map cookieValue(String value, String domain) {
        Struct c = new Struct();
        c.put("VALUE", value);
        c.put("EXPIRES", "NEVER");
        if (domain != null) {
            c.put("DOMAIN", domain);
        }
        return c;
    }

    public String getCfid() {
        return cfid;
    }

    public String getCftoken() {
        return cftoken;
    }

    /*
     * Client and session scopes
     */

    /**
     * Makes the CLIENT scope the application's client variables, or a scope that refuses use when
     * the application does not manage clients.
     */
    public Scope setupClientScope() {
        final Scope scope;
        if (!clientManagement || cfid == null) {
            scope = new NoOperClientScope("CLIENT");
        } else {
            String storage = stringSetting("clientstorage");
            if (storage == null || storage.length() == 0) {
                RuntimeServiceImpl impl = runtimeImpl();
                storage = impl != null ? impl.getDefaultClientStorage() : ClientScope.REGISTRY_STORAGE;
            }
            scope = ClientScope.load(appName, cfid, cftoken, storage, context);
        }
        clientScope = scope;
        withCurrentContext(new Runnable() {
            public void run() {
                FusionContext.SymTab_setClientScope(scope);
            }
        });
        return scope;
    }

    private boolean useJ2eeSession() {
        RuntimeServiceImpl impl = runtimeImpl();
        return impl != null && impl.isUseJ2eeSession();
    }

    private String sessionIdFor(String id, String token) {
        return appName + "_" + id + "_" + token;
    }

    /**
     * Makes the SESSION scope the client's session of the application, starting a new one when
     * there is none or it expired (a new session reports isNew()); or a scope that refuses use
     * when the application does not manage sessions.
     */
    public Scope setupSessionScope() {
        Scope scope;
        if (!sessionManagement || (cfid == null && !useJ2eeSession())) {
            scope = new NoOperScope("SESSION");
        } else {
            String sessionId;
            String trackerId;
            if (useJ2eeSession()) {
                HttpSession hs = request().getSession(true);
                sessionId = hs.getId();
                trackerId = appName + "_" + sessionId;
            } else {
                sessionId = sessionIdFor(cfid, cftoken);
                trackerId = sessionId;
            }
            SessionScope session = SessionTracker.getSession(appName, sessionId);
            if (session != null && session.expired()) {
                SessionTracker.expireSession(session);
                session = null;
            }
            if (session == null) {
                session = new SessionScope(appName, sessionId);
                session.setTrackerSessionId(trackerId);
                session.setIsNew(true);
                if (cfid != null) {
                    session.put("CFID", cfid);
                    session.put("CFTOKEN", cftoken);
                }
                session.setupMemoryTracking();
                SessionTracker.putSession(session);
            } else {
                session.setIsNew(false);
            }
            long timeout = timeoutSetting("sessiontimeout");
            RuntimeServiceImpl impl = runtimeImpl();
            if (timeout < 0) {
                timeout = impl != null ? impl.getSessionTimeout() : 20L * 60;
            }
            if (impl != null && timeout > impl.getSessionMaxTimeout()) {
                timeout = impl.getSessionMaxTimeout();
            }
            session.SetMaxInactiveInterval(timeout);
            session.setClientIp(request().getRemoteAddr());
            session.setLastAccess();
            scope = session;
        }
        sessionScope = scope;
        final Scope s = scope;
        withCurrentContext(new Runnable() {
            public void run() {
                FusionContext.SymTab_setSessionScope(s);
            }
        });
        return scope;
    }

    /**
     * Puts URLTOKEN, the query string that carries the client's identity, into the SESSION and
     * CLIENT scopes.
     */
    public String computeURLToken() {
        if (cfid == null && !(sessionScope instanceof SessionScope)) {
            return null;
        }
        StringBuffer token = new StringBuffer();
        if (cfid != null) {
            token.append("CFID=").append(cfid).append("&CFTOKEN=").append(cftoken);
        }
        if (sessionScope instanceof SessionScope && useJ2eeSession()) {
            if (token.length() > 0) {
                token.append('&');
            }
            token.append("jsessionid=").append(((SessionScope) sessionScope).getSessionId());
        }
        String t = token.toString();
        if (sessionScope instanceof SessionScope) {
            sessionScope.put("URLTOKEN", t);
        }
        if (clientScope instanceof ClientScope) {
            ((ClientScope) clientScope).setUrlToken(t);
        }
        return t;
    }

    /*
     * Script protection
     */

    /**
     * Neutralizes the tags that can run script (object, embed, script, applet, meta) in the values
     * of the scopes the scriptProtect setting names: "all", "none", or a list of FORM, URL,
     * COOKIE and CGI.
     */
    public void protectScopes() {
        String setting = stringSetting("scriptprotect");
        if (setting == null) {
            RuntimeServiceImpl impl = runtimeImpl();
            setting = impl != null ? impl.getScriptProtect() : "none";
        }
        protectScopes(context, setting);
    }

    /**
     * Neutralizes the script tags in the scopes of the request that setting names.
     */
    public static void protectScopes(FusionContext context, String setting) {
        List scopes = protectedScopes(setting == null ? "none" : setting);
        context.setScriptProtect(scopes);
        for (int i = 0; i < scopes.size(); i++) {
            Object scope = context.hiddenScope.get((String) scopes.get(i));
            // CGI values are read from the request and cannot be replaced here
            if (scope instanceof LocalScope) {
                protect((LocalScope) scope);
            }
        }
    }

    static List protectedScopes(String setting) {
        List scopes = new ArrayList();
        String s = setting.trim();
        if (s.length() == 0 || s.equalsIgnoreCase("none") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
            return scopes;
        }
        if (s.equalsIgnoreCase("all") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
            for (int i = 0; i < PROTECTABLE.length; i++) {
                scopes.add(PROTECTABLE[i]);
            }
            return scopes;
        }
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim().toUpperCase();
            for (int i = 0; i < PROTECTABLE.length; i++) {
                if (PROTECTABLE[i].equals(name) && !scopes.contains(name)) {
                    scopes.add(name);
                }
            }
        }
        return scopes;
    }

    private static void protect(LocalScope scope) {
        Object[] keys = scope.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Object v = scope.get(keys[i]);
            if (v instanceof String) {
                String cleaned = neutralize((String) v);
                if (cleaned != v) {
                    // bound directly: assigning a cookie would send it to the client again
                    scope.bindInternal(String.valueOf(keys[i]).toUpperCase(), cleaned);
                }
            }
        }
    }

    static String neutralize(String value) {
        Matcher m = SCRIPT_TAGS.matcher(value);
        if (!m.find()) {
            return value;
        }
        return m.replaceAll("<$1InvalidTag");
    }
}

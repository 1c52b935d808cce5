/*
 * Stores application-wide variables for one named application, either directly as servlet context
 * attributes when the name is empty, or in a private hash table that is itself registered as a
 * context attribute under the application name. Each resolve, bind and unbind refreshes a
 * last-access time; expired() compares idle time against a maximum interval, and cleanup()
 * detaches the table from the context once that interval has passed. Read/write locks live in a
 * static table keyed by application name, so scopes with the same name share one lock. A
 * comma-separated custom tag path list is turned into a map and a CustomTagTable, which
 * resolveTemplateName searches and may rebuild on a miss.
 */
package coldfusion.runtime;

import coldfusion.compiler.CustomTagTable;
import coldfusion.monitor.memory.MemoryTrackableRoot;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

public final class ApplicationScope
        extends AbstractScope
        implements LockableScope, MemoryTrackableRoot, TimedScope {

    private ServletContext mApp;

    /**
     * An empty string marks the unnamed application, which switches bind, unbind, resolve,
     * getValueWIthoutChange and getNames to servlet context attributes instead of mTable.
     */
    private String mAppName;

    /**
     * Refreshed by resolve, bind, unbind and setLastAccess, but not by getValueWIthoutChange or
     * getNames.
     */
    private long mLastAccess;

    /**
     * Held in milliseconds; SetMaxInactiveInterval converts from seconds.
     */
    private long mMaxInterval;

    private long mStartTime;

    /**
     * Backing table for named applications, registered in the servlet context by the constructor
     * so that cleanup can detach it by name.
     */
    protected FastHashtable mTable;

    private AppEventInvoker mCFCProxy;

    private Map mAppSettings;

    private boolean mIsNew = true;

    private boolean mStoreloginCredentialInSession = false;

    //custom tag paths
    private String appCustomTagPaths;
    /**
     * Maps each configured path to itself.
     */
    private Map appResolvedCustomTags;
    private CustomTagTable appTagTable;

    /**
     * Splits appCustomTagPaths on commas and rebuilds both the map and the tag table. For example
     * "a,,b" yields {a=a, b=b}, because StringTokenizer skips empty tokens, while " b" stays
     * untrimmed. Calling it before any paths are set fails, since StringTokenizer rejects a null
     * string.
     */
    private void updateAppResolvedCustomTags() {
        String path;

        appResolvedCustomTags = new FastHashtable();
        appTagTable = null;

        StringTokenizer st = new StringTokenizer(appCustomTagPaths, ",");

        while (st.hasMoreTokens()) {
            path = st.nextToken();
            if (path != null) {
                appResolvedCustomTags.put(path, path);
            }
        }

        appTagTable = new CustomTagTable(appResolvedCustomTags);
    }

    public CustomTagTable getApplicationTagTable() {
        return appTagTable;
    }

    public Map getAppResolvedCustomTags() {
        return appResolvedCustomTags;
    }

    /**
     * Static and shared by every instance, so locks outlive any single scope and are reused when a
     * scope with the same name is created again.
     */
    private static FastHashtable scopeLocks = new FastHashtable();

    ApplicationScope(ServletContext app, String appName) {
        setScopeType(7);
        mTable = new FastHashtable();
        mLastAccess = System.currentTimeMillis();
        mStartTime = System.currentTimeMillis();
        mMaxInterval = (long) 86400000; // default is currently set to 24 hours

        mApp = app;

        // Null and empty names both become "", which selects context-attribute storage.
        if ((appName == null) || (appName.length() <= 0)) {
            mAppName = "";
        } else {
            mAppName = appName;
        }

        mApp.setAttribute(mAppName, mTable); // link the name directly to this scope

        put("APPLICATIONNAME", mAppName);
    }

    public String getName() {
        return mAppName;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    public long getTimeSinceLastAccess() {
        return System.currentTimeMillis() - mLastAccess;
    }

    public long getMaxInactiveInterval() {
        return mMaxInterval;
    }

    protected void bind(String name, Object value) {
        mLastAccess = System.currentTimeMillis();

        if (mAppName.equalsIgnoreCase("")) {
            mApp.setAttribute(name, value);
        } else {
            mTable.put(name, value);
        }
    }

    protected void unbind(String name) {
        mLastAccess = System.currentTimeMillis();

        if (mAppName.equalsIgnoreCase("")) {
            mApp.removeAttribute(name);
        } else {
            mTable.remove(name);
        }
    }

    protected Object resolve(String name) {
        mLastAccess = System.currentTimeMillis();

        if (mAppName.equalsIgnoreCase("")) {
            return mApp.getAttribute(name);
        }

        return mTable.get(name);
    }

    /**
     * Performs the same lookup as resolve but leaves mLastAccess alone, so reading through it does
     * not keep the application from expiring.
     */
    public Object getValueWIthoutChange(
            String name) {

        if (mAppName.equalsIgnoreCase("")) {
            return mApp.getAttribute(name);
        }

        return mTable.get(name);
    }

    public void setLastAccess() {
        mLastAccess = System.currentTimeMillis();
    }

    public void setStoreloginCredentialInSession(boolean flag) {
        this.mStoreloginCredentialInSession = flag;
    }

    public boolean getStoreloginCredentialInSession() {
        return mStoreloginCredentialInSession;
    }

    public Enumeration getNames() {
        if (mAppName.equalsIgnoreCase("")) {
            return mApp.getAttributeNames();
        }

        return mTable.keys();
    }

    /**
     * The test is strict: with a 1000 ms maximum, exactly 1000 ms of idle time is not yet expired,
     * but 1001 ms is.
     */
    public boolean expired() {
        if ((System.currentTimeMillis() - mLastAccess) > mMaxInterval) {
            return true;
        }

        return false;
    }

    // the settings are in seconds
    public void SetMaxInactiveInterval(long max) {
        mMaxInterval = max * 1000; // we use this in milliseconds
    }

    void setApplicationSettings(Map settings) {
        mAppSettings = settings;
    }

    public Map getApplicationSettings() {
        return mAppSettings;
    }

    /**
     * Never returns null; settings that were never set come back as an empty immutable map.
     */
    public Map getApplicationSettingsMap() {
        return (mAppSettings != null) ? mAppSettings : java.util.Collections.EMPTY_MAP;
    }
    /**
     * Setting the paths immediately rebuilds the resolved map and discards the old tag table.
     */
    public void setApplicationCustomTagPaths(String custom_tag_paths) {
        appCustomTagPaths = custom_tag_paths;
        updateAppResolvedCustomTags();
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean status) {
        mIsNew = status;
    }

    public void setEventInvoker(AppEventInvoker proxy) {
        mCFCProxy = proxy;
    }

    public AppEventInvoker getEventInvoker() {
        return mCFCProxy;
    }

    /**
     * Removes only the context attribute registered under the application name; mTable itself is
     * not cleared.
     */
    public void cleanup() {
        if (expired()) {
            mApp.removeAttribute(mAppName);
        }
    }

    private boolean isInited = false;

    public void setIsInited(boolean isInited) {
        this.isInited = isInited;
    }

    public boolean isInited() {
        return this.isInited;
    }

    /**
     * Created lazily under the static table's monitor, so concurrent first callers get the same
     * RWLock.
     */
    public RWLock getLock() {
        RWLock result;

        synchronized (scopeLocks) {
            result = (RWLock) scopeLocks.get(mAppName);

            if (result == null) {
                result = new RWLock();

                scopeLocks.put(mAppName, result);
            }
        }
        return result;
    }

    /**
     * Returns whatever cloneAsStruct produces rather than a new ApplicationScope.
     */
    public Object clone() throws CloneNotSupportedException {
        return cloneAsStruct();
    }


    /**
     * Returns null when no tracker proxy has been attached.
     */
    public coldfusion.monitor.memory.MemoryTracker getMemoryTracker() {
        MemoryTracker mt = null;
        MemoryTrackerProxy mtp = getMemoryTrackerProxy();
        if (mtp != null) {
            mt = mtp.getBuiltInMemoryTracker();
        }
        return mt;
    }

    /**
     * Returns null until custom tag paths have been set, since appTagTable is only built then.
     */
    public File resolveTemplateName(String name, String ext) {
        if (appTagTable == null) {
            return null;
        }

        if (appResolvedCustomTags == null) {
            updateAppResolvedCustomTags();
        }

        if (appResolvedCustomTags == null) {
            return null;
        }

        if (appTagTable == null) {
            appTagTable = new CustomTagTable(appResolvedCustomTags);
        }
        // Dotted names become paths: "lib.util.mytag" becomes "/lib/util/mytag"; names without
        // dots are left unchanged.
        if (name.indexOf('.') != -1) {
            name = name.replace('.', '/');
            if (name.charAt(0) != '/') {
                name = '/' + name;
            }
        }

        String origName = name;

        name = name.toLowerCase();

        // Tries the lowercased name first. On systems other than Windows, where file names are
        // case-sensitive, it retries with the original case.
        File f = appTagTable.findTemplate(name + ext);
        if (f == null && !SystemInfo.isWindows()) {
            f = appTagTable.findTemplate(origName + ext);
        }

        RuntimeService runtimeService = ServiceFactory.getRuntimeService();

        // Unless the runtime reports a trusted cache, a miss triggers a search in a freshly built
        // table so that newly added templates can be found.
        if ((f == null) && (!runtimeService.isTrustedCache())) {
            CustomTagTable newTable = new CustomTagTable(appResolvedCustomTags);
            f = newTable.findTemplate(name + ext);
            if (f == null && !SystemInfo.isWindows()) {
                f = newTable.findTemplate(origName + ext);
            }
            // The fresh table replaces the cached one only when it found the template.
            if (f != null) {
                appTagTable = newTable;
            }
        }

        return f;
    }

    /**
     * Exposes the raw table used for named applications to package code.
     */
    FastHashtable getAttributeMap() {
        return mTable;
    }

}

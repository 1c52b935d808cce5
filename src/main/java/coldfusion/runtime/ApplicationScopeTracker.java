package coldfusion.runtime;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

/**
 * The APPLICATION scopes of the server, by application name (matched without regard to case).
 * An application that has gone unused longer than its timeout is ended by the periodic clean-up,
 * or when a request comes for it: it is removed and its onApplicationEnd runs. The clean-up, run
 * every few seconds once the first application or session exists, also ends expired sessions.
 */
public final class ApplicationScopeTracker {

    /** Milliseconds between two clean-ups. */
    private static final long SWEEP_INTERVAL = Long.getLong("coldfusion.scopesweepinterval", 10000L).longValue();

    private static final Map apps = new ConcurrentHashMap();
    private static ScheduledExecutorService sweeper;

    private ApplicationScopeTracker() {
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase();
    }

    public static ApplicationScope getApplicationScope(String name) {
        return (ApplicationScope) apps.get(key(name));
    }

    /**
     * The names of the applications, as each was first given.
     */
    public static Enumeration<String> getApplicationKeys() {
        List names = new ArrayList();
        for (Iterator it = apps.values().iterator(); it.hasNext();) {
            names.add(((ApplicationScope) it.next()).getName());
        }
        return Collections.enumeration(names);
    }

    public static int getApplicationCount() {
        return apps.size();
    }

    /**
     * The application's scope. An expired one is ended first. With create, a missing one is made;
     * it reports isNew() until a later request connects to it.
     */
    public static ApplicationScope getApplicationScope(ServletContext context, String name, boolean create) {
        String k = key(name);
        ApplicationScope app = (ApplicationScope) apps.get(k);
        if (app != null && app.expired()) {
            expire(app);
            app = null;
        }
        if (app != null) {
            app.setIsNew(false);
            return app;
        }
        if (!create) {
            return null;
        }
        synchronized (apps) {
            app = (ApplicationScope) apps.get(k);
            if (app != null) {
                app.setIsNew(false);
                return app;
            }
            app = new ApplicationScope(context, name);
            app.setupMemoryTracking();
            apps.put(k, app);
        }
        startCleanUp();
        return app;
    }

    /**
     * Removes the application without running onApplicationEnd.
     */
    public static ApplicationScope removeApplicationScope(String name) {
        return (ApplicationScope) apps.remove(key(name));
    }

    /**
     * Removes the application and runs its onApplicationEnd.
     */
    public static void endApplication(ApplicationScope app) {
        if (app == null || !apps.remove(key(app.getName()), app)) {
            return;
        }
        fireApplicationEnd(app);
    }

    private static void expire(ApplicationScope app) {
        if (!apps.remove(key(app.getName()), app)) {
            return;
        }
        fireApplicationEnd(app);
        app.cleanup();
    }

    private static void fireApplicationEnd(ApplicationScope app) {
        AppEventInvoker invoker = app.getEventInvoker();
        if (invoker == null) {
            return;
        }
        try {
            invoker.onApplicationEnd(app);
        } catch (RuntimeException e) {
            CFLogs.APPLICATION_LOG.error("onApplicationEnd failed for the application " + app.getName(), e);
        }
    }

    /**
     * Ends the applications that have expired.
     */
    public static void cleanUp() {
        List expired = new ArrayList();
        for (Iterator it = apps.values().iterator(); it.hasNext();) {
            ApplicationScope app = (ApplicationScope) it.next();
            if (app.expired()) {
                expired.add(app);
            }
        }
        for (int i = 0; i < expired.size(); i++) {
            expire((ApplicationScope) expired.get(i));
        }
    }

    /**
     * Starts the periodic clean-up of applications and sessions, once.
     */
    static synchronized void startCleanUp() {
        if (sweeper != null) {
            return;
        }
        sweeper = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "scope-cleanup");
                t.setDaemon(true);
                return t;
            }
        });
        final Runnable appCleanUp = new AppCleanUpAgent();
        sweeper.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    SessionTracker.cleanUp();
                    appCleanUp.run();
                } catch (Throwable t) {
                    CFLogs.SERVER_LOG.error("The scope clean-up failed", t);
                }
            }
        }, SWEEP_INTERVAL, SWEEP_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the periodic clean-up (when the server shuts down).
     */
    public static synchronized void stopCleanUp() {
        if (sweeper != null) {
            sweeper.shutdownNow();
            sweeper = null;
        }
    }
}

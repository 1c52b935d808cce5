package coldfusion.runtime;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SESSION scopes of the server. Each session is filed under its tracker id (unique over all
 * applications) and under its application name and session id. A session that has gone unused
 * longer than its timeout is ended by the periodic clean-up (or when its client comes back):
 * it is removed and the application's onSessionEnd runs.
 */
public final class SessionTracker {

    private static final Map byTrackerId = new ConcurrentHashMap();
    private static final Map byKey = new ConcurrentHashMap();
    private static volatile int expiredCount = 0;

    private SessionTracker() {
    }

    /*
     * Lookup
     */

    public static SessionScope getSession(String appName, String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return (SessionScope) byKey.get(new SessionKeyObject(appName, sessionId));
    }

    /**
     * The session with this tracker id, or else with this session id.
     */
    public static SessionScope getSession(String key) {
        if (key == null) {
            return null;
        }
        SessionScope s = (SessionScope) byTrackerId.get(key);
        if (s == null) {
            for (Iterator it = byTrackerId.values().iterator(); it.hasNext();) {
                SessionScope c = (SessionScope) it.next();
                if (key.equals(c.getSessionId())) {
                    return c;
                }
            }
        }
        return s;
    }

    /**
     * The tracker ids of the sessions.
     */
    public static Enumeration getSessionKeys() {
        return Collections.enumeration(new ArrayList(byTrackerId.keySet()));
    }

    public static Iterator<SessionKeyObject> getSessionKeyObjects() {
        return new ArrayList<SessionKeyObject>(byKey.keySet()).iterator();
    }

    /*
     * Counts
     */

    /**
     * The sessions that have not expired.
     */
    public static int getSessionCount() {
        int n = 0;
        for (Iterator it = byTrackerId.values().iterator(); it.hasNext();) {
            if (!((SessionScope) it.next()).expired()) {
                n++;
            }
        }
        return n;
    }

    /**
     * The sessions ended by their timeout since the server started.
     */
    public static int getExpiredSessionCount() {
        return expiredCount;
    }

    /**
     * The unexpired sessions of an application (its name matched without regard to case).
     */
    public static int getActiveSessionCount(String appName) {
        int n = 0;
        for (Iterator it = byTrackerId.values().iterator(); it.hasNext();) {
            SessionScope s = (SessionScope) it.next();
            if (!s.expired() && appName != null && appName.equalsIgnoreCase(s.getAppName())) {
                n++;
            }
        }
        return n;
    }

    /*
     * Changes
     */

    public static void putSession(SessionScope session) {
        byTrackerId.put(session.getTrackerSessionId(), session);
        byKey.put(new SessionKeyObject(session.getAppName(), session.getSessionId()), session);
        ApplicationScopeTracker.startCleanUp();
    }

    /**
     * Removes the session without running onSessionEnd (SessionInvalidate-style).
     */
    public static SessionScope removeSession(SessionScope session) {
        if (session == null) {
            return null;
        }
        if (!byTrackerId.remove(session.getTrackerSessionId(), session)) {
            return null;
        }
        byKey.remove(new SessionKeyObject(session.getAppName(), session.getSessionId()));
        return session;
    }

    /**
     * Removes the session and runs its application's onSessionEnd.
     */
    public static void endSession(SessionScope session) {
        if (removeSession(session) == null) {
            return;
        }
        fireSessionEnd(session);
    }

    /**
     * Ends a session that has expired, counting it; does nothing when another thread already
     * ended it.
     */
    public static void expireSession(SessionScope session) {
        synchronized (SessionTracker.class) {
            if (session == null || byTrackerId.get(session.getTrackerSessionId()) != session) {
                return;
            }
            if (removeSession(session) == null) {
                return;
            }
            expiredCount++;
        }
        fireSessionEnd(session);
    }

    private static void fireSessionEnd(SessionScope session) {
        ApplicationScope app = ApplicationScopeTracker.getApplicationScope(session.getAppName());
        AppEventInvoker invoker = app == null ? null : app.getEventInvoker();
        if (invoker != null) {
            try {
                invoker.onSessionEnd(session, app);
            } catch (RuntimeException e) {
                CFLogs.APPLICATION_LOG.error("onSessionEnd failed for the session " + session.getSessionId(), e);
            }
        }
    }

    /**
     * Ends every session of the application.
     */
    public static void endSessions(String appName) {
        List ended = new ArrayList();
        for (Iterator it = byTrackerId.values().iterator(); it.hasNext();) {
            SessionScope s = (SessionScope) it.next();
            if (appName != null && appName.equalsIgnoreCase(s.getAppName())) {
                ended.add(s);
            }
        }
        for (int i = 0; i < ended.size(); i++) {
            endSession((SessionScope) ended.get(i));
        }
    }

    /**
     * Ends the sessions that have expired.
     */
    public static void cleanUp() {
        List expired = new ArrayList();
        for (Iterator it = byTrackerId.values().iterator(); it.hasNext();) {
            SessionScope s = (SessionScope) it.next();
            if (s.expired()) {
                expired.add(s);
            }
        }
        for (int i = 0; i < expired.size(); i++) {
            expireSession((SessionScope) expired.get(i));
        }
    }
}

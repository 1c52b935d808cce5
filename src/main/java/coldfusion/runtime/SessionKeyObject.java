/*
 * Immutable pair of application name and session id, used as a hash-map key. equals and hashCode
 * treat a null field as a value of its own, so two keys that both have a null name still match.
 */
package coldfusion.runtime;

/**
 * Identifies a tracked session: its application name and session id.
 */
public final class SessionKeyObject {

    private final String appName;
    private final String sessionId;

    public SessionKeyObject(String appName, String sessionId) {
        this.appName = appName;
        this.sessionId = sessionId;
    }

    public String getAppName() {
        return appName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionKeyObject)) {
            return false;
        }
        SessionKeyObject k = (SessionKeyObject) o;
        return same(appName, k.appName) && same(sessionId, k.sessionId);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    public int hashCode() {
        // With appName null and sessionId "a" this gives 0 * 31 + "a".hashCode() = 97, the same
        // hash as any other key with those two values.
        return (appName == null ? 0 : appName.hashCode()) * 31 + (sessionId == null ? 0 : sessionId.hashCode());
    }

    public String toString() {
        return appName + "_" + sessionId;
    }
}

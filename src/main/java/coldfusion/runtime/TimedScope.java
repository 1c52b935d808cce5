package coldfusion.runtime;

/**
 * A scope that lives across requests and expires after a period without access. Times are in
 * milliseconds, except SetMaxInactiveInterval which takes seconds.
 */
public interface TimedScope {

    long getElapsedTime();

    long getTimeSinceLastAccess();

    long getMaxInactiveInterval();

    void SetMaxInactiveInterval(long seconds);

    void setLastAccess();

    boolean expired();

    /**
     * Reads a value without counting as an access, so monitoring does not keep the scope alive.
     */
    Object getValueWIthoutChange(String name);
}

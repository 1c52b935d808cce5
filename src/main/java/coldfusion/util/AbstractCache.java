package coldfusion.util;

/**
 * A keyed cache that fills itself: a get that misses calls fetch for the key and keeps the
 * result. Subclasses decide how entries are held and when they go.
 */
public abstract class AbstractCache
{
    private static volatile boolean statsEnabled = false;

    private long hits;
    private long misses;

    /**
     * Turns the counting of hits and misses on or off for every cache.
     */
    public static void setStatsEnabled(boolean enabled)
    {
        statsEnabled = enabled;
    }

    /**
     * Builds the value for a key that is not cached.
     */
    protected abstract Object fetch(Object key);

    public abstract Object get(Object key);

    public abstract void put(Object key, Object value);

    public abstract void remove(Object key);

    public abstract void clear();

    /**
     * Sets how many entries the cache keeps; zero or less means no limit.
     */
    public abstract void setSize(int capacity);

    protected final void recordHit()
    {
        if (statsEnabled)
        {
            synchronized (this)
            {
                hits++;
            }
        }
    }

    protected final void recordMiss()
    {
        if (statsEnabled)
        {
            synchronized (this)
            {
                misses++;
            }
        }
    }

    /**
     * Hits over lookups counted so far, from 0 to 1; 0 when nothing was counted.
     */
    public synchronized double getHitRatio()
    {
        long total = hits + misses;
        return total == 0 ? 0.0 : (double) hits / (double) total;
    }
}

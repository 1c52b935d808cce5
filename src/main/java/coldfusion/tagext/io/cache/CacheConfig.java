package coldfusion.tagext.io.cache;

/**
 * Settings of a cache engine or of one application's caches: lifetimes in seconds, the element
 * limit, and how idle entries are evicted. The defaults are a day of life and of idleness and
 * 10000 elements.
 */
public class CacheConfig {

    /** The application the settings belong to, or null for the server's. */
    public String applicationName;

    private long cacheIdleTime = 86400L;
    private long cacheTimeSpan = 86400L;
    private boolean cacheEternal = false;
    private int cacheMaxElements = 10000;
    private boolean cacheMetadata = true;
    private boolean cacheMaxIdleLazyEviction = true;
    private boolean cacheMaxElementsCheck = true;
    private int cacheSpoolChunkSize = 100;

    public long getCacheIdleTime() {
        return cacheIdleTime;
    }

    public void setCacheIdleTime(long seconds) {
        cacheIdleTime = seconds;
    }

    public long getCacheTimeSpan() {
        return cacheTimeSpan;
    }

    public void setCacheTimeSpan(long seconds) {
        cacheTimeSpan = seconds;
    }

    public boolean isCacheEternal() {
        return cacheEternal;
    }

    public void setCacheEternal(boolean eternal) {
        cacheEternal = eternal;
    }

    public int getCacheMaxElements() {
        return cacheMaxElements;
    }

    public void setCacheMaxElements(int max) {
        cacheMaxElements = max;
    }

    /** Are hit and miss counts and access times kept? */
    public boolean isCacheMetadata() {
        return cacheMetadata;
    }

    public void setCacheMetadata(boolean metadata) {
        cacheMetadata = metadata;
    }

    /** Are idle entries removed when read (true) or by a periodic sweep (false)? */
    public boolean isCacheMaxIdleLazyEviction() {
        return cacheMaxIdleLazyEviction;
    }

    public void setCacheMaxIdleLazyEviction(boolean lazy) {
        cacheMaxIdleLazyEviction = lazy;
    }

    /** Is the element limit enforced on put? */
    public boolean isCacheMaxElementsCheck() {
        return cacheMaxElementsCheck;
    }

    public void setCacheMaxElementsCheck(boolean check) {
        cacheMaxElementsCheck = check;
    }

    /** How many entries are evicted at once when a region is full. */
    public int getCacheSpoolChunkSize() {
        return cacheSpoolChunkSize;
    }

    public void setCacheSpoolChunkSize(int size) {
        cacheSpoolChunkSize = size;
    }

    public String toString() {
        return "CacheConfig[idle=" + cacheIdleTime + ", live=" + cacheTimeSpan + ", eternal=" + cacheEternal
                + ", max=" + cacheMaxElements + ", metadata=" + cacheMetadata + "]";
    }
}

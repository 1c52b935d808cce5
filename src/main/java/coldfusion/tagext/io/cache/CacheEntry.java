package coldfusion.tagext.io.cache;

import java.io.Serializable;

/**
 * A value as an engine without per-entry bookkeeping (memcached) stores it: the value with its
 * times in milliseconds, its lifetimes in seconds and its hit count.
 */
public class CacheEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;
    private Long createTime;
    private Long lastUpdateTime;
    private Long lastAccessTime;
    private int idleTime;
    private int timeToLive;
    private int hits;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long time) {
        createTime = Long.valueOf(time);
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = Long.valueOf(time);
    }

    /** Null until the entry is first read. */
    public Long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long time) {
        lastAccessTime = Long.valueOf(time);
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int seconds) {
        idleTime = seconds;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int seconds) {
        timeToLive = seconds;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }
}

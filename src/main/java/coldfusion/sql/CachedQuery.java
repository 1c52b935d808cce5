package coldfusion.sql;

import coldfusion.monitor.sql.QueryStat;

/**
 * A query result kept in the data source service's query cache (cfquery cachedwithin or
 * cachedafter), under a key made of the data source, the user, the SQL and its parameters.
 */
public class CachedQuery {

    private final String key;
    private final QueryTable result;
    private QueryStat stats;
    private final String sql;
    private final String datasource;
    private final long created = System.currentTimeMillis();

    /**
     * @param key        the cache key
     * @param result     the result, kept as it is
     * @param stats      the run that produced it, for the monitor; may be null
     * @param sql        the statement that produced it
     * @param datasource the data source it came from
     */
    public CachedQuery(String key, QueryTable result, QueryStat stats, String sql, String datasource) {
        this.key = key;
        this.result = result;
        this.stats = stats;
        this.sql = sql;
        this.datasource = datasource;
    }

    public String getKey() {
        return key;
    }

    /** The cached result. Callers hand out a copy with its own cursor (getShallowCopy). */
    public QueryTable getResult() {
        return result;
    }

    public QueryStat getStats() {
        return stats;
    }

    public void setStats(QueryStat stats) {
        this.stats = stats;
    }

    public String getSql() {
        return sql;
    }

    public String getDatasource() {
        return datasource;
    }

    /** When the result was read from the database, in milliseconds. */
    public long getCreationTime() {
        return created;
    }

    /** Counts a use of the cached result. */
    void hit() {
        if (stats != null) {
            stats.incrementHitCount();
        }
    }
}

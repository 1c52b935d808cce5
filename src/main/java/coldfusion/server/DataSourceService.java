package coldfusion.server;

import java.util.List;

/**
 * Data sources and the query cache.
 */
public interface DataSourceService extends Service
{
    /**
     * The data source of that name (a coldfusion.sql.CFDataSource), or null.
     */
    public Object getDatasource(String name);

    /** The cached queries. */
    public List getCachedQueries();

    /** The share of query executions answered from the cache, 0 to 1. */
    public double getCacheHitRatio();
}

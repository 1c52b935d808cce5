/*
 * Holds the timing and size figures of a database query for the monitor, in one of two modes
 * chosen at construction. In one mode it is a single run, timed by setStarted and then
 * setCompleted. In the other it is an aggregate, fed by updateExecutionTime and updateMemory,
 * which keeps running figures in two AvgStatCalculator objects. The identity fields are fixed at
 * construction, while the mutable figures are read and written under the object's own lock.
 * toResponseMap renders either mode for the query lists, and toMap renders the per-request form
 * with the optional application, instance and thread ids.
 */
package coldfusion.monitor.sql;

import coldfusion.monitor.util.AvgStatCalculator;
import coldfusion.runtime.Struct;

import java.util.Date;
import java.util.Map;

/**
 * One query of a page: either a single run (with its start, end and SQL) or the aggregate of all
 * runs of a query line, which keeps averages of time and result size.
 */
public class QueryStat
{
    private final String name;
    private final String templatePath;
    private final String functionName;
    private final int lineNo;
    private final boolean cached;
    private final String dsn;
    /**
     * Fixed at construction; it decides whether toResponseMap reports the calculator figures or
     * the single run's start and time.
     */
    private final boolean average;

    private String sql;
    private long startedAt;
    private long completedAt;
    private long executionTime;
    private long lastTimeExecuted;
    private long executionCount;
    private long hitCount;
    /**
     * Starts at 1 so that a stat counts as one run until setQryHitCount records more; toMap sends
     * it as hitcount.
     */
    private int qryHitCount = 1;
    private long size;

    private String applicationName;
    private String instanceId;
    private String threadId;

    private final AvgStatCalculator executionTimeCalculator = new AvgStatCalculator();
    private final AvgStatCalculator estimatedMemoryCalculator = new AvgStatCalculator();

    /**
     * A single run (count 1) or a cached result (count 0).
     */
    public QueryStat(String name, String templatePath, String functionName, int lineNo, boolean isCached, String dsn, long executionCount)
    {
        // Chains with the average flag false, then sets the count that the other constructor
        // leaves at 0.
        this(name, templatePath, functionName, lineNo, isCached, dsn, false);
        this.executionCount = executionCount;
    }

    /**
     * The aggregate of a query line when isAverage is true.
     */
    public QueryStat(String name, String templatePath, String functionName, int lineNo, boolean isCached, String dsn, boolean isAverage)
    {
        this.name = name;
        this.templatePath = templatePath;
        this.functionName = functionName;
        this.lineNo = lineNo;
        this.cached = isCached;
        this.dsn = dsn;
        this.average = isAverage;
    }

    public String getName()
    {
        return name;
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public int getLineNo()
    {
        return lineNo;
    }

    public boolean isCached()
    {
        return cached;
    }

    public String getDSN()
    {
        return dsn;
    }

    public boolean isAverage()
    {
        return average;
    }

    public synchronized String getSql()
    {
        return sql;
    }

    public synchronized void setSql(String sql)
    {
        this.sql = sql;
    }

    /*
     * A single run
     */

    public synchronized void setStarted()
    {
        startedAt = System.currentTimeMillis();
        // Clearing the end time makes isRunning true again, so a restarted stat reports its
        // elapsed time rather than the previous run's result.
        completedAt = 0;
    }

    public synchronized void setCompleted()
    {
        completedAt = System.currentTimeMillis();
        // Expects setStarted to have run first; e.g. a start at 1000 and completion at 1250 give
        // an execution time of 250.
        executionTime = completedAt - startedAt;
        // The last-executed time records when the run began, not when it ended.
        lastTimeExecuted = startedAt;
    }

    public synchronized long getStartedAtMillis()
    {
        return startedAt;
    }

    public synchronized Date getStartedAt()
    {
        return new Date(startedAt);
    }

    public synchronized boolean isRunning()
    {
        // A stat that was never started has startedAt 0 and is not running, and one that has
        // completed has a nonzero completedAt.
        return startedAt != 0 && completedAt == 0;
    }

    /**
     * The run's time; for an active run, the time so far.
     */
    public synchronized long getExecutionTime()
    {
        if (isRunning())
        {
            // e.g. started at 1000 and read at 1400 gives 400, rising on each call until
            // setCompleted fixes the value.
            return System.currentTimeMillis() - startedAt;
        }
        return executionTime;
    }

    public synchronized void setExecutionTime(long executionTime)
    {
        this.executionTime = executionTime;
    }

    /*
     * The aggregate
     */

    public synchronized void updateExecutionTime(long time)
    {
        // The field keeps only the latest time, while the count and the calculator accumulate
        // every run; the calculator supplies AVGTIME, MAXTIME and MINTIME in toResponseMap.
        executionTime = time;
        executionCount++;
        executionTimeCalculator.updateData(time);
    }

    public synchronized void setLastTimeExecuted(long when)
    {
        lastTimeExecuted = when;
    }

    public synchronized long getLastTimeExecuted()
    {
        return lastTimeExecuted;
    }

    public synchronized long getExecutionCount()
    {
        return executionCount;
    }

    public synchronized void resetExecutionCount()
    {
        // Only the count is cleared; both calculators keep their figures.
        executionCount = 0;
    }

    public AvgStatCalculator getExecutionTimeCalculator()
    {
        // Returns the live calculator held by this object, not a copy, and does so without taking
        // this object's lock.
        return executionTimeCalculator;
    }

    public AvgStatCalculator getEstimatedMemoryCalculator()
    {
        return estimatedMemoryCalculator;
    }

    public synchronized void updateMemory(long size)
    {
        // The size field holds only the latest result size, while the calculator receives all of
        // them and supplies AVGSIZE in toResponseMap.
        this.size = size;
        estimatedMemoryCalculator.updateData(size);
    }

    public synchronized long getSize()
    {
        return size;
    }

    public synchronized void setSize(long size)
    {
        // Unlike updateMemory, this leaves the size calculator untouched.
        this.size = size;
    }

    /**
     * Times a cached result was served.
     */
    public synchronized long getHitCount()
    {
        return hitCount;
    }

    public synchronized void incrementHitCount()
    {
        hitCount++;
    }

    /**
     * Runs merged into this stat when a request's queries are summarized.
     */
    public synchronized int getQryHitCount()
    {
        return qryHitCount;
    }

    public synchronized void setQryHitCount(int qryHitCount)
    {
        this.qryHitCount = qryHitCount;
    }

    public synchronized void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public synchronized void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

    public synchronized void setThreadId(String threadId)
    {
        this.threadId = threadId;
    }

    /**
     * The figures shown by the monitor's query lists.
     */
    public synchronized Map toResponseMap()
    {
        Struct map = new Struct();
        // Null text fields become empty strings, so the struct holds no null values.
        map.put("QUERYNAME", name == null ? "" : name);
        map.put("TEMPLATEPATH", templatePath == null ? "" : templatePath);
        map.put("FUNCTIONNAME", functionName == null ? "" : functionName);
        map.put("LINENO", new Integer(lineNo));
        map.put("DSN", dsn == null ? "" : dsn);
        map.put("SQL", sql == null ? "" : sql);
        map.put("CACHED", Boolean.valueOf(cached));
        map.put("EXECUTIONCOUNT", new Long(executionCount));
        map.put("SIZE", new Long(size));
        if (average)
        {
            // Calculator figures are truncated to whole longs; e.g. an average of 12.7 is sent as
            // 12.
            map.put("AVGTIME", new Long((long) executionTimeCalculator.getAvg()));
            map.put("MAXTIME", new Long((long) executionTimeCalculator.getMax()));
            map.put("MINTIME", new Long((long) executionTimeCalculator.getMin()));
            map.put("AVGSIZE", new Long((long) estimatedMemoryCalculator.getAvg()));
            map.put("LASTEXECUTED", new Date(lastTimeExecuted));
        }
        else
        {
            map.put("TIMEEXECUTED", new Date(startedAt));
            // Goes through getExecutionTime, so a query that is still running shows its time so
            // far.
            map.put("TIMETAKEN", new Long(getExecutionTime()));
        }
        return map;
    }

    /**
     * The fields of one request's query as sent to the monitoring store.
     */
    public synchronized Map toMap()
    {
        Struct map = new Struct();
        map.put("name", name == null ? "" : name);
        map.put("sql", sql == null ? "" : sql);
        map.put("dsn", dsn == null ? "" : dsn);
        map.put("template", templatePath == null ? "" : templatePath);
        map.put("function", functionName == null ? "" : functionName);
        map.put("lineno", Integer.valueOf(lineNo));
        map.put("cached", Boolean.valueOf(cached));
        // Reads the stored field directly, so a run that has not completed reports the value last
        // stored, not its elapsed time.
        map.put("time_taken", Long.valueOf(executionTime));
        map.put("hitcount", Integer.valueOf(qryHitCount));
        map.put("started_at", Long.valueOf(startedAt));
        // Each id is added only once its setter has supplied a value, so receivers must allow
        // these keys to be missing.
        if (applicationName != null)
        {
            map.put("application_name", applicationName);
        }
        if (instanceId != null)
        {
            map.put("instance_id", instanceId);
        }
        if (threadId != null)
        {
            map.put("thread_id", threadId);
        }
        return map;
    }
}

package coldfusion.monitor.util;

/**
 * A MonitorList whose entries must reach a numeric threshold.
 */
public abstract class LongThresholdMonitorList extends MonitorList
{
    protected long threshold;

    public synchronized long getThreshold()
    {
        return threshold;
    }

    public synchronized void setThreshold(long threshold)
    {
        this.threshold = threshold;
    }
}

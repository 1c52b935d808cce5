package coldfusion.server;

import java.util.Map;

/**
 * Server counters, read by GetMetricData.
 */
public interface MetricsService extends Service
{
    /**
     * The counter's value, or -1 for an unknown name.
     */
    public int getMetric(String name);

    public void updateMetric(String name, int delta);

    /**
     * Every performance-monitor counter, by name.
     */
    public Map getPerfmonMetrics();
}

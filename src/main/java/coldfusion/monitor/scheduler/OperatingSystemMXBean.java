package coldfusion.monitor.scheduler;

import java.lang.management.ManagementFactory;

/**
 * CPU load of the JVM process and of the whole system, from the platform operating system bean
 * when the JVM offers those figures. Each getter returns a fraction from 0 to 1, or -1 when the
 * figure is not available.
 */
public enum OperatingSystemMXBean
{
    INSTANCE;

    private volatile com.sun.management.OperatingSystemMXBean bean;

    /**
     * Looks the bean up; the getters do so on first use otherwise.
     */
    public synchronized void initializeBeans()
    {
        if (bean == null)
        {
            java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof com.sun.management.OperatingSystemMXBean)
            {
                bean = (com.sun.management.OperatingSystemMXBean) os;
            }
        }
    }

    public double getJVMCPUUsage()
    {
        initializeBeans();
        if (bean == null)
        {
            return -1;
        }
        double load = bean.getProcessCpuLoad();
        return load < 0 || Double.isNaN(load) ? -1 : load;
    }

    public double getSystemCPUUsage()
    {
        initializeBeans();
        if (bean == null)
        {
            return -1;
        }
        double load = bean.getCpuLoad();
        return load < 0 || Double.isNaN(load) ? -1 : load;
    }
}

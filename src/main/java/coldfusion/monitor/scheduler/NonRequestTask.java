/*
 * Gathers one snapshot of JVM, operating-system (through OSHI), Tomcat JMX and ColdFusion metrics
 * into a NonRequestData object, runs scheduler-based alerts, and submits the result as JSON under
 * "non-request". run is the scheduled entry point, and collectNonRequestMetrics is public so that
 * GCListener can add the same metrics to a GC event. Each update step called from
 * collectNonRequestMetrics catches its own exceptions, and most of them first check a
 * configuration flag. A failing or disabled section therefore leaves only its own fields unset
 * while the later sections are still filled.
 */
package coldfusion.monitor.scheduler;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.active.TemplateCacheMonitor;
import coldfusion.monitor.alert.AlertUtils;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ElasticSearchUtil;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.monitor.es.NonRequestData;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.sql.JDBCPoolMonitor;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSProcess;

public class NonRequestTask implements Runnable {

    private Logger logger = CFLogs.MONITOR_LOG;
    /**
     * Bytes per mebibyte (2^20), used to convert the network byte counters to MiB.
     */
    private static final long MEBI = 1048576L;

    public void run() {
        logger.debug("started NonRequestTask");
        // When monitoring is off, nothing is collected, alerted or submitted.
        if (!Configuration.INSTANCE.isMonitoringEnabled()) {
            return;
        }
        NonRequestData rqd = new NonRequestData();
        rqd.setTimeStamp(System.currentTimeMillis());
        // Static metrics are refreshed here only while TaskScheduler reports that they have not
        // been updated.
        if (TaskScheduler.INSTANCE.isStaticMetricsUpdated == false) {
            TaskScheduler.INSTANCE.updateStaticMetrics();
        }

        collectNonRequestMetrics(rqd);
        // Alerts are evaluated after collection and before the JSON is built and submitted.
        AlertUtils.triggerSchedulerBasedAlert();
        // Serialized once, and the same string is both submitted and logged.
        String json = JSONConverter.toJson(rqd);
        ElasticSearchUtil.submit(json, "non-request");

        logger.debug("submitted NonRequest Data " + json);
    }

    /**
     * Collects multiple metrics periodically
     * 
     * @param rqd
     *            NonRequestData object
     */
    public void collectNonRequestMetrics(NonRequestData rqd) {
        logger.debug("Started collecting non request metrics");
        // Steps run in this fixed order. Because each one catches its own exceptions, a failure in
        // one does not stop the steps after it.
        try {
            updateMemoryStat(rqd); // VM memory stats : Heap and non-heap
            updateJITStat(rqd);// JIT Compiler stats
            updateThreadStat(rqd); // VM Thread stats Thread count
            updateSystemData(rqd); // System stats
            updateTomcatJMXData(rqd); // Tomcats MBean. Threadpool
            updateClassLoadingData(rqd); // Class and library Info

            // ColdFusion specific
            updateCFCMetrics(rqd);
            updateSessionData(rqd); // Session Information
            updateAppSessionData(rqd);

            updateApplicationMemoryData(rqd);
            updateServerScopeMemoryData(rqd);
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting NonRequest data", ex);
        }
        logger.debug("Finished collecting non request metrics");
    }

    /**
     * Records only applications with at least one active session. Example: apps {a: 3, b: 0} give
     * [{name: a, count: 3}].
     */
    private void updateAppSessionData(NonRequestData rqd) {
        try {
            Set<String> uniqueApps = Configuration.INSTANCE.getApplications();
            // With no known applications, app-session data is left unset.
            if (uniqueApps == null)
                return;

            List<Struct> appSessions = null;
            for (String app : uniqueApps) {
                long count = SessionTracker.getActiveSessionCount(app);
                if (count == 0)
                    continue;
                // Created lazily, so when every app has zero sessions, null is passed to
                // setAppSessions instead of an empty list.
                if (appSessions == null) {
                    appSessions = new ArrayList<>();
                }
                Struct appSession = new Struct();
                appSession.put("name", app);
                appSession.put("count", count);
                appSessions.add(appSession);
            }
            rqd.setAppSessions(appSessions);
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting app seesion Metrics", ex);
        }
    }

    /**
     * Collects session metrics for coldfusion sessions
     * 
     * @param rqd
     *            NonRequestData object
     */
    private void updateSessionData(NonRequestData rqd) {
        try {
            // Gated by the advanced session-metrics flag, unlike the app-session step, which has
            // no flag.
            if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isSessionMetrics()) {
                return;
            }
            logger.debug("Started collecting session metrics");
            rqd.setSessionCount(SessionTracker.getSessionCount());
            rqd.setExpiredSessionCount(SessionTracker.getExpiredSessionCount());
            logger.debug("Finished collecting session metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting session Metrics", ex);
        }
    }

    private void updateApplicationMemoryData(NonRequestData rqd) {
        try {
            // Uses the same CF memory flag as updateServerScopeMemoryData, so the two are always
            // enabled or disabled together.
            if (!Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()) {
                return;
            }
            logger.debug("Started collecting App Scope metrics");
            rqd.setAllAppScopeData(MemoryMonitor.INSTANCE.getAllApplicationScopeMemoryUsed());
            logger.debug("Finished collecting App Scope metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting application memory Metrics", ex);
        }
    }

    private void updateServerScopeMemoryData(NonRequestData rqd) {
        try {
            if (!Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()) {
                return;
            }
            logger.debug("Started collecting Server Scope metrics");
            rqd.setServerScopeData(MemoryMonitor.INSTANCE.getServerScopeMemoryUsed(true));
            logger.debug("Finished collecting Server Scope metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting server scope Metrics", ex);
        }
    }

    /**
     * Collects ColdFusion metrics data
     * 
     * @param jsonHolder
     *            NonRequestData object
     */
    private void updateCFCMetrics(NonRequestData jsonHolder) {
        try {
            // One basic cfmetrics flag gates all five ColdFusion stats. An exception from any
            // getter skips the stats that follow it.
            if (!Configuration.INSTANCE.getMonitorSettings().getBasicMonitoring().isCfmetrics()) {
                return;
            }
            logger.debug("Started collecting cfmetrics metrics");
            jsonHolder.setThrottleData(RequestThrottleMonitor.getInstance().getCurrentThrottleStats());

            // template cache
            jsonHolder.setTemplateCache(TemplateCacheMonitor.getTemplateCacheStats());

            // thread queue stats
            jsonHolder.setCfThreadQueue(ActiveRequestMonitor.getInstance().getCFThreadQueueStats());

            // DB Pool
            jsonHolder.setDbPoolStats(JDBCPoolMonitor.getInstance().getDbPoolStats());

            // Request Queue
            jsonHolder.setRequestQueueStats(ActiveRequestMonitor.getInstance().getRequestQueueStats());
            logger.debug("Finished collecting cfmetrics metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting CF Metrics", ex);
        }
    }

    /**
     * collects processor and other system related data
     * 
     * @param rqd
     *            NonRequestData object
     */
    private void updateSystemData(NonRequestData rqd) {
        try {
            logger.debug("Started collecting System metrics");
            // Reuses the OSHI SystemInfo held by TaskScheduler instead of creating a new one on
            // each run.
            SystemInfo sinf = TaskScheduler.INSTANCE.getOSHIInstance();
            // Both helpers run inside this one try, so an exception in the network metrics also
            // skips the other system metrics.
            updateNetworkMetrics(rqd, sinf);
            updateOtherSystemMetrics(rqd, sinf);
            logger.debug("Finished collecting System metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting System Metrics", ex);
        }

    }

    private void updateOtherSystemMetrics(NonRequestData rqd, SystemInfo sinf) {
        Struct system = new Struct();

        // Looks up the JVM's own process by its process id. The result may be null, which the CPU
        // fallback and the later block handle.
        OSProcess jvmProcess = sinf.getOperatingSystem().getProcess(sinf.getOperatingSystem().getProcessId());
        system.put("jvm_cpu_load", getJVMCPUUsage(jvmProcess));
        system.put("system_cpu_load", getSystemCPUUsage(sinf));
        // Stores the available memory. Example: 16 GiB total and 4 GiB available gives 4 GiB.
        system.put("free_system_memory", sinf.getHardware().getMemory().getAvailable());
        if (jvmProcess != null) {
            system.put("committed_virtual_memory", jvmProcess.getVirtualSize());
            system.put("disk_read", jvmProcess.getBytesRead());
            system.put("disk_write", jvmProcess.getBytesWritten());
        }

        // Free swap is total minus used. Example: 8 GiB total and 2 GiB used give 6 GiB.
        system.put("free_swap_space",
                sinf.getHardware().getMemory().getSwapTotal() - sinf.getHardware().getMemory().getSwapUsed());

        rqd.setSystemData(system);

    }

    /**
     * Sums received and sent bytes over all interfaces, and reports the fastest interface's speed
     * rather than a sum.
     */
    private void updateNetworkMetrics(NonRequestData rqd, SystemInfo sinf) {
        NetworkIF[] nif = sinf.getHardware().getNetworkIFs();
        long byteRec = 0;
        long byteSent = 0;
        long maxSpeed = 0;
        for (NetworkIF nf : nif) {
            // Each interface is truncated to whole MiB before summing. Example: two interfaces
            // with 0.6 MiB each add up to 0, and 1.5 MiB counts as 1.
            byteRec += (nf.getBytesRecv() / MEBI);
            byteSent += (nf.getBytesSent() / MEBI);
            if (nf.getSpeed() > maxSpeed) {
                maxSpeed = nf.getSpeed();
            }
        }
        Struct nfStr = new Struct();
        nfStr.put("byte_received", byteRec);
        nfStr.put("byte_sent", byteSent);
        nfStr.put("speed", maxSpeed);

        rqd.setNetworkMetrics(nfStr);
    }

    /**
     * Prefers the value from the package's OperatingSystemMXBean, a fraction that is scaled to a
     * percentage. Example: 0.25 becomes 25.0.
     */
    private double getJVMCPUUsage(OSProcess jvmProcess) {
        double jvmCpu = OperatingSystemMXBean.INSTANCE.getJVMCPUUsage();
        if (jvmCpu != -1) { // -1: fall back to the OSHI process times
            return jvmCpu * 100;
        }
        if (jvmProcess == null) {
            // Without a process handle, the -1 sentinel is returned as is.
            return jvmCpu;
        }
        // Lifetime average rather than a recent sample: CPU time over process uptime. Example:
        // 30000 ms user plus 10000 ms kernel over 200000 ms uptime gives 20.0.
        jvmCpu = (double) 100 * (jvmProcess.getUserTime() + jvmProcess.getKernelTime()) / jvmProcess.getUpTime();
        return jvmCpu;
    }

    private double getSystemCPUUsage(SystemInfo sinf) {
        double systemCpu = OperatingSystemMXBean.INSTANCE.getSystemCPUUsage();
        if (systemCpu != -1) { // -1: fall back to the OSHI processor load
            return systemCpu * 100;
        }
        // OSHI reports the load between ticks as a fraction from 0 to 1, scaled here to a
        // percentage in the same way as the primary source.
        systemCpu = (double) 100 * sinf.getHardware().getProcessor().getSystemCpuLoadBetweenTicks();
        return systemCpu;
    }

    // for classes and libraries
    private void updateClassLoadingData(NonRequestData rqd) {
        try {
            if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isClassLoadingMetrics()) {
                return;
            }
            logger.debug("Started collecting classloading metrics");
            ClassLoadingMXBean classLoadBean = ManagementFactory.getClassLoadingMXBean();
            Struct classLoadData = new Struct();
            // Currently loaded classes, classes loaded since JVM start, and classes unloaded since
            // JVM start.
            classLoadData.put("loaded_count", classLoadBean.getLoadedClassCount());
            classLoadData.put("total_loaded_count", classLoadBean.getTotalLoadedClassCount());
            classLoadData.put("unloaded_count", classLoadBean.getUnloadedClassCount());
            rqd.setClassLoadData(classLoadData);
            logger.debug("Finished collecting classloading metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting classloading Metrics", ex);
        }
    }

    private void updateThreadStat(NonRequestData rqd) {
        try {
            // Thread metrics are controlled by the advanced thread-pools flag.
            if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isThreadPoolsMetrics()) {
                return;
            }
            logger.debug("Started collecting Thread metrics");
            ThreadMXBean txBean = ManagementFactory.getThreadMXBean();
            RuntimeMXBean mxbean = ManagementFactory.getPlatformMXBean(RuntimeMXBean.class);
            String vendor = mxbean.getVmVendor();

            Struct td = new Struct();
            td.put("current_count", txBean.getThreadCount());
            td.put("total_started_count", txBean.getTotalStartedThreadCount());
            td.put("peak_count", txBean.getPeakThreadCount());
            td.put("daemon_count", txBean.getDaemonThreadCount());
            // findDeadlockedThreads returns null when no thread is deadlocked, so dead_lock is
            // then absent rather than 0.
            if (txBean.findDeadlockedThreads() != null) {
                td.put("dead_lock", txBean.findDeadlockedThreads().length);
            }
            td.put("vendor", vendor + "vendor version: " + mxbean.getVmVersion() + "spec vendor  " + mxbean.getSpecVendor() + "spec ver " + mxbean.getSpecVersion());
            rqd.setThreadData(td);
            logger.debug("Finished collecting Thread metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting Thread Metrics", ex);
        }
    }

    /**
     * Tomcat session, threadpool related data collected here
     * Also sessioncount, session expired 
     */
    @SuppressWarnings("rawtypes")
    private void updateTomcatJMXData(NonRequestData rqd) {
        try {

            RuntimeMXBean mxbean = ManagementFactory.getPlatformMXBean(RuntimeMXBean.class);
            List<Struct> threadPool = new ArrayList<>();
            try {
                MBeanServer mbServer = ManagementFactory.getPlatformMBeanServer();
                // A null name and a null query match every registered MBean. Thread pools are
                // picked out by their "type" key.
                Set mBeanSet = mbServer.queryMBeans(null, null);
                Iterator mBeanSetIterator = mBeanSet.iterator();
                while (mBeanSetIterator.hasNext()) {
                    ObjectInstance objectInstance = (ObjectInstance) mBeanSetIterator.next();
                    ObjectName objectName = objectInstance.getObjectName();
                    String type = objectName.getKeyProperty("type");
                    if (type != null && type.equals("ThreadPool")) {

                        Struct tp = new Struct();
                        String name = objectName.getKeyProperty("name");
                        if (!name.isEmpty()) {
                            // Strips quotes from quoted JMX names. Example: "\"pool-1\"" becomes
                            // pool-1.
                            name = name.replace("\"", "");
                        }
                        tp.put("name", name);
                        // If a JMX attribute read fails, the exception is written to the monitor
                        // log. The remaining pools and the session data are then not recorded.
                        tp.put("current_thread_busy", mbServer.getAttribute(objectName, "currentThreadsBusy"));
                        tp.put("max_threads", mbServer.getAttribute(objectName, "maxThreads"));
                        tp.put("current_thread_count", mbServer.getAttribute(objectName, "currentThreadCount"));

                        threadPool.add(tp);
                    }
                }
                // Set even when no ThreadPool MBean exists, in which case the list is empty.
                rqd.setThreadPoolList(threadPool);

                // Exact name of the session Manager for the root context on localhost. If that
                // MBean is not registered, queryNames returns an empty set and an empty session
                // struct is stored.
                ObjectName mbeanSession = new ObjectName("Catalina:type=Manager,context=/,host=localhost");
                if (mbeanSession != null) {

                    Set<ObjectName> names = mbServer.queryNames(mbeanSession, null);
                    Struct session = new Struct();
                    // Because the name is not a pattern, at most one MBean matches, so the puts
                    // are not overwritten by a second match.
                    for (ObjectName objName : names) {
                        session.put("active_sessions", mbServer.getAttribute(objName, "activeSessions"));
                        session.put("expired_sessions", mbServer.getAttribute(objName, "expiredSessions"));
                        session.put("rejected_sessions", mbServer.getAttribute(objName, "rejectedSessions"));
                        session.put("session_max_alive_time", mbServer.getAttribute(objName, "sessionMaxAliveTime"));
                        session.put("max_active_sessions", mbServer.getAttribute(objName, "maxActiveSessions"));

                    }
                    rqd.setSessionData(session);
                }

            } catch (MalformedObjectNameException e) {
                logger.error("Exception occurred while collecting Tomcat JMX Metrics", e);
            } catch (AttributeNotFoundException e) {
                logger.error("Exception occurred while collecting Tomcat JMX Metrics", e);
            } catch (InstanceNotFoundException e) {
                logger.error("Exception occurred while collecting Tomcat JMX Metrics", e);
            } catch (MBeanException e) {
                logger.error("Exception occurred while collecting Tomcat JMX Metrics", e);
            } catch (ReflectionException e) {
                logger.error("Exception occurred while collecting Tomcat JMX Metrics", e);
            }

        } catch (Exception ex) {
            logger.error("Exception occurred while collecting Tomcat JMX Metrics", ex);
        }
    }

    private void updateJITStat(NonRequestData rqd) {
        try {
            if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isJitMetrics()) {
                return;
            }
            logger.debug("Started collecting JIT metrics");
            CompilationMXBean compilationMxBean = ManagementFactory.getCompilationMXBean();
            // On JVMs without compilation-time monitoring, no JIT details are set, even when the
            // flag is on.
            if (compilationMxBean.isCompilationTimeMonitoringSupported()) {
                Struct compileBean = new Struct();
                compileBean.put("Name", compilationMxBean.getName());
                compileBean.put("TotalCompilationTime", compilationMxBean.getTotalCompilationTime());
                rqd.setJITDetails(compileBean);
            }
            logger.debug("Finished collecting JIT metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting JIT Metrics", ex);
        }
    }

    private void updateMemoryStat(NonRequestData rqd) {
        try {
            if (!Configuration.INSTANCE.getMonitorSettings().getBasicMonitoring().isMemoryPoolMetrics()) {
                return;
            }
            logger.debug("Started collecting Memory metrics");
            MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage hpUsg = memBean.getHeapMemoryUsage();
            MemoryUsage nonHpUsg = memBean.getNonHeapMemoryUsage();

            Struct memoryUsed = new Struct();
            memoryUsed.put("heap_used", hpUsg.getUsed());
            memoryUsed.put("nonheap_used", nonHpUsg.getUsed());
            long codecache = 0L; // sum of all CodeHeap pools
            List<MemoryPoolMXBean> memPoolBns = ManagementFactory.getMemoryPoolMXBeans();

            for (MemoryPoolMXBean memPoolBn : memPoolBns) {

                // The JVM kind is checked for each pool. On "ibm", only three named pools are
                // mapped, and on any other JVM, every non-CodeHeap pool gets its own key.
                if (TaskScheduler.INSTANCE.getJvm().equals("ibm")) {
                    updateMemoryPoolsForIBMJDK(memPoolBn, memoryUsed);
                } else {
                    codecache = updateMemoryPoolsForOracleJDK(memoryUsed, codecache, memPoolBn);

                }

            }

            // codecache_used is written here only when the JVM is "oracle". On "ibm", it comes
            // from the jitdatacache pool instead.
            if (TaskScheduler.INSTANCE.getJvm().equals("oracle")) {
                memoryUsed.put("codecache_used", codecache);
            }
            rqd.setMemoryMetrics(memoryUsed);
            logger.debug("Finished collecting Memory metrics");
        } catch (Exception ex) {
            logger.error("Exception occurred while collecting JVM Memory Metrics", ex);
        }

    }

    private long updateMemoryPoolsForOracleJDK(Struct memoryUsed, long codecache, MemoryPoolMXBean memPoolBn) {
        // Pool names are trimmed, stripped of all whitespace and lowercased. Example: "G1 Old Gen"
        // becomes the key "g1oldgen_used", while names starting with "codeheap" are summed instead
        // of stored.
        if (memPoolBn.getName().trim().replaceAll("\\s", "").toLowerCase().startsWith("codeheap")) {
            codecache += memPoolBn.getUsage().getUsed();

        } else {

            memoryUsed.put(memPoolBn.getName().trim().replaceAll("\\s", "").toLowerCase() + "_used",
                    memPoolBn.getUsage().getUsed());
        }
        // Returns the running CodeHeap total, which the caller passes back in for the next pool.
        // Example: 5, 3 and 1 MB pools give 9 MB.
        return codecache;
    }

    private void updateMemoryPoolsForIBMJDK(MemoryPoolMXBean memPoolBn, Struct memoryUsed) {
        if (TaskScheduler.INSTANCE.getJvm().equals("ibm")) {

            // take name without spaces and case
            String poolName = memPoolBn.getName().trim().replaceAll("\\s", "").toLowerCase();
            // Maps IBM pool names to the keys used for other JVMs. Any other IBM pool is not
            // recorded.
            if (poolName.equals("classstorage")) {
                memoryUsed.put("metaspace_used", memPoolBn.getUsage().getUsed());

            } else if (poolName.equals("jitdatacache")) {
                memoryUsed.put("codecache_used", memPoolBn.getUsage().getUsed());

            } else if (poolName.equals("miscellaneousnon-heapstorage")) {
                memoryUsed.put("psoldgen_used", memPoolBn.getUsage().getUsed());
            }

        }
    }

}

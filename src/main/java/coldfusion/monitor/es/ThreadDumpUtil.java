/*
 * Captures a thread dump through the JVM's ThreadMXBean and stores it in the data store under
 * "thread_dumps". takeThreadDumpAndPushToES drives the path. takeThreadDump turns each ThreadInfo
 * into a ThreadDumpData, adding templates for threads found in ThreadDictionary. Each record is
 * submitted on its own, counted by state and cut into a frame list for the merged stack tree, and
 * then the overview document goes out under the dump id. A DeadlockDetector started last reports
 * to handleDeadlock, which stores the deadlock document under the same id.
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.stack.CFStack;
import coldfusion.monitor.util.CodeMergeUtil;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.Struct;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Takes thread dumps for the data store: one ThreadDumpData document per thread, a merged stack
 * tree of the dump, and a deadlock document when the JVM finds deadlocked threads.
 */
public class ThreadDumpUtil implements DeadlockHandler
{
    /**
     * One shared instance handed out by getInstance; it keeps no per-dump state, since each call
     * builds its own collections.
     */
    private static final ThreadDumpUtil INSTANCE = new ThreadDumpUtil();
    private static final Logger logger = CFLogs.MONITOR_LOG;

    /**
     * Stack frames kept per thread in the merged tree.
     */
    private static final int MAX_TREE_DEPTH = 64;

    private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    public static ThreadDumpUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * Takes a dump for an alert and returns its id.
     */
    public String takeThreadDumpFromAlert(UUID alertId)
    {
        Map<String, Map<String, Object>> overview = takeThreadDumpAndPushToES("alert-triggered", alertId);
        // The overview map always holds exactly one key, the dump id, so the first key is that id;
        // a data store that is not set up surfaces here as IllegalStateException.
        return overview.keySet().iterator().next();
    }

    /**
     * Takes a dump of every thread, sends it to the data store and returns its overview, keyed by
     * the dump id: when, by whom, how many threads in each state, and which are deadlocked.
     */
    public Map<String, Map<String, Object>> takeThreadDumpAndPushToES(String userName, UUID relatedAlertId)
    {
        if (!ElasticSearchClient.INSTANCE.isInitialized())
        {
            // Throws instead of returning an empty overview, from which takeThreadDumpFromAlert
            // could not take a first key.
            throw new IllegalStateException("The monitoring data store is not set up, so no thread dump is taken.");
        }
        // A null or empty user name becomes "dump", and an alert dump is named "alert-triggered-"
        // followed by the current milliseconds; the clock is read again for now, so the two values
        // can differ slightly.
        String dumpId = (userName == null || userName.length() == 0 ? "dump" : userName) + "-" + System.currentTimeMillis();
        long now = System.currentTimeMillis();
        List<ThreadDumpData> dump = takeThreadDump(dumpId, relatedAlertId, now);

        Map<String, Object> states = new LinkedHashMap<String, Object>();
        List<String> frames = new ArrayList<String>();
        int cfThreads = 0;
        for (ThreadDumpData data : dump)
        {
            Integer n = (Integer) states.get(data.getState());
            // Counts per state in order of first appearance: RUNNABLE, WAITING, RUNNABLE gives
            // {RUNNABLE: 2, WAITING: 1}.
            states.put(data.getState(), Integer.valueOf(n == null ? 1 : n.intValue() + 1));
            if (data.getExecutesColdfusionTemplate())
            {
                cfThreads++;
            }
            // Each thread is its own document, sent before the overview.
            ElasticSearchClient.INSTANCE.submit(JSONConverter.toJson(data), "thread_dumps", "all_dumps");
            String[] lines = data.getThreadStackTrace() == null ? new String[0] : data.getThreadStackTrace().split("\n");
            // Only the first MAX_TREE_DEPTH lines of the short trace feed the tree, trimmed and
            // with blank lines dropped, so a 100-frame thread contributes 64 frames.
            for (int i = 0; i < lines.length && i < MAX_TREE_DEPTH; i++)
            {
                if (lines[i].trim().length() > 0)
                {
                    frames.add(lines[i].trim());
                }
            }
            // Marks where one thread's frames end in the flat list handed to mergeStackTrace.
            frames.add("\n");
        }

        Map<String, Object> overview = new LinkedHashMap<String, Object>();
        overview.put("thread_dump_id", dumpId);
        overview.put("user_name", userName);
        overview.put("instance_id", Configuration.INSTANCE.getInstanceId());
        overview.put("time_stamp", Long.valueOf(now));
        overview.put("thread_count", Integer.valueOf(dump.size()));
        overview.put("coldfusion_thread_count", Integer.valueOf(cfThreads));
        overview.put("states", states);
        if (relatedAlertId != null)
        {
            overview.put("related_alert_id", relatedAlertId.toString());
        }
        long[] deadlocked = threadBean.findDeadlockedThreads();
        // findDeadlockedThreads gives null when none are found, counted as 0; it runs after the
        // dump, so it reflects that moment, not the snapshot.
        overview.put("deadlocked_thread_count", Integer.valueOf(deadlocked == null ? 0 : deadlocked.length));

        // A copy, so the merged stack tree goes only into the stored document and not into the map
        // returned to the caller.
        Map<String, Object> document = new LinkedHashMap<String, Object>(overview);
        document.put("stack_tree", CodeMergeUtil.getInstance().mergeStackTrace(frames));
        ElasticSearchClient.INSTANCE.submit(JSONConverter.toJson(document), "thread_dumps", "overview", dumpId);

        // reports deadlocks, if any, to handleDeadlock
        new DeadlockDetector(this, dumpId).start();

        Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
        result.put(dumpId, overview);
        return result;
    }

    /**
     * One entry per live thread.
     */
    public List<ThreadDumpData> takeThreadDump(String dumpId, UUID relatedAlertId, long timeStamp)
    {
        // Live Thread objects by id, needed for the thread group and the ThreadDictionary lookup,
        // which ThreadInfo alone cannot give.
        Map<Long, Thread> threads = new LinkedHashMap<Long, Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            threads.put(Long.valueOf(t.getId()), t);
        }
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // Uptime in nanoseconds, at least 1 ms so the division below never divides by zero; CPU
        // share is thread CPU time over uptime, so 500 ms of CPU after 10 s of uptime gives 5.0.
        long uptimeNanos = Math.max(1, runtime.getUptime()) * 1000000L;
        boolean cpuTime = threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled();

        List<ThreadDumpData> result = new ArrayList<ThreadDumpData>();
        // Lock details are requested only where the JVM supports them; otherwise the locked
        // monitor and synchronizer arrays come back empty.
        ThreadInfo[] infos = threadBean.dumpAllThreads(threadBean.isObjectMonitorUsageSupported(),
                threadBean.isSynchronizerUsageSupported());
        for (ThreadInfo info : infos)
        {
            if (info == null)
            {
                continue;
            }
            ThreadDumpData data = new ThreadDumpData();
            data.setThreadDumpId(dumpId);
            data.setRelatedAlertId(relatedAlertId);
            data.setInstanceId(Configuration.INSTANCE.getInstanceId());
            data.setTimeStamp(Long.valueOf(timeStamp));
            data.setThreadId(String.valueOf(info.getThreadId()));
            data.setTid(String.valueOf(info.getThreadId()));
            data.setThreadName(info.getThreadName());
            data.setState(info.getThreadState().toString());
            data.setPriority(info.getPriority());
            data.setDaemon(info.isDaemon());
            // A thread that ended or started between the two snapshots has no Thread here, so its
            // os priority, group and templates stay unset.
            Thread thread = threads.get(Long.valueOf(info.getThreadId()));
            if (thread != null)
            {
                data.setOsPriority(thread.getPriority());
                if (thread.getThreadGroup() != null)
                {
                    data.setThreadGroupName(thread.getThreadGroup().getName());
                }
                // An entry exists only while the thread runs a request, which marks the record as
                // executing a template.
                ThreadDictionary.FusionContextExtraInfo request = ThreadDictionary.getInstance().get(thread);
                if (request != null)
                {
                    List<String> templates = templates(request);
                    data.setExecutesColdfusionTemplate(true);
                    data.setColfusionTemplatesList(templates);
                }
            }
            if (cpuTime)
            {
                long cpu = threadBean.getThreadCpuTime(info.getThreadId());
                // Values of 0 or less, as for a thread that has ended, leave the CPU usage unset.
                if (cpu > 0)
                {
                    data.setCpuUsage((float) (100.0 * cpu / uptimeNanos));
                }
            }
            StringBuilder frames = new StringBuilder();
            StackTraceElement[] stack = info.getStackTrace();
            MonitorInfo[] monitors = info.getLockedMonitors();
            for (int i = 0; i < stack.length; i++)
            {
                frames.append(stack[i]).append('\n');
            }
            data.setThreadStackTrace(frames.toString());
            // The full text is appended to the buffer the record already holds, in a jstack-like
            // layout: a header such as "main" #1 prio=5, then the state with any awaited lock and
            // its owner, then each frame.
            StringBuffer full = data.getThreadFullStackTrace();
            full.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId());
            if (info.isDaemon())
            {
                full.append(" daemon");
            }
            full.append(" prio=").append(info.getPriority()).append('\n');
            full.append("   java.lang.Thread.State: ").append(info.getThreadState());
            if (info.getLockInfo() != null)
            {
                full.append(" on ").append(info.getLockInfo());
                if (info.getLockOwnerName() != null)
                {
                    full.append(" owned by \"").append(info.getLockOwnerName()).append("\" #").append(info.getLockOwnerId());
                }
            }
            full.append('\n');
            for (int i = 0; i < stack.length; i++)
            {
                full.append("\tat ").append(stack[i]).append('\n');
                for (int m = 0; m < monitors.length; m++)
                {
                    // A monitor is printed right after the frame at its locked stack depth.
                    if (monitors[m].getLockedStackDepth() == i)
                    {
                        full.append("\t- locked ").append(monitors[m]).append('\n');
                    }
                }
            }
            LockInfo[] synchronizers = info.getLockedSynchronizers();
            // The synchronizer section appears only when the thread holds at least one.
            if (synchronizers.length > 0)
            {
                full.append("\n   Locked ownable synchronizers:\n");
                for (int i = 0; i < synchronizers.length; i++)
                {
                    full.append("\t- ").append(synchronizers[i]).append('\n');
                }
            }
            result.add(data);
        }
        return result;
    }

    private static List<String> templates(ThreadDictionary.FusionContextExtraInfo request)
    {
        List<String> templates = new ArrayList<String>();
        // The request's template path comes first, followed by its CF stack frames.
        if (request.getMonitorData().getTemplatePath() != null)
        {
            templates.add(request.getMonitorData().getTemplatePath());
        }
        CFStack stack = request.getMonitorData().getCFStack();
        if (stack != null)
        {
            List frames;
            // Reads the frames while holding the stack's monitor, so the read runs exclusively
            // with any other code that synchronizes on the same stack.
            synchronized (stack)
            {
                frames = stack.getStackFramesAsStrings();
            }
            for (Object frame : frames)
            {
                templates.add(String.valueOf(frame));
            }
        }
        return templates;
    }

    /**
     * Stores which threads of a dump are deadlocked, with the locks they wait for.
     */
    public void handleDeadlock(ThreadInfo[] infos, String dumpId)
    {
        List<Struct> threads = new ArrayList<Struct>();
        StringBuilder names = new StringBuilder();
        for (ThreadInfo info : infos)
        {
            // Null entries are skipped, so the document may list fewer threads than the array
            // holds.
            if (info == null)
            {
                continue;
            }
            Struct t = new Struct();
            t.put("thread_id", Long.valueOf(info.getThreadId()));
            t.put("thread_name", info.getThreadName());
            t.put("state", info.getThreadState().toString());
            t.put("lock", String.valueOf(info.getLockInfo()));
            t.put("lock_owner_id", Long.valueOf(info.getLockOwnerId()));
            t.put("lock_owner_name", info.getLockOwnerName());
            threads.add(t);
            if (names.length() > 0)
            {
                names.append(", ");
            }
            names.append(info.getThreadName());
        }
        // Logged whether or not the data store is up, with the names joined by ", ".
        logger.warn("Deadlocked threads found in thread dump " + dumpId + ": " + names);
        Struct doc = new Struct();
        doc.put("thread_dump_id", dumpId);
        doc.put("instance_id", Configuration.INSTANCE.getInstanceId());
        doc.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
        doc.put("deadlocked_threads", threads);
        // Checked again because this runs after the dump, from the detector; without a data store
        // the deadlock is only logged.
        if (ElasticSearchClient.INSTANCE.isInitialized())
        {
            ElasticSearchClient.INSTANCE.submit(JSONConverter.toJson(doc), "thread_dumps", "deadlocks", dumpId);
        }
    }
}

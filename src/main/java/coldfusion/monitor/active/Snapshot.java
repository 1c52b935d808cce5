/*
 * Writes a plain-text diagnostic report of the running server into a chosen directory and returns
 * the path of the report. dumpSnapshot makes the directory if it is missing, names the file from
 * the current time and opens a UTF-8 writer, then hands that writer to write. write fills in the
 * report in a fixed order: header, heap figures, requests from ActiveRequestMonitor.INSTANCE with
 * their CF stacks, cfthreads, a JVM thread dump and any deadlocked thread ids. Calls are
 * synchronized on the instance, so only one report is written at a time.
 */
package coldfusion.monitor.active;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes a snapshot of the server to a text file: memory, running requests with their CF and
 * Java stacks, cfthreads, and a dump of every Java thread.
 */
public class Snapshot
{
    /**
     * Set once by the constructor and not checked there; a missing directory is only created when
     * the first snapshot is written.
     */
    private final File directory;

    public Snapshot(File directory)
    {
        this.directory = directory;
    }

    public File getDirectory()
    {
        return directory;
    }

    /**
     * Writes a snapshot taken for reason (an alert name, say) with a detail message. Returns the
     * path of the file written.
     */
    public synchronized String dumpSnapshot(String reason, String message)
    {
        // If mkdirs returns false because the directory was created in the meantime, the
        // isDirectory check still lets the call go on.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory())
        {
            throw new IllegalStateException("Cannot create snapshot directory " + directory);
        }
        Date now = new Date();
        // The pattern goes down to milliseconds, so each snapshot file name differs from the last
        // one unless two are taken in the same millisecond.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(now);
        File file = new File(directory, "snapshot_" + stamp + ".txt");
        try
        {
            // The file is encoded explicitly as UTF-8, so the platform default charset does not
            // affect thread names or CF stacks that contain non-ASCII text.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            try
            {
                write(out, now, reason, message);
                // PrintWriter does not throw on write errors; checkError flushes and reports
                // whether any error happened, so a failed write is turned into an exception here.
                if (out.checkError())
                {
                    throw new IOException("error while writing");
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // The checked IOException is rethrown as an unchecked exception whose message names
            // the file.
            throw new IllegalStateException("Cannot write snapshot " + file + ": " + e.getMessage());
        }
        return file.getPath();
    }

    private void write(PrintWriter out, Date now, String reason, String message)
    {
        out.println("Server snapshot taken " + now);
        if (reason != null)
        {
            out.println("Reason: " + reason);
        }
        if (message != null)
        {
            out.println("Detail: " + message);
        }
        out.println();

        Runtime runtime = Runtime.getRuntime();
        long free = runtime.freeMemory();
        out.println("== Memory");
        // Used memory is derived from one sample of free memory. For example, a total of 512 MB
        // with 200 MB free prints Used as 312 MB in bytes.
        out.println("Used: " + (runtime.totalMemory() - free));
        out.println("Free: " + free);
        out.println("Total: " + runtime.totalMemory());
        out.println("Max: " + runtime.maxMemory());
        out.println();

        ActiveRequestMonitor active = ActiveRequestMonitor.INSTANCE;
        List requests = active.getAllActiveRequests();
        out.println("== Running requests: " + requests.size());
        for (int i = 0; i < requests.size(); i++)
        {
            Map request = (Map) requests.get(i);
            printMap(out, request);
            // The CF stack is looked up by the THREADNAME value of the request map, so that map
            // entry must be present.
            Map stack = active.getActiveRequestStackTrace((String) request.get("THREADNAME"));
            Object cfStack = stack.get("CFSTACK");
            if (cfStack != null && cfStack.toString().length() > 0)
            {
                out.println("  CF stack:");
                // Every line after the first in the CF stack gets four spaces of indent, so the
                // whole stack sits under its heading.
                out.println("    " + cfStack.toString().replaceAll("\n", "\n    "));
            }
            out.println();
        }

        List threads = active.getAllActiveCFThreads();
        out.println("== cfthreads: " + threads.size());
        for (int i = 0; i < threads.size(); i++)
        {
            printMap(out, (Map) threads.get(i));
            out.println();
        }

        out.println("== Java threads");
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        // Monitor and synchronizer details are requested only when the JVM supports them, because
        // dumpAllThreads throws UnsupportedOperationException for a flag it cannot honour.
        ThreadInfo[] infos = mx.dumpAllThreads(mx.isObjectMonitorUsageSupported(), mx.isSynchronizerUsageSupported());
        for (int i = 0; i < infos.length; i++)
        {
            ThreadInfo info = infos[i];
            out.println("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState()
                    + (info.getLockName() != null ? " on " + info.getLockName() : "")
                    + (info.getLockOwnerName() != null ? " owned by \"" + info.getLockOwnerName() + "\"" : ""));
            StackTraceElement[] frames = info.getStackTrace();
            for (int j = 0; j < frames.length; j++)
            {
                out.println("\tat " + frames[j]);
            }
            out.println();
        }
        // findDeadlockedThreads returns null when no thread is deadlocked, so the section is
        // written only when at least one id exists.
        long[] deadlocked = mx.findDeadlockedThreads();
        if (deadlocked != null && deadlocked.length > 0)
        {
            out.print("== Deadlocked thread ids:");
            for (int i = 0; i < deadlocked.length; i++)
            {
                out.print(" " + deadlocked[i]);
            }
            out.println();
        }
    }

    private static void printMap(PrintWriter out, Map map)
    {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            out.println("  " + e.getKey() + ": " + e.getValue());
        }
    }
}

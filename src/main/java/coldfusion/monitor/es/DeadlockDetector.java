/*
 * Runs one deadlock check through the JVM's thread MX bean and, only when deadlocked threads
 * exist, hands their ThreadInfo and the stored dump id to the handler.
 */
package coldfusion.monitor.es;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class DeadlockDetector {
    private DeadlockHandler deadlockHandler;
    private ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
    private String threadDumpId;
    final Runnable DeadlockCheck = new Runnable() {

        @Override
        public void run() {
            // Returns null rather than an empty array when there is no deadlock, hence both
            // checks.
            long[] deadlockedThreads = mbean.findDeadlockedThreads();
            if (deadlockedThreads != null && deadlockedThreads.length > 0) {
                // This overload returns the info without stack traces.
                ThreadInfo[] threadInfo = mbean.getThreadInfo(deadlockedThreads);
                deadlockHandler.handleDeadlock(threadInfo, threadDumpId);
            }
        }
    };

    public DeadlockDetector(DeadlockHandler deadlockHandler, final String threadDumpId) {
        this.deadlockHandler = deadlockHandler;
        this.threadDumpId = threadDumpId;
    }

    public void start() {
        // Runs the check once on the caller's thread; nothing is scheduled.
        DeadlockCheck.run();
    }
}

/*
 * Callback that receives deadlocked threads' info together with a dump id.
 */
package coldfusion.monitor.es;

import java.lang.management.ThreadInfo;

public interface DeadlockHandler {

    public void handleDeadlock(final ThreadInfo[] infos,String dumpId);
}

package coldfusion.thread;

import coldfusion.runtime.LocalScope;
import coldfusion.runtime.Scope;

/**
 * The THREAD scope of one cfthread. The thread's code writes its own variables here; the page
 * that started it reads them, together with NAME, STATUS, PRIORITY, STARTTIME, ELAPSEDTIME,
 * OUTPUT and ERROR, through the CFTHREAD scope.
 */
public class ThreadScope extends LocalScope implements ThreadConstants
{
    /**
     * The scope searched first by the code of the cfthread running on this thread: THREAD and
     * the thread's name, both bound to its ThreadScope.
     */
    private static final ThreadLocal currentContainer = new ThreadLocal();

    private final String threadName;

    public ThreadScope(String threadName)
    {
        this.threadName = threadName;
        setScopeType(2);
        bindInternal(NAME, threadName);
        bindInternal(STATUS, STATUS_NAMES[NOT_STARTED]);
        bindInternal(PRIORITY, "NORMAL");
        bindInternal(ELAPSEDTIME, new Long(0));
        bindInternal(OUTPUT, "");
    }

    public String getThreadName()
    {
        return threadName;
    }

    void setStatus(int status)
    {
        bindInternal(STATUS, STATUS_NAMES[status]);
    }

    /**
     * The container of the cfthread running on the current thread, or null outside cfthreads.
     */
    public static Scope getCurrentScopeContainer()
    {
        return (Scope) currentContainer.get();
    }

    /**
     * Makes threadScope the current thread's THREAD scope (null clears it) and returns the
     * container it replaces.
     */
    public static Scope setCurrentScopeContainer(ThreadScope threadScope)
    {
        Scope old = (Scope) currentContainer.get();
        if (threadScope == null)
        {
            currentContainer.remove();
        }
        else
        {
            LocalScope container = new LocalScope();
            container.bindInternal("THREAD", threadScope);
            if (threadScope.threadName != null)
            {
                container.bindInternal(threadScope.threadName.toUpperCase(), threadScope);
            }
            currentContainer.set(container);
        }
        return old;
    }

    static void restoreScopeContainer(Scope container)
    {
        if (container == null)
        {
            currentContainer.remove();
        }
        else
        {
            currentContainer.set(container);
        }
    }
}

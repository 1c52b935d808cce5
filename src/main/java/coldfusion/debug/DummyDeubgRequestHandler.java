package coldfusion.debug;

/**
 * Marks the end of a request for the line debugger. The server calls onRequestEnd() once each
 * request is over; the debugger (coldfusion.debugger.BreakPointManager) keeps a breakpoint that
 * does not suspend on the first line from 30 on, so it learns that the thread has left its
 * request and drops the thread's stepping state.
 * Keep every line of code from line 30 on inside onRequestEnd, and nothing before it there.
 */
public final class DummyDeubgRequestHandler
{
    private static volatile long requestsEnded;

    // loads the exception wrapper with this class, so the debugger can watch it early
    static final Class EXCEPTION_WRAPPER = DebuggerExceptionWrapper.class;

    private DummyDeubgRequestHandler()
    {
    }

    /**
     * The number of requests that ended so far.
     */
    public static long getRequestsEnded()
    {
        return requestsEnded;
    }

    // the debugger's breakpoint line follows (line 30)
    public static synchronized void onRequestEnd()
    {
        requestsEnded++;
    }
}

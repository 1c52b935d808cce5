package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the time limit of the request running on each thread. A request starts its clock with
 * startRequest and stops it with endRequest; in between, long-running code asks
 * isRequestTimedOut (or checkRequestTimeout) and gives up once the limit has passed or the
 * request was aborted from outside.
 */
public final class RequestMonitor
{
    private static final ThreadLocal current = new ThreadLocal();

    /**
     * The running requests, so that other threads can abort them.
     */
    private static final Map running = new ConcurrentHashMap();

    private RequestMonitor()
    {
    }

    /**
     * Starts the clock of the current thread's request, with the server's time limit. A nested
     * start (a request dispatched within a request) keeps the outer clock and returns false.
     */
    public static boolean startRequest()
    {
        if (current.get() != null)
        {
            return false;
        }
        RequestState state = new RequestState(getDefaultTimeout());
        current.set(state);
        running.put(Thread.currentThread(), state);
        return true;
    }

    /**
     * Stops the clock of the current thread's request.
     */
    public static void endRequest()
    {
        current.remove();
        running.remove(Thread.currentThread());
    }

    public static boolean isRequestRunning()
    {
        return current.get() != null;
    }

    /**
     * The server's limit in seconds, 0 when requests are not timed.
     */
    public static long getDefaultTimeout()
    {
        try
        {
            RuntimeService runtime = ServiceFactory.getRuntimeService();
            if (runtime != null && runtime.timeoutRequests())
            {
                return runtime.getRequestTimeoutLimit();
            }
        }
        catch (RuntimeException notAvailable)
        {
            // No runtime service yet: requests are not timed.
        }
        return 0;
    }

    /**
     * The current request's limit in seconds; 0 means no limit. Outside a request, the server's
     * limit.
     */
    public static long getRequestTimeout()
    {
        RequestState state = (RequestState) current.get();
        return state != null ? state.timeout : getDefaultTimeout();
    }

    /**
     * Sets the current request's limit in seconds, counted from the start of the request; 0
     * removes the limit.
     */
    public static void setRequestTimeout(long seconds)
    {
        RequestState state = (RequestState) current.get();
        if (state == null)
        {
            startRequest();
            state = (RequestState) current.get();
        }
        state.timeout = Math.max(0, seconds);
    }

    /**
     * Milliseconds since the current request started, 0 outside a request.
     */
    public static long getElapsedTime()
    {
        RequestState state = (RequestState) current.get();
        return state != null ? System.currentTimeMillis() - state.startTime : 0;
    }

    /**
     * True once the current request has run past its limit or was aborted.
     */
    public static boolean isRequestTimedOut()
    {
        RequestState state = (RequestState) current.get();
        if (state == null)
        {
            return false;
        }
        if (state.aborted)
        {
            return true;
        }
        long timeout = state.timeout;
        return timeout > 0 && System.currentTimeMillis() - state.startTime > timeout * 1000L;
    }

    /**
     * Throws a RequestTimedOutException naming tagName when isRequestTimedOut.
     */
    public static void checkRequestTimeout(String tagName) throws RequestTimedOutException
    {
        if (isRequestTimedOut())
        {
            throw new RequestTimedOutException(tagName);
        }
    }

    /**
     * Asks the request running on thread to stop: from now on its isRequestTimedOut is true, and
     * the thread is interrupted so that waits end. Returns false when the thread runs no request.
     */
    public static boolean abortRequest(Thread thread)
    {
        RequestState state = (RequestState) running.get(thread);
        if (state == null)
        {
            return false;
        }
        state.aborted = true;
        thread.interrupt();
        return true;
    }

    private static final class RequestState
    {
        final long startTime = System.currentTimeMillis();
        volatile long timeout;
        volatile boolean aborted;

        RequestState(long timeout)
        {
            this.timeout = timeout;
        }
    }
}

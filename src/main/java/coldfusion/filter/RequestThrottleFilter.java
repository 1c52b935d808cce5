package coldfusion.filter;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.MemorySemaphore;

/**
 * Keeps large requests from taking more memory together than the server allows. A request whose
 * body is larger than the throttle threshold holds that many bytes of the throttle memory while
 * it runs; when the memory is taken, it waits in the queue, at most the queue timeout, for
 * others to finish. Smaller requests pass straight through.
 */
public class RequestThrottleFilter extends FusionFilter {

    /** Bytes a request body may have before it is throttled, when the runtime service does not say. */
    public static final long DEFAULT_THRESHOLD = 4L * 1024 * 1024;

    /** Bytes all throttled requests may hold together, when the runtime service does not say. */
    public static final long DEFAULT_TOTAL_MEMORY = 200L * 1024 * 1024;

    private static final MemorySemaphore semaphore = MemorySemaphore.getInstance(RequestThrottleFilter.class.getName());

    public RequestThrottleFilter(FusionFilter next) {
        super(next);
    }

    public static MemorySemaphore getSemaphore() {
        return semaphore;
    }

    public void invoke(FusionContext context) throws Throwable {
        long size = context.getRequest() == null ? -1 : context.getRequest().getContentLength();
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        long threshold = DEFAULT_THRESHOLD;
        long total = DEFAULT_TOTAL_MEMORY;
        if (runtime instanceof RuntimeServiceImpl) {
            threshold = ((RuntimeServiceImpl) runtime).getThrottleThreshold();
            total = ((RuntimeServiceImpl) runtime).getTotalThrottleMemory();
        }
        if (size <= threshold) {
            next.invoke(context);
            return;
        }
        if (semaphore.getMaxMemory() != total) {
            semaphore.setMaxMemory(total);
        }
        long waitMillis = runtime == null ? 0 : runtime.getQueueTimeout() * 1000L;
        boolean acquired;
        if (waitMillis > 0) {
            acquired = semaphore.tryAcquire(size, waitMillis);
        } else {
            semaphore.acquire(size);
            acquired = true;
        }
        if (!acquired) {
            throw new RequestThrottledException(size);
        }
        try {
            record(context, size);
            next.invoke(context);
        } finally {
            semaphore.release(size);
        }
    }

    private static void record(FusionContext context, long size) {
        if (!RequestMonitorEventProcessor.isMonitoringEnabled()) {
            return;
        }
        try {
            MonitoringService ms = ServiceFactory.getMonitoringService();
            RequestThrottleMonitor monitor = ms == null ? null : ms.getRequestThrottleMonitor();
            if (monitor != null) {
                String uri = context.getPagePath() != null ? context.getPagePath() : context.getRequest().getRequestURI();
                monitor.record(uri, size);
            }
        } catch (RuntimeException statsUnavailable) {
            // the statistics are optional; the request still runs
        }
    }

    /**
     * The request waited the whole queue timeout without getting throttle memory.
     */
    public static class RequestThrottledException extends ApplicationException {
        public long size;

        public RequestThrottledException(long size) {
            super();
            this.size = size;
        }
    }
}

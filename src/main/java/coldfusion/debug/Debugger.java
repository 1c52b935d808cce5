package coldfusion.debug;

import java.util.Map;

/**
 * Collects the debugging events of one request: how long the request and each template took,
 * errors the server met on the way, and events the page itself reports (cftimer, cftrace).
 * Times are milliseconds as System.currentTimeMillis gives them.
 */
public interface Debugger {

    /** The request ran from start to end. */
    public void executionTime(long start, long end);

    /** A template (a page, an include, a component method) ran from start to end. */
    public void template(String path, long start, long end);

    /** Something went wrong that the request itself does not report. */
    public void unexpected(Throwable t);

    /** An event the page reports; data holds its fields (type, message, priority, ...). */
    public void userDefined(Map data);
}

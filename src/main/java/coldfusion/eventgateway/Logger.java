package coldfusion.eventgateway;

import coldfusion.log.CFLogs;

/**
 * The log gateways write to. Each named log is the server logger of that name, written to
 * &lt;name&gt;.log in the log directory; the default one is "eventgateway".
 */
public class Logger
{
    public static final String DEFAULT_LOG = "eventgateway";

    private final coldfusion.log.Logger log;

    public Logger(coldfusion.log.Logger log)
    {
        this.log = log;
    }

    /**
     * The gateway log of that name (letters, digits, '-', '_' and '.' are kept in the file name).
     */
    public static Logger getLogger(String name)
    {
        if (name == null || name.trim().length() == 0) {
            name = DEFAULT_LOG;
        }
        String file = name.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
        return new Logger(CFLogs.open("coldfusion.eventgateway." + file, file + ".log"));
    }

    public void debug(Object msg)
    {
        log.debug(msg);
    }

    public void debug(Object msg, Throwable t)
    {
        log.debug(msg, t);
    }

    public void info(Object msg)
    {
        log.info(msg);
    }

    public void info(Object msg, Throwable t)
    {
        log.info(msg, t);
    }

    public void warn(Object msg)
    {
        log.warn(msg);
    }

    public void warn(Object msg, Throwable t)
    {
        log.warn(msg, t);
    }

    public void error(Object msg)
    {
        log.error(msg);
    }

    public void error(Object msg, Throwable t)
    {
        log.error(msg, t);
    }

    public void fatal(Object msg)
    {
        log.fatal(msg);
    }

    public void fatal(Object msg, Throwable t)
    {
        log.fatal(msg, t);
    }
}

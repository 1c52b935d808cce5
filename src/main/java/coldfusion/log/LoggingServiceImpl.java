package coldfusion.log;

import coldfusion.server.LoggingService;
import coldfusion.server.ServiceBase;

/**
 * The logging service: each named log also writes the file of that name in the log directory.
 */
public class LoggingServiceImpl extends ServiceBase implements LoggingService
{
    public Logger getLogger(String name)
    {
        String file = name.toLowerCase().endsWith(".log") ? name : name + ".log";
        return CFLogs.open(name, file);
    }
}

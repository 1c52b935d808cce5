package coldfusion.log;

import java.io.File;

/**
 * The server's named logs. When the "log_dir" system property names a directory, each log also
 * writes to its own file there (server.log, application.log, ...).
 */
public final class CFLogs {

    public static final Logger SERVER_LOG = open("coldfusion.server", "server.log");
    public static final Logger APPLICATION_LOG = open("coldfusion.application", "application.log");
    public static final Logger MONITOR_LOG = open("coldfusion.monitor", "monitor.log");
    public static final Logger DOTNET_LOG = open("coldfusion.dotnet", "dotnet.log");
    public static final Logger PRINT_LOG = open("coldfusion.print", "print.log");

    private CFLogs() {
    }

    /**
     * Returns the named logger, with its file in the log directory when there is one.
     */
    public static Logger open(String name, String fileName) {
        Logger logger = Logger.getLogger(name);
        File dir = getLogDirectory();
        if (dir != null && fileName != null) {
            try {
                logger.addLogFile(new File(dir, fileName));
            } catch (Exception e) {
                logger.warn("Unable to open log file " + fileName + " in " + dir, e);
            }
        }
        return logger;
    }

    /**
     * The directory named by the "log_dir" system property, or null when it is not set.
     */
    public static File getLogDirectory() {
        String dir = System.getProperty(Logger.LOG_DIR_PROPERTY);
        if (dir == null || dir.trim().length() == 0) {
            return null;
        }
        return new File(dir.trim());
    }
}

package coldfusion.log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.RootLogger;

/**
 * A log4j logger with the server's extras: a priority set by name and applog entries that name
 * the reporting service. Instances live in log4j's default repository, so a log4j configuration
 * on the classpath applies to them.
 */
public class Logger extends org.apache.log4j.Logger {

    static final String PATTERN = "%d{MM/dd HH:mm:ss} %-5p [%c] %m%n";

    /** System property naming the directory of the log files ("log_dir"); it ends with a separator. */
    public static final String LOG_DIR_PROPERTY = "log_dir";

    private static final LoggerFactory FACTORY = new LoggerFactory() {
        public org.apache.log4j.Logger makeNewLoggerInstance(String name) {
            return new Logger(name);
        }
    };

    // Used only when a name is already held by a plain log4j logger in the default repository.
    private static Hierarchy ownHierarchy;

    static {
        // With no log4j configuration at all, messages go to the console instead of being lost.
        org.apache.log4j.Logger root = LogManager.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            ConsoleAppender console = new ConsoleAppender(new PatternLayout(PATTERN), ConsoleAppender.SYSTEM_ERR);
            console.setName("console");
            root.addAppender(console);
            if (root.getLevel() == null || root.getLevel() == Level.DEBUG) {
                root.setLevel(Level.INFO);
            }
        }
    }

    protected Logger(String name) {
        super(name);
    }

    public static Logger getLogger(String name) {
        org.apache.log4j.Logger l = LogManager.getLogger(name, FACTORY);
        if (l instanceof Logger) {
            return (Logger) l;
        }
        return getForwardingLogger(l);
    }

    public static Logger getLogger(Class c) {
        return getLogger(c.getName());
    }

    private static synchronized Logger getForwardingLogger(final org.apache.log4j.Logger target) {
        if (ownHierarchy == null) {
            ownHierarchy = new Hierarchy(new RootLogger(Level.ALL));
        }
        org.apache.log4j.Logger l = ownHierarchy.getLogger(target.getName(), FACTORY);
        if (!l.getAllAppenders().hasMoreElements()) {
            l.setAdditivity(false);
            AppenderSkeleton forward = new AppenderSkeleton() {
                protected void append(LoggingEvent event) {
                    target.callAppenders(event);
                }
                public void close() {
                    closed = true;
                }
                public boolean requiresLayout() {
                    return false;
                }
            };
            forward.setName("forward");
            l.addAppender(forward);
        }
        // The level set on the plain logger stays in charge.
        l.setLevel(target.getEffectiveLevel());
        return (Logger) l;
    }

    /**
     * Sets the priority by name: debug, info or information, warn or warning, error, fatal,
     * trace, all, off. An unknown name leaves the priority as it was.
     */
    public void setPriority(String level) {
        Level l = toLevel(level, null);
        if (l != null) {
            setLevel(l);
        }
    }

    /**
     * Logs a message on behalf of a service or page. severity is a name such as "information",
     * "warning", "error" or "fatal"; source names who reports it.
     */
    public void applog(String severity, String source, String message) {
        applog(severity, source, message, null);
    }

    public void applog(String severity, String source, String message, Throwable t) {
        Level level = toLevel(severity, Level.INFO);
        if (!isEnabledFor(level)) {
            return;
        }
        StringBuffer text = new StringBuffer();
        if (source != null && source.length() > 0) {
            text.append(source).append(": ");
        }
        if (message != null && message.length() > 0) {
            text.append(message);
        } else if (t != null) {
            text.append(t.toString());
        }
        log(level, text.toString(), t);
    }

    /**
     * Adds a rolling log file to this logger, unless one with the same file is already there.
     */
    public synchronized void addLogFile(File file) throws IOException {
        String path = file.getAbsolutePath();
        for (Enumeration e = getAllAppenders(); e.hasMoreElements();) {
            Appender a = (Appender) e.nextElement();
            if (a instanceof RollingFileAppender && path.equals(((RollingFileAppender) a).getFile())) {
                return;
            }
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        Layout layout = new PatternLayout(PATTERN);
        RollingFileAppender appender = new RollingFileAppender(layout, path, true);
        appender.setName(path);
        appender.setMaxFileSize("5MB");
        appender.setMaxBackupIndex(5);
        addAppender(appender);
    }

    static Level toLevel(String name, Level dflt) {
        if (name == null) {
            return dflt;
        }
        String s = name.trim().toLowerCase();
        if (s.equals("information") || s.equals("info")) {
            return Level.INFO;
        }
        if (s.equals("warning") || s.equals("warn")) {
            return Level.WARN;
        }
        if (s.equals("error")) {
            return Level.ERROR;
        }
        if (s.equals("fatal")) {
            return Level.FATAL;
        }
        if (s.equals("debug")) {
            return Level.DEBUG;
        }
        if (s.equals("trace")) {
            return Level.TRACE;
        }
        if (s.equals("all")) {
            return Level.ALL;
        }
        if (s.equals("off")) {
            return Level.OFF;
        }
        return dflt;
    }
}

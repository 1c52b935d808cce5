package coldfusion.thread;

/**
 * Status codes and names of cfthreads. A thread ends in TERMINATED (stopped, interrupted or,
 * as ERRORED, ended by an uncaught error) or COMPLETED.
 */
public interface ThreadConstants
{
    public static final int NOT_STARTED = 0;
    public static final int RUNNING = 1;
    public static final int WAITING = 2;
    public static final int TERMINATED = 3;
    public static final int COMPLETED = 4;
    public static final int ERRORED = 5;

    /**
     * The STATUS value shown in the thread scope, indexed by status code.
     */
    public static final String[] STATUS_NAMES = {
        "NOT_STARTED", "RUNNING", "WAITING", "TERMINATED", "COMPLETED", "TERMINATED"
    };

    public static final int PRIORITY_LOW = 3;
    public static final int PRIORITY_NORMAL = 5;
    public static final int PRIORITY_HIGH = 7;

    /*
     * Keys the thread scope reserves
     */
    public static final String NAME = "NAME";
    public static final String STATUS = "STATUS";
    public static final String PRIORITY = "PRIORITY";
    public static final String STARTTIME = "STARTTIME";
    public static final String ELAPSEDTIME = "ELAPSEDTIME";
    public static final String OUTPUT = "OUTPUT";
    public static final String ERROR = "ERROR";
}

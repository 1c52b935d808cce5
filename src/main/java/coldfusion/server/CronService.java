/*
 * Declares the cfschedule task operations as a Service, so they follow its start and stop life
 * cycle. Every call names its task by a string, and the update, delete, pause and resume calls
 * report failure through ServiceException.
 */
package coldfusion.server;

import java.util.Date;

/**
 * Scheduled tasks of cfschedule.
 */
public interface CronService extends Service
{
    /**
     * Creates or replaces the task.
     */
    public void updateTask(String task, String operation, String url, String file, String path,
            Date startDate, Date endDate, Date startTime, Date endTime, String interval,
            boolean publish, String requestTimeOut, String password, String username,
            String proxyServer, String proxyUser, String proxyPassword, boolean resolveURL,
            String port, String proxyPort) throws ServiceException;

    public void deleteTask(String task) throws ServiceException;

    public void pauseTask(String task) throws ServiceException;

    public void resumeTask(String task) throws ServiceException;

    /**
     * Unlike the calls around it, this declares no checked exception, so callers need no try
     * block.
     */
    public boolean isTaskPaused(String task);

    /**
     * Runs the task now.
     */
    public void runCall(String task) throws Exception;

    /**
     * A listing of the tasks.
     */
    public String list();
}

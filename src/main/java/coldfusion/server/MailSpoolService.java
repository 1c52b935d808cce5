package coldfusion.server;

import coldfusion.mail.MailDeliveryException;
import coldfusion.mail.MailImpl;
import coldfusion.mail.MailSessionException;

import java.util.Map;

/**
 * The mail spool: validates, queues and delivers mail, and holds the mail server settings.
 */
public interface MailSpoolService extends Service
{
    /**
     * Checks that the mail can be sent; throws when it cannot.
     */
    public void validate(MailImpl mail) throws MailSessionException;

    /** Queues the mail for delivery. */
    public void storeMail(MailImpl mail) throws MailSessionException, MailDeliveryException;

    /** Sends the mail now. */
    public void deliver(MailImpl mail) throws MailDeliveryException;

    public boolean verifyServer();

    public void writeToLog(String message, boolean isError);

    public Map getSettings();

    public void setSettings(Map settings);

    public String getEmailTempDir();

    public String getServer();

    public void setServer(String server);

    public int getPort();

    public void setPort(int port);

    public String getUsername();

    public void setUsername(String username);

    public String getPassword();

    public void setPassword(String password);

    /** Seconds. */
    public int getTimeout();

    public void setTimeout(int timeout);

    /** Milliseconds between spool runs. */
    public long getSchedule();

    /** Seconds between spool runs. */
    public void setSchedule(int seconds);

    public String getSeverity();

    public void setSeverity(String level);

    public boolean isMailSentLoggingEnable();

    public void setMailSentLoggingEnable(boolean enable);

    public boolean isSpoolEnable();

    public void setSpoolEnable(boolean enable);

    public boolean isMaintainConnections();

    public void setMaintainConnections(boolean enable);

    public int getMaxDeliveryThreads();

    public void setMaxDeliveryThreads(int count);

    public boolean isSpoolToMemory();

    public void setSpoolToMemory(boolean enable);

    public int getSpoolMessagesLimit();

    public void setSpoolMessagesLimit(int count);

    public boolean isUseTLS();

    public void setUseTLS(boolean enable);

    public boolean isUseSSL();

    public void setUseSSL(boolean enable);
}

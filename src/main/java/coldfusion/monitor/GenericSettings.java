/*
 * Holds the alert delivery settings as a plain bean that a JSON reader fills field by field: a
 * nested mail configuration and an optional webhook URL. The getters make absent or blank values
 * safe to use. A mail configuration left null is rebuilt the first time it is read, and a blank
 * webhook reads as null.
 */
package coldfusion.monitor;

/**
 * The generic settings of the performance monitoring data store: where alert mail goes and the
 * Slack webhook alerts are posted to. Read from JSON by field.
 */
public class GenericSettings
{
    /**
     * Created up front. getMailConfig also rebuilds it when setMailConfig or the JSON reader later
     * stores null, so callers never need a null check.
     */
    private MailConfig mailConfig = new MailConfig();
    private String slackWebHookUrl;

    public MailConfig getMailConfig()
    {
        // Replacing the null here loses no settings, since there were none. The new object has an
        // empty host, which means mail is not set up.
        if (mailConfig == null)
        {
            mailConfig = new MailConfig();
        }
        return mailConfig;
    }

    public void setMailConfig(MailConfig mailConfig)
    {
        this.mailConfig = mailConfig;
    }

    /**
     * null when no webhook is configured.
     */
    public String getSlackWebHookUrl()
    {
        // A value made only of whitespace counts as unset. A set value comes back trimmed, so "
        // abc " reads as "abc", while the field keeps the spaces.
        return slackWebHookUrl == null || slackWebHookUrl.trim().length() == 0 ? null : slackWebHookUrl.trim();
    }

    public void setSlackWebHookUrl(String slackWebHookUrl)
    {
        this.slackWebHookUrl = slackWebHookUrl;
    }

    /**
     * The mail server and addresses of alert mail. An empty host means mail is not set up.
     */
    public static class MailConfig
    {
        /**
         * Starts empty rather than null so callers can test it with length(). getHost also turns a
         * null passed to setHost back into an empty string.
         */
        private String host = "";
        /**
         * Default SMTP port. setPort stores any value without a range check.
         */
        private int port = 25;
        private String username;
        private String password;
        private boolean ssl;
        private boolean tls;
        /**
         * Sender and receiver start empty, but their setters can store null, and unlike getHost
         * their getters return null as it is.
         */
        private String senderEmail = "";
        private String receiverEmail = "";

        public String getHost()
        {
            return host == null ? "" : host;
        }

        public void setHost(String host)
        {
            this.host = host;
        }

        public int getPort()
        {
            return port;
        }

        public void setPort(int port)
        {
            this.port = port;
        }

        public String getUsername()
        {
            return username;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }

        public String getPassword()
        {
            return password;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public boolean isSsl()
        {
            return ssl;
        }

        public void setSsl(boolean ssl)
        {
            this.ssl = ssl;
        }

        public boolean isTls()
        {
            return tls;
        }

        public void setTls(boolean tls)
        {
            this.tls = tls;
        }

        public String getSenderEmail()
        {
            return senderEmail;
        }

        public void setSenderEmail(String senderEmail)
        {
            this.senderEmail = senderEmail;
        }

        public String getReceiverEmail()
        {
            return receiverEmail;
        }

        public void setReceiverEmail(String receiverEmail)
        {
            this.receiverEmail = receiverEmail;
        }
    }
}

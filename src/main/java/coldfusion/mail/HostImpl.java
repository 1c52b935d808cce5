package coldfusion.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Session;

/**
 * One SMTP server a mail may go through: host, port, credentials, timeout (seconds) and whether
 * to use STARTTLS or SSL. Ports and timeouts of -1 are not set; the spooler fills them with its
 * defaults.
 */
public class HostImpl
{
    private String host;
    private int port = -1;
    private String username;
    private String password;
    private int timeout = -1;
    private boolean useTLS = false;
    private boolean useSSL = false;

    public HostImpl()
    {
    }

    public HostImpl(String host, int port, String username, String password, int timeout,
                    boolean useTLS, boolean useSSL)
    {
        setHost(host);
        this.port = port;
        setUsername(username);
        setPassword(password);
        this.timeout = timeout;
        this.useTLS = useTLS;
        this.useSSL = useSSL;
    }

    /**
     * Reads a server list as the mail tag and the settings give it: entries separated by commas,
     * each "[username[:password]@]host[:port]". What an entry leaves out comes from the
     * arguments. A null or blank list gives an empty array.
     */
    public static HostImpl[] parseServer(String server, int port, String username, String password,
                                         int timeout, boolean useTLS, boolean useSSL)
    {
        List list = new ArrayList();
        if (server == null)
            return new HostImpl[0];
        StringTokenizer st = new StringTokenizer(server, ",");
        while (st.hasMoreTokens())
        {
            String entry = st.nextToken().trim();
            if (entry.length() == 0)
                continue;

            String user = username;
            String pass = password;
            int entryPort = port;

            int at = entry.lastIndexOf('@');
            if (at != -1)
            {
                String cred = entry.substring(0, at);
                entry = entry.substring(at + 1).trim();
                int colon = cred.indexOf(':');
                if (colon != -1)
                {
                    user = cred.substring(0, colon);
                    pass = cred.substring(colon + 1);
                }
                else
                {
                    user = cred;
                }
            }

            String hostName = entry;
            String portText = null;
            if (entry.startsWith("["))
            {
                // [v6 address] with an optional :port after it
                int close = entry.indexOf(']');
                if (close == -1)
                    throw new MailSessionException(new IllegalArgumentException("The mail server \"" + entry + "\" is not valid."));
                hostName = entry.substring(1, close);
                String rest = entry.substring(close + 1).trim();
                if (rest.startsWith(":"))
                    portText = rest.substring(1).trim();
            }
            else
            {
                int colon = entry.indexOf(':');
                if (colon != -1 && colon == entry.lastIndexOf(':'))
                {
                    hostName = entry.substring(0, colon).trim();
                    portText = entry.substring(colon + 1).trim();
                }
            }
            if (portText != null && portText.length() > 0)
            {
                try
                {
                    entryPort = Integer.parseInt(portText);
                }
                catch (NumberFormatException e)
                {
                    throw new MailSessionException(new IllegalArgumentException("The port of the mail server \"" + entry + "\" is not a number."));
                }
            }
            if (hostName.length() == 0)
                throw new MailSessionException(new IllegalArgumentException("The mail server \"" + entry + "\" has no host name."));

            list.add(new HostImpl(hostName, entryPort, user, pass, timeout, useTLS, useSSL));
        }
        return (HostImpl[]) list.toArray(new HostImpl[list.size()]);
    }

    /** "smtps" for SSL from the first byte, "smtp" otherwise (STARTTLS upgrades a plain one). */
    public String getProtocol()
    {
        return useSSL ? "smtps" : "smtp";
    }

    /**
     * A fresh mail session set up for this server. Authentication is asked for when there is a
     * username and password; the timeout applies to connecting, reading and writing.
     */
    public Session getSession()
    {
        Properties props = new Properties();
        String proto = getProtocol();
        String prefix = "mail." + proto + ".";
        props.put("mail.transport.protocol", proto);
        if (host != null)
            props.put(prefix + "host", host);
        if (port > 0)
            props.put(prefix + "port", String.valueOf(port));
        if (timeout > 0)
        {
            String ms = String.valueOf(timeout * 1000L);
            props.put(prefix + "connectiontimeout", ms);
            props.put(prefix + "timeout", ms);
            props.put(prefix + "writetimeout", ms);
        }
        props.put(prefix + "auth", String.valueOf(username != null && password != null));
        if (useTLS)
        {
            props.put(prefix + "starttls.enable", "true");
            props.put(prefix + "starttls.required", "true");
        }
        if (useSSL)
            props.put(prefix + "ssl.enable", "true");
        return Session.getInstance(props);
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host == null ? null : host.trim();
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    /** Null when no username is set; an empty one counts as none. */
    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = (username == null || username.length() == 0) ? null : username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = (password == null || password.length() == 0) ? null : password;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public boolean isUseTLS()
    {
        return useTLS;
    }

    public void setUseTLS(boolean useTLS)
    {
        this.useTLS = useTLS;
    }

    public boolean isUseSSL()
    {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL)
    {
        this.useSSL = useSSL;
    }

    /** "host:port", or the host alone while the port is not set; the spool file stores this. */
    public String toString()
    {
        return port == -1 ? String.valueOf(host) : host + ":" + port;
    }
}

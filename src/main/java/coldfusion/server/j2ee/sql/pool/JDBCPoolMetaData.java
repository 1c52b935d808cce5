package coldfusion.server.j2ee.sql.pool;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The settings of one connection pool. Times are in seconds. With encrypted set, the password is
 * held scrambled in memory with a key made for this run of the server, and getPassword gives it
 * back in clear.
 */
public class JDBCPoolMetaData implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private static final byte[] MEMORY_KEY = new byte[32];
    static
    {
        new SecureRandom().nextBytes(MEMORY_KEY);
    }

    private String name;
    private String jndiName;
    private String driver;
    private String url;
    private String userName;
    private String description;
    private transient char[] password;
    private boolean encrypted;

    private int initialConnections = 0;
    private int maximumSize = Integer.MAX_VALUE;
    private boolean maximumSoft = false;
    private boolean disablePooling = false;
    private boolean poolStatements = false;
    private boolean nativeResults = true;
    private boolean removeOnExceptions = true;

    /** Idle time after which a pooled connection is closed; 0 keeps it. */
    private int connectionTimeout = 1200;
    /** How long a connection may stay handed out, kept for the administrator; 0 for no limit. */
    private int userTimeout = 0;
    /** Transaction time limit of the pool's settings, kept for the administrator; 0 for none. */
    private int transactionTimeout = 0;
    /** Time between two passes of the skimmer that closes idle connections. */
    private int skimmerFrequency = 420;

    public JDBCPoolMetaData()
    {
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getJNDIName() { return jndiName; }
    public void setJNDIName(String jndiName) { this.jndiName = jndiName; }

    public String getDriver() { return driver; }
    public void setDriver(String driver) { this.driver = driver; }

    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public boolean isEncrypted() { return encrypted; }

    /** Set before setPassword: whether the password is kept scrambled. */
    public synchronized void setEncrypted(boolean encrypted)
    {
        String clear = getPassword();
        this.encrypted = encrypted;
        setPassword(clear);
    }

    public synchronized void setPassword(String pwd)
    {
        if (pwd == null)
        {
            password = null;
            return;
        }
        char[] chars = pwd.toCharArray();
        if (encrypted)
            scramble(chars);
        password = chars;
    }

    public synchronized String getPassword()
    {
        if (password == null)
            return null;
        char[] chars = password.clone();
        if (encrypted)
            scramble(chars);
        String s = new String(chars);
        Arrays.fill(chars, '\0');
        return s;
    }

    // xor with a key stream drawn from the run's key; applying it twice gives the clear text
    private static void scramble(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int k = (MEMORY_KEY[i % MEMORY_KEY.length] & 0xff) | ((MEMORY_KEY[(i * 7 + 3) % MEMORY_KEY.length] & 0xff) << 8);
            chars[i] = (char) (chars[i] ^ k);
        }
    }

    public int getInitialConnections() { return initialConnections; }
    public void setInitialConnections(int n) { initialConnections = Math.max(0, n); }

    public int getMaximumSize() { return maximumSize; }
    public void setMaximumSize(int n) { maximumSize = n <= 0 ? Integer.MAX_VALUE : n; }

    public boolean isMaximumSoft() { return maximumSoft; }
    public void setMaximumSoft(boolean b) { maximumSoft = b; }

    public boolean isDisablePooling() { return disablePooling; }
    public void setDisablePooling(boolean b) { disablePooling = b; }

    public boolean isPoolStatements() { return poolStatements; }
    public void setPoolStatements(boolean b) { poolStatements = b; }

    public boolean isNativeResults() { return nativeResults; }
    public void setNativeResults(boolean b) { nativeResults = b; }

    public boolean isRemoveOnExceptions() { return removeOnExceptions; }
    public void setRemoveOnExceptions(boolean b) { removeOnExceptions = b; }

    public int getConnectionTimeout() { return connectionTimeout; }
    public void setConnectionTimeout(int seconds) { connectionTimeout = Math.max(0, seconds); }

    public int getUserTimeout() { return userTimeout; }
    public void setUserTimeout(int seconds) { userTimeout = Math.max(0, seconds); }

    public int getTransactionTimeout() { return transactionTimeout; }
    public void setTransactionTimeout(int seconds) { transactionTimeout = Math.max(0, seconds); }

    public int getSkimmerFrequency() { return skimmerFrequency; }
    public void setSkimmerFrequency(int seconds) { skimmerFrequency = Math.max(0, seconds); }

    public String toString()
    {
        return "JDBCPoolMetaData[" + name + ", " + driver + ", " + url + ", user " + userName + "]";
    }
}

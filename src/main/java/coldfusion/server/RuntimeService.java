/*
 * Declares the server's run-time settings as a Service: directories, mappings and custom tags, the
 * resolution of template paths and names to files, request and queue timeouts, feature switches,
 * and a thread pool whose core size, maximum size and keep-alive have getters and setters. The
 * defaultFileCharset constant is fixed when the interface is initialised.
 */
package coldfusion.server;

import coldfusion.runtime.Scope;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The server's run-time settings and template resolution.
 */
public interface RuntimeService extends Service
{
    /**
     * The charset file functions use when none is given: the JVM's default.
     */
    public static final String defaultFileCharset = Charset.defaultCharset().name();

    public String getRootDir();

    /**
     * The directory of the settings files (neo-*.xml).
     */
    public String getLibDir();

    public String getWebRoot();

    public String getTempCacheDirectory();

    public Map getMappings();

    public Map getCustomtags();

    public File resolveTemplatePath(String path);

    /**
     * Takes the name and the extension separately, unlike resolveTemplatePath, which takes a whole
     * path.
     */
    public File resolveTemplateName(String name, String extension);

    public String getRealPath(ServletContext context, String path);

    public String getFullTagName(ServletContext context, String canonicalPath);

    public Scope getServerScope();

    public boolean isTrustedCache();

    public int getTemplateCacheSize();

    public boolean getWhitespace();

    /**
     * A switch, separate from the limit that getRequestTimeoutLimit returns.
     */
    public boolean timeoutRequests();

    /** Seconds. */
    public long getRequestTimeoutLimit();

    public long getQueueTimeout();

    public boolean isApplicationEnabled();

    public boolean isPerAppSettingsEnabled();

    public boolean isSecureJSON();

    public String getSecureJSONPrefix();

    public boolean isCFCTypeCheckEnabled();

    public boolean isAllowExtraAttributesInAttrColl();

    public boolean isServiceFactoryDisabled();

    public boolean isEnabledFlashRemoting();

    public boolean isFileLockEnabled();

    public boolean isCommandLineCompile();

    public int getCFImageExpiryTime();

    public int getNumberSimultaneousReports();

    public int getSBThreadPoolCorePoolSize();

    public int getSBThreadPoolMaxPoolSize();

    /** Milliseconds. */
    public int getSBThreadPoolKeepAliveTime();

    /**
     * Setter counterpart of getSBThreadPoolCorePoolSize, as setMaxPoolSize is of the maximum-size
     * getter.
     */
    public void setCorePoolSize(int size);

    public void setMaxPoolSize(int size);

    /**
     * In milliseconds, the same unit as getSBThreadPoolKeepAliveTime.
     */
    public void setKeepAliveTime(int millis);
}

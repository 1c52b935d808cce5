package coldfusion.server;

import java.io.File;

/**
 * The .NET bridge: its listener settings, the proxy output directory and the bridge's classes.
 */
public interface DotNetService extends Service
{
    public String getProtocol();

    public void setProtocol(String protocol);

    public int getPort();

    public void setPort(int port);

    public int getLocalDotnetPort();

    public void setLocalDotnetPort(int port);

    public File getJNBridgeBinDir();

    public boolean isJNBridgeInstalled();

    public String getOutputDir();

    public void setOutputDir(String outputDir);

    public boolean isDynamicReloadingEnabled();

    public void setDynamicReloadingEnabled(boolean enabled);

    /** Whether the class is a .NET proxy class of the bridge. */
    public boolean isDotNetClass(Class clazz);

    /** Whether the class is a supertype of the bridge's proxy classes. */
    public boolean isProxyParent(Class clazz);

    public boolean isDotNetObject(Object obj);
}

package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A set of .NET assembly files and the Java proxies of their classes. The proxies are jars in the
 * .NET service's output directory: dotnetcore.jar (the .NET system classes, shared by every set)
 * and KEY.jar, KEY_2.jar, ... for this set. A missing proxy is generated where the proxy generator
 * runs (Windows with the bridge installed); elsewhere the .NET side is reported as not available.
 */
public class Assembly
{
    /** No proxy class of that name could be found or loaded. */
    public static class DotNetClassNotFoundException extends ApplicationException
    {
        public String className;

        public DotNetClassNotFoundException(String className, Throwable cause)
        {
            super(cause);
            this.className = className;
        }
    }

    /** The class has no proxy, and none can be generated because the .NET side is missing. */
    public static class DotNetNotAvailableException extends ApplicationException
    {
        public String className;
        public String directory;

        public DotNetNotAvailableException(String className, String directory)
        {
            this.className = className;
            this.directory = directory;
        }
    }

    public static final String CORE_JAR = "dotnetcore.jar";

    private final List assemblyList;
    private final String key;
    private ProxyClassLoader loader;
    private File proxyDir;

    /**
     * files holds the assembly Files; each must be a .NET assembly (its manifest is read).
     */
    public Assembly(Set files)
    {
        List list = new ArrayList();
        if (files != null)
        {
            AssemblyManifestReader reader = new AssemblyManifestReader();
            for (Iterator it = files.iterator(); it.hasNext();)
            {
                File f = (File) it.next();
                String name = reader.getAssemblyName(f.getPath());
                CFLogs.DOTNET_LOG.debug("Assembly " + f + ": " + name);
                list.add(f);
            }
        }
        assemblyList = Collections.unmodifiableList(list);
        key = list.isEmpty() ? "dotnetcore" : "assembly_" + digest(list);
    }

    public boolean hasAssembly()
    {
        return !assemblyList.isEmpty();
    }

    /** The assembly files, as File objects. */
    public List getAssemblyList()
    {
        return assemblyList;
    }

    public Class loadClass(String className)
    {
        return loadClass(className, true);
    }

    /**
     * The proxy class of the .NET class; with generate, a missing proxy is generated first.
     */
    public synchronized Class loadClass(String className, boolean generate)
    {
        ProxyClassLoader cl = loader();
        try
        {
            return cl.loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            if (!generate)
                throw new DotNetClassNotFoundException(className, e);
        }
        catch (LinkageError e)
        {
            throw new DotNetClassNotFoundException(className, e);
        }

        DotNetService service = ServiceFactory.getDotNetService();
        if (!SystemInfo.isWindows() || !service.isJNBridgeInstalled())
            throw new DotNetNotAvailableException(className, proxyDir.getPath());

        File jar = nextJar();
        ProxyGenerator generator = service instanceof DotNetServiceImpl
                ? ((DotNetServiceImpl) service).getProxyGenerator()
                : new ProxyGenerator(service.getJNBridgeBinDir(), String.valueOf(service.getPort()), service.getProtocol());
        generator.setAssemblyManifestReader(new AssemblyManifestReader());
        generator.generateProxy(className, assemblyList, cl.jars(), jar, true);
        if (jar.isFile())
            cl.addJar(jar);
        try
        {
            return cl.loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new DotNetClassNotFoundException(className, e);
        }
        catch (LinkageError e)
        {
            throw new DotNetClassNotFoundException(className, e);
        }
    }

    // ---- proxies ----

    private ProxyClassLoader loader()
    {
        if (loader == null)
        {
            proxyDir = proxyDir();
            loader = new ProxyClassLoader(Assembly.class.getClassLoader());
            File core = new File(proxyDir, CORE_JAR);
            if (core.isFile())
                loader.addJar(core);
            if (hasAssembly())
            {
                File[] jars = proxyDir.listFiles();
                List own = new ArrayList();
                for (int i = 0; jars != null && i < jars.length; i++)
                {
                    String n = jars[i].getName();
                    if (n.equals(key + ".jar") || (n.startsWith(key + "_") && n.endsWith(".jar")))
                        own.add(jars[i]);
                }
                Collections.sort(own);
                for (int i = 0; i < own.size(); i++)
                    loader.addJar((File) own.get(i));
            }
        }
        return loader;
    }

    private static File proxyDir()
    {
        String dir = null;
        try
        {
            dir = ServiceFactory.getDotNetService().getOutputDir();
        }
        catch (RuntimeException e)
        {
            CFLogs.DOTNET_LOG.warn("No .NET service: " + e);
        }
        File f = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "dotNetProxy");
        if (!f.exists())
            f.mkdirs();
        return f;
    }

    private File nextJar()
    {
        File jar = new File(proxyDir, key + ".jar");
        for (int n = 2; jar.exists(); n++)
            jar = new File(proxyDir, key + "_" + n + ".jar");
        return jar;
    }

    private static String digest(List files)
    {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < files.size(); i++)
            all.append(((File) files.get(i)).getAbsolutePath()).append(';');
        try
        {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(all.toString().getBytes(StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 8; i++)
            {
                sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16));
                sb.append(Character.forDigit(d[i] & 0xF, 16));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            return Integer.toHexString(all.toString().hashCode());
        }
    }

    /**
     * Loads the proxy classes from the jars added to it, after its parent (which holds the
     * bridge's own classes).
     */
    private static final class ProxyClassLoader extends URLClassLoader
    {
        private final List jars = new ArrayList();

        ProxyClassLoader(ClassLoader parent)
        {
            super(new URL[0], parent);
        }

        void addJar(File jar)
        {
            try
            {
                addURL(jar.toURI().toURL());
                jars.add(jar);
            }
            catch (MalformedURLException e)
            {
                throw new DotNetClassNotFoundException(jar.getPath(), e);
            }
        }

        List jars()
        {
            return new ArrayList(jars);
        }
    }
}

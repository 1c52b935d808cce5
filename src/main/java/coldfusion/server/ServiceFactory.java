/*
 * Holds the server's services in static state, either as plain volatile fields or in a Slot per
 * service that builds its instance on first request. Each lazy getter passes Slot.get an anonymous
 * Creator, which makes the instance by reflection on a class name (newInstance) or through the
 * feature router (featureRouterCreate); Slot then starts it and caches it. Every Creator builds
 * its paths with libFile or rootDir, which read the runtime service. So setRuntimeService must be
 * called before any lazy getter, or that getter throws ServiceNotAvailableException with a
 * "runtime" cause. Setters replace the held value directly, without creating or starting anything.
 */
package coldfusion.server;

import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.ClientScopeService;
import coldfusion.server.j2ee.SecurityHelper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands out the server's services.
 *
 * Each service is held in a field with a setter. A service whose implementation is in the server
 * is created the first time it is asked for, by class name, with its settings file in the
 * runtime service's lib directory, and started; the edition-dependent ones (security, monitoring,
 * archive and deploy) are created through the feature router. If that fails, the getter throws
 * ServiceNotAvailableException. The other getters return what was set, or null.
 */
public final class ServiceFactory
{
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ServiceFactory()
    {
    }

    /**
     * Thrown when a service is asked for that is not there and cannot be created.
     */
    public static class ServiceNotAvailableException extends ServiceRuntimeException
    {
        /**
         * Slot.get compares this name with its own, to tell its own failure apart from one raised
         * by another slot or by the runtime lookup.
         */
        public final String service;

        public ServiceNotAvailableException(String service)
        {
            super("The " + service + " service is not available.");
            this.service = service;
        }

        /**
         * The cause's text is put into the message as well as kept as the cause, so a log that
         * prints only the message still shows what went wrong.
         */
        public ServiceNotAvailableException(String service, Throwable cause)
        {
            super("The " + service + " service is not available: " + cause, cause);
            this.service = service;
        }
    }

    /**
     * Settings files, in the runtime service's lib directory.
     */
    public static final String LICENSE_FILE = "license.properties";
    public static final String SECURITY_FILE = "neo-security.xml";
    public static final String PASSWORD_FILE = "password.properties";
    public static final String CUSTOM_ROLES_FILE = "customroles.properties";
    public static final String POLICY_FILE = "coldfusion.policy";
    public static final String DOCUMENT_FILE = "neo-document.xml";
    public static final String WATERMARK_FILE = "watermark.gif";
    public static final String GRAPHING_FILE = "neo-graphing.xml";
    public static final String MAIL_FILE = "neo-mail.xml";
    public static final String DOTNET_FILE = "neo-dotnet.xml";
    public static final String MONITORING_FILE = "neo-monitoring.xml";
    public static final String ARCHIVE_DEPLOY_FILE = "neo-archivedeploy.xml";

    /**
     * The router is loaded by name, so an edition without it gives ClassNotFoundException, which
     * Slot.get turns into ServiceNotAvailableException.
     */
    private static final String FEATURE_ROUTER = "coldfusion.featurerouter.FeatureRouter";

    /**
     * These fields are written and read without locks; volatile lets a service set on one thread
     * be seen by getters on other threads. Each getter returns null until its setter has run.
     */
    private static volatile RuntimeService runtimeService;
    private static volatile DebuggingService debuggingService;
    private static volatile DataSourceService dataSourceService;
    private static volatile SchedulerService schedulerService;
    private static volatile LoggingService loggingService;
    private static volatile VerityService verityService;
    private static volatile EventGatewayService eventProcessorService;
    private static volatile CronService cronService;
    private static volatile MetricsService metricsService;
    private static volatile XmlRpcService xmlRpcService;
    private static volatile ClientScopeService clientScopeService;

    /**
     * The slot name appears in exception messages, for example "The mail spool service is not
     * available."
     */
    private static final Slot license = new Slot("license");
    private static final Slot security = new Slot("security");
    private static final Slot monitoring = new Slot("monitoring");
    private static final Slot archiveDeploy = new Slot("archive and deploy");
    private static final Slot document = new Slot("document");
    private static final Slot graphing = new Slot("graphing");
    private static final Slot mailSpool = new Slot("mail spool");
    private static final Slot dotNet = new Slot(".NET");

    // ---- services created on first use ----

    public static LicenseService getLicenseService()
    {
        // The Creator runs only when the slot is empty, so the class lookup and the license file
        // path are resolved on the first request alone.
        return (LicenseService) license.get(new Creator()
        {
            Object create()
            {
                return newInstance("coldfusion.license.LicenseServiceImpl",
                        new Class[] { File.class }, new Object[] { libFile(LICENSE_FILE) });
            }
        });
    }

    public static void setLicenseService(LicenseService service)
    {
        license.set(service);
    }

    public static SecurityService getSecurityService()
    {
        return (SecurityService) security.get(new Creator()
        {
            Object create() throws Exception
            {
                // The method name and parameter types must match a public method of the feature
                // router exactly, or getMethod throws NoSuchMethodException.
                return featureRouterCreate("createSecurityService",
                        new Class[] { File.class, File.class, File.class, String.class, SecurityHelper.class },
                        new Object[] { libFile(SECURITY_FILE), libFile(PASSWORD_FILE), libFile(CUSTOM_ROLES_FILE),
                                rootDir(), securityHelper() });
            }
        });
    }

    public static void setSecurityService(SecurityService service)
    {
        security.set(service);
    }

    public static MonitoringService getMonitoringService()
    {
        return (MonitoringService) monitoring.get(new Creator()
        {
            Object create() throws Exception
            {
                return featureRouterCreate("createMonitoringService", new Class[] { File.class },
                        new Object[] { libFile(MONITORING_FILE) });
            }
        });
    }

    public static void setMonitoringService(MonitoringService service)
    {
        monitoring.set(service);
    }

    public static ArchiveDeployService getArchiveDeployService()
    {
        return (ArchiveDeployService) archiveDeploy.get(new Creator()
        {
            Object create() throws Exception
            {
                return featureRouterCreate("createArchiveDeployService", new Class[] { File.class },
                        new Object[] { libFile(ARCHIVE_DEPLOY_FILE) });
            }
        });
    }

    public static void setArchiveDeployService(ArchiveDeployService service)
    {
        archiveDeploy.set(service);
    }

    public static DocumentService getDocumentService()
    {
        return (DocumentService) document.get(new Creator()
        {
            Object create()
            {
                return newInstance("coldfusion.document.DocumentServiceImpl",
                        new Class[] { File.class, File.class, String.class },
                        new Object[] { libFile(DOCUMENT_FILE), libFile(WATERMARK_FILE), rootDir() });
            }
        });
    }

    public static void setDocumentService(DocumentService service)
    {
        document.set(service);
    }

    public static GraphingService getGraphingService()
    {
        return (GraphingService) graphing.get(new Creator()
        {
            Object create()
            {
                return newInstance("coldfusion.graph.InteractiveGraphingServiceImpl",
                        new Class[] { File.class }, new Object[] { libFile(GRAPHING_FILE) });
            }
        });
    }

    public static void setGraphingService(GraphingService service)
    {
        graphing.set(service);
    }

    public static MailSpoolService getMailSpoolService()
    {
        return (MailSpoolService) mailSpool.get(new Creator()
        {
            Object create()
            {
                return newInstance("coldfusion.mail.MailSpooler",
                        new Class[] { File.class, String.class }, new Object[] { libFile(MAIL_FILE), rootDir() });
            }
        });
    }

    public static void setMailSpoolService(MailSpoolService service)
    {
        mailSpool.set(service);
    }

    public static DotNetService getDotNetService()
    {
        return (DotNetService) dotNet.get(new Creator()
        {
            Object create()
            {
                return newInstance("coldfusion.runtime.dotnet.DotNetServiceImpl",
                        new Class[] { File.class }, new Object[] { libFile(DOTNET_FILE) });
            }
        });
    }

    public static void setDotNetService(DotNetService service)
    {
        dotNet.set(service);
    }

    // ---- services that are set ----

    public static RuntimeService getRuntimeService()
    {
        return runtimeService;
    }

    public static void setRuntimeService(RuntimeService service)
    {
        runtimeService = service;
    }

    public static DebuggingService getDebuggingService()
    {
        return debuggingService;
    }

    public static void setDebuggingService(DebuggingService service)
    {
        debuggingService = service;
    }

    public static DataSourceService getDataSourceService()
    {
        return dataSourceService;
    }

    public static void setDataSourceService(DataSourceService service)
    {
        dataSourceService = service;
    }

    public static SchedulerService getSchedulerService()
    {
        return schedulerService;
    }

    public static void setSchedulerService(SchedulerService service)
    {
        schedulerService = service;
    }

    public static LoggingService getLoggingService()
    {
        return loggingService;
    }

    public static void setLoggingService(LoggingService service)
    {
        loggingService = service;
    }

    public static VerityService getVerityService()
    {
        return verityService;
    }

    public static void setVerityService(VerityService service)
    {
        verityService = service;
    }

    public static EventGatewayService getEventProcessorService()
    {
        return eventProcessorService;
    }

    public static void setEventProcessorService(EventGatewayService service)
    {
        eventProcessorService = service;
    }

    public static CronService getCronService()
    {
        return cronService;
    }

    public static void setCronService(CronService service)
    {
        cronService = service;
    }

    public static MetricsService getMetricsService()
    {
        return metricsService;
    }

    public static void setMetricsService(MetricsService service)
    {
        metricsService = service;
    }

    public static XmlRpcService getXmlRpcService()
    {
        return xmlRpcService;
    }

    public static void setXmlRpcService(XmlRpcService service)
    {
        xmlRpcService = service;
    }

    public static ClientScopeService getClientScopeService()
    {
        return clientScopeService;
    }

    public static void setClientScopeService(ClientScopeService service)
    {
        clientScopeService = service;
    }

    // ---- creation ----

    private abstract static class Creator
    {
        abstract Object create() throws Exception;
    }

    /**
     * Holds one service created on first use. Creation runs once at a time; a thread that asks
     * for the service while creating it (a circular start-up) gets ServiceNotAvailableException.
     */
    private static final class Slot
    {
        private final String name;
        private volatile Object service;
        /**
         * Read and written only while holding this slot's monitor, so it needs no volatile.
         */
        private Thread creator;

        Slot(String name)
        {
            this.name = name;
        }

        void set(Object s)
        {
            service = s;
        }

        Object get(Creator creatorFn)
        {
            Object s = service;
            if (s != null)
                return s;
            synchronized (this)
            {
                if (service != null)
                    return service;
                // synchronized is reentrant, so if a service's constructor or start asks for its
                // own service again, that call gets past the lock. This check catches the loop:
                // the nested call throws instead of recursing. A different thread waits on the
                // monitor instead.
                if (creator == Thread.currentThread())
                    throw new ServiceNotAvailableException(name,
                            new IllegalStateException("it is asked for while it is being created"));
                creator = Thread.currentThread();
                try
                {
                    // A Creator may return null, for example from a feature router that offers no
                    // implementation. That case becomes ServiceNotAvailableException under this
                    // slot's name.
                    Object created = creatorFn.create();
                    if (created == null)
                        throw new ServiceNotAvailableException(name);
                    // start runs while the lock is held, so other threads asking for this service
                    // wait until it has started. If start throws, the slot stays empty and the
                    // next request tries to create it again.
                    if (created instanceof Service)
                        ((Service) created).start();
                    // a service set while this one was starting wins
                    if (service == null)
                        service = created;
                    // set does not take the lock, so a service set during start is kept. The
                    // instance just created is then discarded, even though it has been started.
                    return service;
                }
                catch (ServiceNotAvailableException e)
                {
                    // A failure that is already about this slot, such as the null result or the
                    // circular request, is rethrown unchanged. A failure from another service, for
                    // example "runtime" from libFile, is wrapped so that the message names this
                    // service and keeps the inner failure as the cause.
                    if (name.equals(e.service))
                        throw e;
                    throw new ServiceNotAvailableException(name, e);
                }
                catch (InvocationTargetException e)
                {
                    // Unwraps reflective calls from featureRouterCreate, so the cause is the
                    // router's own exception rather than the reflection wrapper.
                    throw new ServiceNotAvailableException(name, e.getTargetException());
                }
                catch (Exception e)
                {
                    throw new ServiceNotAvailableException(name, e);
                }
                catch (LinkageError e)
                {
                    throw new ServiceNotAvailableException(name, e);
                }
                finally
                {
                    // Clearing the creator lets a later request retry after a failure, instead of
                    // being mistaken for a circular one.
                    creator = null;
                }
            }
        }
    }

    private static Object newInstance(String className, Class[] types, Object[] args)
    {
        try
        {
            // Resolves and initialises the class through the loader that loaded ServiceFactory.
            Class c = Class.forName(className, true, ServiceFactory.class.getClassLoader());
            // Needs a public constructor whose parameter types match exactly; the argument array
            // must be in the same order.
            Constructor k = c.getConstructor(types);
            return k.newInstance(args);
        }
        catch (InvocationTargetException e)
        {
            // A runtime exception thrown by the constructor reaches Slot.get unchanged. A checked
            // one is wrapped in ServiceRuntimeException, and both end up as the cause of
            // ServiceNotAvailableException.
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new ServiceRuntimeException(t);
        }
        catch (ReflectiveOperationException e)
        {
            // Covers a missing class, no matching public constructor, an abstract class and access
            // failures.
            throw new ServiceRuntimeException("The class " + className + " cannot be created: " + e, e);
        }
    }

    // The feature router creates the implementation the licensed edition allows.
    private static Object featureRouterCreate(String method, Class[] types, Object[] args) throws Exception
    {
        Class c = Class.forName(FEATURE_ROUTER, true, ServiceFactory.class.getClassLoader());
        // getInstance is static, so it is invoked with a null receiver.
        Object router = c.getMethod("getInstance").invoke(null);
        Method m = c.getMethod(method, types);
        // An exception thrown inside the router method arrives as InvocationTargetException, which
        // Slot.get unwraps.
        return m.invoke(router, args);
    }

    private static RuntimeService runtime()
    {
        RuntimeService rs = runtimeService;
        // Throwing here, rather than returning null, makes every lazy creation fail the same way
        // when it runs before setRuntimeService.
        if (rs == null)
            throw new ServiceNotAvailableException("runtime");
        return rs;
    }

    private static File libFile(String name)
    {
        // For example, with a lib directory of /opt/cf/lib, MAIL_FILE resolves to
        // /opt/cf/lib/neo-mail.xml.
        return new File(runtime().getLibDir(), name);
    }

    // The sandbox switches go to the launcher's jvm.config, where there is one.
    private static SecurityHelper securityHelper()
    {
        String root = rootDir();
        String sep = File.separator;
        // With root /opt/cf on a system that uses "/" as separator, the first path is
        // /opt/cf/runtime/bin/jvm.config. The policy path comes from the runtime lib directory
        // instead.
        return new SecurityHelper(root + sep + "runtime" + sep + "bin" + sep + "jvm.config",
                libFile(POLICY_FILE).getPath());
    }

    private static String rootDir()
    {
        // Like libFile, this fails with the "runtime" ServiceNotAvailableException when no runtime
        // service is set.
        return runtime().getRootDir();
    }
}

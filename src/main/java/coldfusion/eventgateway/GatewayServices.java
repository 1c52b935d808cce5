package coldfusion.eventgateway;

import coldfusion.server.EventGatewayService;
import coldfusion.server.ServiceFactory;

/**
 * What the event gateway service offers to gateways: the queue their incoming events go to, and
 * the gateway logs. There is one instance; getGatewayServices returns it.
 */
public class GatewayServices
{
    public static final int DEFAULT_THREAD_POOL_SIZE = 10;
    public static final int DEFAULT_MAX_QUEUE_SIZE = 5000;

    private static final GatewayServices instance = new GatewayServices();

    private EventRequestDispatcher dispatcher;
    private EventGatewayService dispatcherService;
    private Logger defaultLogger;

    protected GatewayServices()
    {
    }

    public static GatewayServices getGatewayServices()
    {
        return instance;
    }

    /**
     * Sets up the event queue and its thread pool for the service; the gateway service calls it
     * when it starts. Without that call the queue is set up with the defaults on first use.
     */
    public synchronized void init(EventGatewayService service, int threadPoolSize, int maxQueueSize)
    {
        EventRequestDispatcher d = new EventRequestDispatcher();
        d.init(service, threadPoolSize, maxQueueSize);
        dispatcher = d;
        dispatcherService = service;
    }

    private synchronized EventRequestDispatcher getDispatcher()
    {
        EventGatewayService service = ServiceFactory.getEventProcessorService();
        if (service == null) {
            return null;
        }
        if (dispatcher == null || dispatcherService != service) {
            init(service, DEFAULT_THREAD_POOL_SIZE, DEFAULT_MAX_QUEUE_SIZE);
        }
        return dispatcher;
    }

    /**
     * Queues an incoming event for its listener component. False when the queue is full or the
     * event gateway service is not running.
     */
    public boolean addEvent(CFEvent msg)
    {
        EventRequestDispatcher d = getDispatcher();
        if (d == null) {
            getLogger().error("The event gateway service is not running; the event from gateway "
                    + (msg == null ? null : msg.getGatewayID()) + " was dropped.");
            return false;
        }
        return d.addEvent(msg);
    }

    /**
     * The number of events waiting in the queue.
     */
    public int getQueueSize()
    {
        EventRequestDispatcher d = getDispatcher();
        return d == null ? 0 : d.getQueueSize();
    }

    public int getMaxQueueSize()
    {
        EventRequestDispatcher d = getDispatcher();
        return d == null ? 0 : d.getMaxQueueSize();
    }

    /**
     * The event gateway log: the service's when it has one, else eventgateway.log.
     */
    public Logger getLogger()
    {
        EventGatewayService service = ServiceFactory.getEventProcessorService();
        if (service != null) {
            Logger l = service.getLogger();
            if (l != null) {
                return l;
            }
        }
        synchronized (this) {
            if (defaultLogger == null) {
                defaultLogger = Logger.getLogger(Logger.DEFAULT_LOG);
            }
            return defaultLogger;
        }
    }

    /**
     * A log of its own for a gateway, written to &lt;name&gt;.log.
     */
    public Logger getLogger(String name)
    {
        return Logger.getLogger(name);
    }
}

package coldfusion.server;

import java.util.Map;

/**
 * Life cycle shared by every server service.
 */
public interface Service
{
    public static final int STARTING = 2;
    public static final int STARTED = 4;
    public static final int STOPPING = 8;
    public static final int STOPPED = 16;
    public static final int FAILED = 32;

    public void start() throws ServiceException;

    public void stop() throws ServiceException;

    public void restart() throws ServiceException;

    /**
     * One of STARTING, STARTED, STOPPING, STOPPED or FAILED.
     */
    public int getStatus();

    public ServiceMetaData getMetaData();

    public Object getProperty(String name);

    public void setProperty(String name, Object value);

    /**
     * Describes the settings maps of the service: for a map initialised under a name N, the
     * entries "N.keys", "N.types" and "N.formats" are parallel comma lists, and "N.value" names
     * the description of the maps held as its values.
     */
    public Map getResourceBundle();

    public void addServiceListener(ServiceListener listener);
}

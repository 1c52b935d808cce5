package coldfusion.eventgateway;

import coldfusion.server.ServiceRuntimeException;

/**
 * Base of the gateways: it keeps the id, the listener components and the status, and wraps the
 * startGateway and stopGateway hooks of the subclass in start, stop and restart.
 */
public abstract class GenericGateway implements Gateway
{
    protected String gatewayID;

    protected String[] listeners = new String[0];

    protected volatile int status = STOPPED;

    public GenericGateway(String gatewayID)
    {
        this.gatewayID = gatewayID;
    }

    public void setGatewayID(String id)
    {
        this.gatewayID = id;
    }

    public String getGatewayID()
    {
        return gatewayID;
    }

    public void setCFCListeners(String[] listeners)
    {
        this.listeners = (listeners == null) ? new String[0] : (String[]) listeners.clone();
    }

    public GatewayHelper getHelper()
    {
        return null;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Runs startGateway. The status is RUNNING afterwards unless the hook set another; a failure
     * leaves it FAILED and is thrown on.
     */
    public synchronized void start()
    {
        status = STARTING;
        try {
            startGateway();
            if (status == STARTING) {
                status = RUNNING;
            }
        } catch (RuntimeException e) {
            status = FAILED;
            getGatewayServices().getLogger().error("Gateway " + gatewayID + " failed to start: " + e, e);
            throw e;
        } catch (Exception e) {
            status = FAILED;
            getGatewayServices().getLogger().error("Gateway " + gatewayID + " failed to start: " + e, e);
            throw new ServiceRuntimeException(e);
        }
    }

    /**
     * Runs stopGateway; the status is STOPPED afterwards even when the hook fails.
     */
    public synchronized void stop()
    {
        status = STOPPING;
        try {
            stopGateway();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceRuntimeException(e);
        } finally {
            status = STOPPED;
        }
    }

    public synchronized void restart()
    {
        stop();
        start();
    }

    protected GatewayServices getGatewayServices()
    {
        return GatewayServices.getGatewayServices();
    }

    /**
     * Posts an incoming event to each listener component (each gets its own copy of the event),
     * or once to the gateway's default component when there are no listeners. True when every
     * event was queued.
     */
    protected boolean sendMessage(CFEvent event)
    {
        if (event == null) {
            return false;
        }
        String[] targets = listeners;
        GatewayServices services = getGatewayServices();
        if (targets == null || targets.length == 0) {
            return services.addEvent(event);
        }
        boolean ok = true;
        for (int i = 0; i < targets.length; i++) {
            CFEvent e = (i == 0) ? event : new CFEvent(event);
            e.setCfcPath(targets[i]);
            if (!services.addEvent(e)) {
                ok = false;
            }
        }
        return ok;
    }

    protected abstract void startGateway() throws Exception;

    protected abstract void stopGateway() throws Exception;
}

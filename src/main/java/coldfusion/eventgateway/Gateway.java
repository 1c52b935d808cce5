package coldfusion.eventgateway;

/**
 * An event gateway: it receives messages from some outside source and posts them as CFEvents to
 * its listener components, and sends the messages that pages hand it (SendGatewayMessage).
 */
public interface Gateway
{
    public static final int STARTING = 1;
    public static final int RUNNING = 2;
    public static final int STOPPING = 3;
    public static final int STOPPED = 4;
    public static final int FAILED = 5;

    public void setGatewayID(String id);

    public String getGatewayID();

    /**
     * The paths of the components that receive this gateway's events.
     */
    public void setCFCListeners(String[] listeners);

    /**
     * The object GetGatewayHelper returns for this gateway, or null.
     */
    public GatewayHelper getHelper();

    public void start();

    public void stop();

    public void restart();

    /**
     * One of STARTING, RUNNING, STOPPING, STOPPED, FAILED.
     */
    public int getStatus();

    /**
     * Sends a message out through the gateway and returns the gateway's answer.
     */
    public String outgoingMessage(CFEvent cfmsg);
}

package coldfusion.server;

import coldfusion.eventgateway.EventRequestHandler;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.Logger;

/**
 * The event gateways and the handler of their incoming events.
 */
public interface EventGatewayService extends Service
{
    /**
     * The gateway of that id, or null.
     */
    public Gateway getGateway(String gatewayId);

    public EventRequestHandler getEventRequestHandler();

    public Logger getLogger();

    public void incrementEventsOut(String gatewayId);

    public void incrementEventsIn(String gatewayId);
}

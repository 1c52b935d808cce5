package coldfusion.eventgateway.flex;

import coldfusion.runtime.ApplicationException;

/**
 * The errors of the data services gateways when the message broker of this server cannot take
 * their message.
 */
public class FlexGatewayExceptions
{
    /** No message broker runs in this server. */
    public static class CantFindFlexException extends ApplicationException
    {
        public CantFindFlexException()
        {
        }
    }

    /** The broker has no service of that id ("message-service", "data-service"). */
    public static class CantFindFlexService extends ApplicationException
    {
        public String service;

        public CantFindFlexService(String service)
        {
            this.service = service;
        }
    }

    /** The service has no destination of that id. */
    public static class CantFindFlexDestination extends ApplicationException
    {
        public String service;
        public String destination;

        public CantFindFlexDestination(String service, String destination)
        {
            this.service = service;
            this.destination = destination;
        }
    }

    /** The destination is not served by this server's adapter of that kind. */
    public static class NotCFDestination extends ApplicationException
    {
        public String adapter;
        public String destination;

        public NotCFDestination(String adapter, String destination)
        {
            this.adapter = adapter;
            this.destination = destination;
        }
    }
}

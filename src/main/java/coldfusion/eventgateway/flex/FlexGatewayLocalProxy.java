package coldfusion.eventgateway.flex;

import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;
import coldfusion.server.EventGatewayService;
import coldfusion.server.ServiceFactory;

import flex.messaging.MessageException;
import flex.messaging.messages.AsyncMessage;

/**
 * This class implements a local CF-side proxy to the locally running EventGateway service.
 */
public class FlexGatewayLocalProxy implements FlexToCFProxy
{
  /**
   * Implementation of FlexToCFProxy interface for local proxy.  Just passes the AsyncMessage
   * through to the EventGatewayService.
   */
  public boolean sendToCFGateway(AsyncMessage message) throws MessageException
  {
    /* The target gateway uses a value in the messages headers called
       gatewayid to denote which incoming EventGateway to go through. */

    String gwId = (String) message.getHeader("gatewayid");

    
    /* push message on to our event gateway service, extract the gateway ID and
       get the appropriate gateway then call incomingMessage on it. */
    
    EventGatewayService service = ServiceFactory.getEventProcessorService();
    // With no gateway service the message is refused by returning false rather than throwing.
    if (service == null)
      return false;

    // A missing or stopped gateway raises MessageException, so the Flex sender sees the error.
    Gateway gateway = service.getGateway(gwId);
    // status 2 means the gateway is running
    if (gateway == null || gateway.getStatus() != Gateway.RUNNING) 
    {
      throw new MessageException("You have specified a gateway ID [" + gwId + "] that does not exist or is not currently running.");
    }
    
    // Only FlexMessagingGateway accepts AsyncMessage input.
    if (!(gateway instanceof FlexMessagingGateway))
    {
      throw new MessageException("Gateway " + gwId + " is not a FlexMessagingGateway");
    }
    
    // The gateway's own result is passed back unchanged.
    return ((FlexMessagingGateway) gateway).incomingMessage(message);
  }
}

package coldfusion.eventgateway;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.Cast;
import coldfusion.server.EventGatewayService;
import coldfusion.util.FastHashtable;
import coldfusion.util.Utils;

import java.io.File;
import java.util.Map;

/**
 * The EventRequestHandler is used to handle events dispatched from a gateway.
 * 
 */
public class EventRequestHandler
{

	/**
	 * Map of CFCs to invoke for each registered gateway ID.
	 */
	private static FastHashtable cfcRegistry = new FastHashtable();
        
        
	/**
	 * Gateway Service that intializes and uses EventRequestHandler 
	 */
     private static EventGatewayService eventService = null;
	
    /**
     * Default CFC entry point.
     */
    private static String default_cfcentrypoint = "onIncomingMessage";
	
	/**
	 * Initializes the EventRequestHandler
	 */
	protected void init(EventGatewayService ep)
	{
                eventService = ep;
                eventService.getLogger().info("Initializing EventRequestHandler");
	}
        
        /**
         * Assign a given CFC to handle requests from a gateway.
         */
        public synchronized void setCFCPaths(String id, String[] paths) 
        {
            // Replaces any earlier paths for the same id.
            cfcRegistry.put(id, paths);
        }

        /**
         * Returns the CFC paths assigned to handle requests from a gateway.
         */
        public synchronized String[] getCFCPaths(String id) 
        {
            // Returns null for an id that was never registered or was removed.
            return (String[]) cfcRegistry.get(id);
        }
        
        public synchronized void removeCFCPaths(String id)
        {
            cfcRegistry.remove(id);
        }
        
        /**
         * @param 	id 	A Gateway ID to check
         * @return 	true if the gateway id is registered
         */
        public synchronized boolean isRegisteredGW(String id) 
        {
            return cfcRegistry.containsKey(id);
        }
        
        /**
         * Retrieves the first CFC path assigned to handle requests from a gateway
         * with a given ID.
         */
        public String getDefaultCFCPath(String id) 
        {
            // Returns null both for an unregistered id and for an empty path array.
            String[] paths = getCFCPaths(id);
            if(paths != null && paths.length > 0)
                return paths[0];
            else
                return null;
        }

        
        /**
         * Processes an Event Message
         */
        public boolean processRequest(CFEvent msg) throws Throwable
        {
            boolean ret = false;
            
            // Events from unregistered gateways return false with no monitor start or end
            // recorded.
            if(isRegisteredGW(msg.getGatewayID()))
            {
                // onRequestEnd runs in finally even when the CFC throws; onError sees the
                // throwable first, and it is then rethrown to the dispatcher.
                RequestMonitorEventProcessor.onRequestStart();
                try 
                {
                    ret = invokeCFC(msg.getGatewayID(), msg);
                } 
                catch(Throwable t)
                {
                    RequestMonitorEventProcessor.onError(t);
                    throw t;
                }
                finally 
                {
                    RequestMonitorEventProcessor.onRequestEnd();
                }
                
            }
            
            return ret;
            
        }
        
        /**
         * Invokes the CFC, using the EventProxy.      
         */
        private boolean invokeCFC(String id, CFEvent msg)
            throws Throwable 
        {
            // Check inputs
            if(msg == null)
                return false;
            // Get the data for invoking the CFC component method.
            String gwID = msg.getGatewayID();
            String cfcPath = msg.getCfcPath();
            // Only a path given in the event is made canonical; the registry default is used as
            // stored.
            if (cfcPath == null) {
                // No CFC path given in the event, so use the gateway's default one.
                cfcPath = getDefaultCFCPath(id);
            } else {
                //   Get the canonical path of the cfc. So we don't get 
                // multiple interpretors for  any references to a cfc by the
                // multiple paths from a gateway.
                cfcPath = Utils.getCanonicalPath(new File(cfcPath));
            }
            String originatorID = msg.getOriginatorID();
            if (originatorID == null)
            {
                // Without an originator this literal is used, so all such events from one gateway
                // share a single session id.
                originatorID = "originatorID";
            }
            String gwType = msg.getGatewayType();
            String cfcEntryPoint = msg.getCfcMethod();
            if(cfcEntryPoint == null)
                cfcEntryPoint = default_cfcentrypoint;


            Integer timeout = msg.getCfcTimeOut();

            StringBuffer sessionid = new StringBuffer();
            // The session id is type_gateway_originator, e.g. type "SMS", gateway "gw1",
            // originator "555" gives "SMS_gw1_555".
            sessionid.append(gwType)
                .append('_')
                .append(gwID)
                .append('_')
                .append(originatorID);


            EventProxy proxy = new EventProxy();
            EventContext eventContext = new EventContext();
            eventContext.data = msg;
            eventContext.cfcPath = cfcPath;
            eventContext.sessionId = sessionid.toString();
            eventContext.gwType = gwType;
            eventContext.cfcMethod = cfcEntryPoint;
            eventContext.originatorID = originatorID;
            eventContext.gwID = gwID;
            eventContext.cfcTimeout = timeout;

            proxy.invokeComponent(eventContext);


            // A reply is sent only for a non-empty map; it goes out through the same gateway and
            // counts as an event out.
            Map retValue = Cast._Map(eventContext.returnValue);

            if(retValue != null && retValue.size() > 0)
            {
                CFEvent retMsg = new CFEvent(gwID);
                retMsg.setData(retValue);
                retMsg.setOriginatorID(originatorID);
                retMsg.setGatewayType(gwType);
                
                Gateway gateway =  eventService.getGateway(gwID);
                
                gateway.outgoingMessage(retMsg);
                eventService.incrementEventsOut(gwID);
                
            }
                
            // True even when no reply was sent.
            return true;
        }
}

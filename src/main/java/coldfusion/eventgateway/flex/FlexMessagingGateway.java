/*
 * Bridges ColdFusion event gateway events and Flex/Data Services messages in both directions. An
 * outgoing CFEvent becomes an AsyncMessage. In local mode it goes straight to a
 * CFEventGatewayAdapter in the in-process MessageBroker; in remote mode it goes to an RMI proxy
 * found by host, port and destination. In remote mode the gateway also binds a FlexToCFProxyServer
 * in the RMI registry. incomingMessage turns an AsyncMessage back into a CFEvent for
 * GenericGateway.sendMessage. A properties file read by readConfig sets destination, host and
 * allowedIPs, and whether host is present chooses the mode; verifyHost limits callers to
 * allowedIPs or the local machine.
 */
package coldfusion.eventgateway.flex;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GenericGateway;
import coldfusion.eventgateway.Logger;
import coldfusion.eventgateway.flex.rmi.CFToFlexProxy;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxyServer;
import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.flash.messaging.io.amf.Translator.CFASSerializer;
import coldfusion.flex.CFEventGatewayAdapter;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceException;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.UUIDUtils;

import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class FlexMessagingGateway 
extends GenericGateway
implements Gateway {
    
    /**
     * Logger name passed to the gateway services to get this gateway's logger.
     */
    private static final String LOG = "flexmessaginggateway";
    
    
    /**
     * Path of the properties file; null or blank means the defaults set in the constructor are
     * kept.
     */
    private String config;
    
    /**
     * Only read when localFlex is false, as the RMI host of the Flex side's proxies.
     */
    private String host;

    /**
     * Destination from the config file; when null, each outgoing event must name its own in its
     * "destination" key.
     */
    private String destination;
    
    private Logger log;
    
    /**
     * Also handed to the AMF serializer and deserializer; stays null when no config file was read.
     */
    private Properties configProperties;

    public FlexMessagingGateway(String gatewayID, String conf)
    throws ServiceException {
        super(gatewayID);
        
        // initialize first to default values
        host = "localhost";
        // Defaults are set before readConfig, so a missing or blank config path leaves a local
        // gateway with no IP list.
        allowedIPs = null;
        rmiport = DataServicesRMIRegistry.getDefaultPort();
        localFlex = true;
        
        config = conf;
        log = getGatewayServices().getLogger( LOG );
        // Reading here makes an unreadable config file fail construction with a ServiceException.
        readConfig();
    }

    /* (non-Javadoc)
     * @see coldfusion.eventgateway.GenericGateway#startGateway()
     */
    protected void startGateway()
    throws Exception {
        status = STARTING;
        
        // The file is read again on each start, so edits take effect on restart; a blank path
        // leaves the current values as they are.
        readConfig();
        
        // Only remote mode needs the RMI registry, since local mode talks to the MessageBroker in
        // this JVM.
        if (!localFlex) {
           DataServicesRMIRegistry.startRegistry();
           registerServer();
        }
        status = RUNNING;
    }
    
    private void registerServer() 
    throws Exception {
        try {
            FlexToCFProxyServer proxy = new FlexToCFProxyServer(this);
            // With rmiport 1099 and gateway ID Flex1 this gives
            // //localhost:1099/cfeventgateway/Flex1; rebind replaces any earlier binding under
            // that name, so a restart does not fail on it.
            myLocation = "//localhost:" + rmiport + "/" + "cfeventgateway/" + getGatewayID();
            Naming.rebind(myLocation, proxy);              
        } catch (Exception e) {
            log.error("Gateway " + getGatewayID() + ": Problem registering RMI proxy: " + e.toString(), e);
            // Status is set to FAILED before rethrowing so the gateway is not left in STARTING.
            status = FAILED;
            throw e;
        }
    }
    
    /* (non-Javadoc)
     * @see coldfusion.eventgateway.GenericGateway#stopGateway()
     */
    protected void stopGateway() 
    throws Exception { 
        if( !localFlex ) {
            try {
                // Unbind errors are only logged, so stopping always reaches STOPPED.
                Naming.unbind(myLocation);
            } catch (Exception e) {
                log.debug("Gateway " + getGatewayID() + ": Problem unbinding: " + e.toString(), e);
            }
        }
        status = STOPPED;
    }
    
    /* (non-Javadoc)
     * @see coldfusion.eventgateway.Gateway#outgoingMessage(coldfusion.eventgateway.CFEvent)
     */
    public String outgoingMessage(CFEvent cfmsg) {
        // Success returns "TRUE" and remote send failures return a "FALSE: ..." string, while
        // local-mode problems and a missing destination are thrown instead.
        String ret = "TRUE";
        log.debug("+++++++++++++++Entering outgoingMessage+++++++++++++++++=");
        
        // The configured destination wins over the event's; an event value that is not a String is
        // ignored.
        String dest = this.destination;
        if (dest == null) {
            // Destination not spec'd as part of the config
            // try the CFEvent
            Object o = cfmsg.getData().get("destination");
            if (o instanceof String) {
                dest = (String) o;
            }
        }
       
        if (dest == null) {
            // No dest found 
            throw new UnknownDestinationException(this);
        }
        
        log.debug("+++++++++++++++Using destination: " + dest + "+++++++++++++++");
        
        if( this.localFlex ) {
           // Each missing link in the chain (broker, "message-service", destination, adapter type)
           // raises its own exception.
           MessageBroker mb = MessageBroker.getMessageBroker(null);
           if (mb == null) {
              throw new FlexGatewayExceptions.CantFindFlexException ();
           }
           
           Service service = mb.getService("message-service");
           if (service == null) {
              throw new FlexGatewayExceptions.CantFindFlexService ("message-service");
           }
           
           Destination d = service.getDestination(dest);
           if (d == null) {
              throw new FlexGatewayExceptions.CantFindFlexDestination ("Message Service", dest);
           }
           
           ServiceAdapter a = d.getAdapter();
           
           // Only destinations whose adapter is a CFEventGatewayAdapter can accept messages from
           // this gateway.
           if ((a == null) || !(a instanceof CFEventGatewayAdapter)){
              throw new FlexGatewayExceptions.NotCFDestination ("Event Gateway", dest);
           }
           
           CFEventGatewayAdapter adapter = (CFEventGatewayAdapter)a;
           AsyncMessage msg = this.convertToFlexMessage(cfmsg, dest);
           adapter.send(msg);
        } else { 
            // Try to locate RMI proxy
            CFToFlexProxy proxy = findFlexProxy(dest);
            
            log.debug("+++++++++++++++Found RMI proxy+++++++++++++++");
        
            // The proxy lookup sits outside this try, so its exceptions reach the caller, while
            // conversion and send failures become "FALSE" strings.
            try {
                AsyncMessage msg = convertToFlexMessage(cfmsg, dest);
                
                log.debug("+++++++++++++++Converted ColdFusion Message to Flex AsyncMessage:\n" + msg.toString());
                
                log.debug("+++++++++++++++Calling sendToFlexAdapter()+++++++++++++++");
                boolean ok = proxy.sendToFlexAdapter(msg);
                log.debug("+++++++++++++++Returned from sendToFlexAdapter(), result is " + ok + "+++++++++++++++");
                if (!ok) {
                    ret = "FALSE: Flex Server returned failure, see Flex server log messages for details.";
                }
            } catch (ServerException se) {
                log.debug("+++++++++++++++Caught Server Exception while sending message: " + se.toString() + "+++++++++++++++");
    
                // detail holds the exception raised on the Flex server side of the RMI call.
                if (se.detail != null) {
                    ret = "FALSE: Error on server: " + se.detail.toString();
                }
            } catch (Exception e) {
                log.debug("+++++++++++++++Caught exception while converting or sending message: " + e.toString() + "+++++++++++++++");
                ret = "FALSE: " + e.toString();
            }
        }
        return ret;
    }
    
    /**
     * Returns whatever GenericGateway.sendMessage reports for the converted event.
     */
    public boolean incomingMessage (AsyncMessage msg) {
        log.debug("+++++++++++++++incomingMessage: " + msg.toString() + "+++++++++++++++");
        CFEvent cfevent = convertToCFEvent(msg);
        log.debug("+++++++++++++++Message converted:\n" + msg.toString());
        boolean ret = super.sendMessage(cfevent);
        log.debug("+++++++++++++++Sent message, result: " + ret + "+++++++++++++++");
        return ret;
    }
    
    private void readConfig() 
    throws ServiceException {
        // A blank path leaves every field as it was, including values from an earlier read.
        if ((config == null) || (config.trim().length() == 0)) {
            return;
        }
        // try-with-resources closes the file, and any IOException is rethrown as a
        // ServiceException.
        try (FileInputStream propsFile = new FileInputStream(this.config)) {
            // Read properties
                configProperties = new Properties ();
                configProperties.load(propsFile);
        } catch (IOException e) {
            throw new ServiceException ("Unable to read configuration file: " + e.toString());
        }
        // get the destination
        destination = configProperties.getProperty("destination");
        // get the host
        host = configProperties.getProperty("host");

        // Any host value, even one that trims to empty, selects remote mode; no host property
        // means local mode.
        if (host != null) {
           host = host.trim();
           localFlex = false;
        } else {
           localFlex = true;
        }
        
        // get the allowed IP's
        String iplist = configProperties.getProperty("allowedIPs");

        // Reset first so that removing allowedIPs from the file clears a list from an earlier
        // read.
        allowedIPs = null;
        if (iplist != null) {
           StringTokenizer tok = new StringTokenizer (iplist, ",");
           String[] ipArray = new String[tok.countTokens()];
           int i = 0;
           while (tok.hasMoreTokens()) {
              ipArray[i++] = tok.nextToken().trim();
           }
           if (ipArray.length > 0)
              allowedIPs = ipArray;
        }
    }
    
    /**
     * Synchronized so concurrent sends do not restart the registry or re-register the server at
     * the same time. Looks up //host:rmiport/cfeventadapter/<destination>.
     */
    private synchronized CFToFlexProxy findFlexProxy(String destination) 
    throws UnableToFindProxyException, UnableToContactRMIRegistryException {
        String name = 
            new StringBuffer()
            .append("//")
            .append(host)
            .append(':')
            .append(rmiport)
            .append("/")
            .append("cfeventadapter/")
            .append(destination)
            .toString();
        try {
            return (CFToFlexProxy) Naming.lookup(name);
        } catch (NotBoundException nbe) {
            // NotBoundException means the registry answered but nothing is bound under that name.
            throw new UnableToFindProxyException(this, destination, host, rmiport);
        } catch (RemoteException remex) {
            // A registry that can't be reached on another host is reported as such. On the local
            // host the registry is force-started, this gateway is re-registered and the lookup is
            // tried once more; any failure there is reported as a missing proxy.
            if (host != null && !IPAddressUtils.isLocalHost(host) ) { 
                throw new UnableToContactRMIRegistryException(this, destination, host, rmiport, remex);
            }
            try {
                DataServicesRMIRegistry.forceStartRegistry();
                registerServer();
                return (CFToFlexProxy)Naming.lookup(name);
            } catch (Exception e) {
                throw new UnableToFindProxyException(this, destination, host, rmiport);
            }
        } catch (Exception e) {
            throw new UnableToFindProxyException(this, destination, host, rmiport);
        }
    }
    
    /**
     * Each message gets a fresh UUID, the current time and the event's gateway ID as client ID.
     */
    private AsyncMessage convertToFlexMessage(CFEvent cfmsg, String dest) {
        AsyncMessage out = new AsyncMessage();
        Map data = cfmsg.getData();
        // no messageid... auto-generated
        out.setMessageId(UUIDUtils.createUUID(false));
        out.setTimestamp (System.currentTimeMillis());
        out.setClientId(cfmsg.getGatewayID());
        out.setDestination(dest);
        // correlationid is used only if it is a String, and timetolive is converted with
        // Cast._long when present.
        Object o = data.get("correlationid");
        if( o instanceof String) {
            out.setCorrelationId((String) o);
        }
        o = data.get("timetolive");
        if (o != null) {
            out.setTimeToLive(Cast._long(o));
        }
        // The serializer gets the config properties first and then the event's own data map.
        CFASSerializer serializer = new CFASSerializer();
        if (configProperties != null) {
           serializer.setProperties(configProperties);
        }
        serializer.setProperties(data);
        Object body = data.get("body");
        // A body is required; without one, nothing is sent and MissingBodyException is thrown.
        if (body == null) 
            throw new MissingBodyException(this);
        out.setBody(serializer.translate(body));
        Object h = data.get("headers");
        // Headers are translated only when they are a Map; any other value is ignored.
        if( h instanceof Map ) {
            Map headers = (Map) serializer.translate(h);
            out.setHeaders(headers);
        }
        return out;
    }
    
    /**
     * Builds a CFEvent of type "DataServicesMessaging" whose data keys mirror those
     * convertToFlexMessage reads, plus messageid, timestamp and clientid.
     */
    private CFEvent convertToCFEvent(AsyncMessage msg) {
        CFEvent event = new CFEvent(getGatewayID());
        event.setGatewayType("DataServicesMessaging");
        Object body = msg.getBody();
        CFASDeserializer deserializer = new CFASDeserializer();
        if (configProperties != null) {
           deserializer.setProperties(configProperties);
        }
        Object translatedBody =  deserializer.translate(body);
        Hashtable mydata = new Hashtable();
        mydata.put("messageid", msg.getMessageId());
        mydata.put("destination", msg.getDestination());
        mydata.put("body", translatedBody);
        mydata.put("correlationid", msg.getCorrelationId());
        // timestamp becomes a Date and timetolive a decimal string, for example 5000 becomes
        // "5000".
        mydata.put("timestamp", new Date(msg.getTimestamp()));
        mydata.put("timetolive", Long.toString(msg.getTimeToLive()));
        String clientID = msg.getClientId().toString();
        mydata.put("clientid", clientID);
        // The Flex client ID doubles as the event's originator ID.
        event.setOriginatorID(clientID);
        Map headers = msg.getHeaders();
        if (headers != null) {
            Iterator itr = headers.keySet().iterator();
            // Each header value is deserialized on its own into a Struct keyed by the original
            // header names.
            Struct struct = new Struct();
            while (itr.hasNext()) {
                Object key = itr.next();
                struct.put(key, deserializer.translate(headers.get(key)));
            }
            mydata.put("headers", struct);
        }
        event.setData(mydata);
        return event;
    }
    
    public boolean verifyHost(String host) {
       try {
          InetAddress addr = InetAddress.getByName(host);
          String remote = addr.getHostAddress();
          if ((allowedIPs != null) && (allowedIPs.length > 0)) {
             for (int i = 0; i < allowedIPs.length; ++i) {
                if (allowedIPs[i].equals(remote)) {
                   return true;
                }
                if (IPAddressUtils.isLocalHost(allowedIPs[i])) {
                   InetAddress localhost = InetAddress.getLocalHost();
                   if (addr.isLoopbackAddress() || localhost.getHostAddress().equals(remote)) {
                      return true;
                   }
                }
             }
             return false;
          }
          //  No IPs configured, only the local host is allowed
          InetAddress localhost = InetAddress.getLocalHost();       
          if (!addr.isLoopbackAddress() && !localhost.getHostAddress().equals(remote)) {
             return false;
          }
          return true;
       } catch (UnknownHostException e) {
           return false;
       }
    }

    // Exceptions    
    public static class UnableToFindProxyException extends ApplicationException {
        public String destination;
        public String host;
        
        private final FlexMessagingGateway gateway;
        
        public UnableToFindProxyException(FlexMessagingGateway gateway, String destination, String host, int port) {
            super();
            this.gateway = gateway;
            this.destination = destination;
            // Stored as "host:port", with a null host shown as localhost, for example
            // "localhost:1099".
            this.host = (host != null ? host : "localhost") + ":" + port;
        }        
    }
    
    public static class UnableToContactRMIRegistryException extends ApplicationException {
        public String msg;
        public String destination;
        public String host;
        
        private final FlexMessagingGateway gateway;
        
        public UnableToContactRMIRegistryException(FlexMessagingGateway gateway, String destination, String host, int port, Throwable throwable) {
            super();
            this.gateway = gateway;
            // Keeps the text of the RMI exception that stopped the registry contact.
            this.msg = throwable.toString();
            this.destination = destination;
            this.host = host + ":" + port;
        }        
    }
    
    /**
     * Thrown when neither the config file nor the event gives a destination.
     */
    public static class UnknownDestinationException extends ApplicationException {
        private final FlexMessagingGateway gateway;
        
        public UnknownDestinationException(FlexMessagingGateway gateway) {
            super();
            this.gateway = gateway;
        }    
    }   
    
    /**
     * Thrown when the event data has no "body" entry.
     */
    public static class MissingBodyException extends ApplicationException {
        private final FlexMessagingGateway gateway;
        public MissingBodyException (FlexMessagingGateway gateway) {
            super();
            this.gateway = gateway;            
        }
    }
    
    /**
     * Null means only the local machine may call in, as verifyHost checks.
     */
    private String[] allowedIPs = null;
    /**
     * readConfig never changes this, so the registry's default port is used for both binding and
     * lookup.
     */
    private int rmiport = DataServicesRMIRegistry.getDefaultPort();
    /**
     * RMI name bound by registerServer and unbound again by stopGateway.
     */
    private String myLocation;
    /**
     * True means messages go to the in-process MessageBroker, false means they go through RMI.
     */
    private boolean localFlex = true;
}

package coldfusion.eventgateway.flex;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GenericGateway;
import coldfusion.eventgateway.Logger;
import coldfusion.eventgateway.flex.rmi.CFToDataManagementProxy;
import coldfusion.flash.messaging.io.amf.Translator.CFASSerializer;
import coldfusion.flex.CFDataServicesAdapter;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.ListFunc;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceException;

import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This is the CFEvent Gateway connection for events that originate in ColdFusion and 
 * need to be posted to Data Management Services.
 * 
 *  CFEvent structure for Flex Data Management Gateway:
 *      destination:        Destination ID in data-services.xml to use
 *      action:             One of:
 *                              'create', 'update', 'delete', 'create-and-return' 
 *                              or 'batch'
 *      (update only)
 *      changes:            Either a comma-delimited list or an array of changes
 *      (batch)
 *      changes:            An array of structs; their keys are lowercased
 *                  
 *  Refer to the Reference Documentation for more complete information.
 */

public class FlexDataManagementGateway extends GenericGateway implements Gateway
{
  /**
   * Constructor
   *
   * @param gatewayID    This is the unique gateway ID for this gateway as defined 
   *                      in the administrator.
   * @param conf         Absolute path to the file containing the gateway properties.  
   *                      Set by administrator.
   */
  public FlexDataManagementGateway(String gatewayID, String conf) throws ServiceException {
    // The config is read here and again on each start, so edits to the file apply on restart.
    super(gatewayID);
    config = conf;
    log = getGatewayServices().getLogger(LOG);
    readConfig();
  }

  /**
   * This method is called from within the GenericGateway.start() method to perform
   * any custom startup operations.
   */
  protected void startGateway() throws Exception
  {
    // starting
    status = STARTING;
    readConfig();
    // running
    status = RUNNING;
  }

  /**
   *  This method is called from within the GenericGateway.stop() method to perform
   *  any custom shutdown operations.
   */
  protected void stopGateway() throws Exception
  {
    status = STOPPED;
  }


  /**
   * Send an outgoing message.  This posts the event to the Data Management destination
   * given in the gateway properties or in the message.  The message body can contain
   * the following parameters:
   * 
   * @param cfmsg This is the CFEvent object you are sending to the remote destination.
   *               It's data structure contains:
   *
   *  destination       String: Destination ID in data-services.xml to use
   *                               (used when the gateway properties name none)
   *  
   *  action            String: One of: 'create', 'update', 'delete', 'create-and-return'
   *                                              or 'batch'
   *  
   *  changes           String or Array:  
   *                               Either a comma-delimited list or an array of changes
   *                               (update only)
   *  
   *  changes           Array of structs:  
   *                               A collection of structs whose keys are lowercased
   *                               (batch action only)
   *                                     
   */

  public String outgoingMessage(CFEvent cfmsg)
  {
    // Stays "TRUE" unless the remote side reports failure; every other failure is thrown.
    String ret = "TRUE";
    log.debug("+++++++++++++++Entering outgoingMessage+++++++++++++++++=");

    /* Get the destination specified in the config or the message */
    String dest = destination;
    
    // A destination from the config wins; the event's value is used only when none is configured
    // and it is a String.
    if(dest == null)
    {
        Object o = cfmsg.getData().get("destination");
      
        if( o instanceof String )
            dest = (String) o;
    }
    
    if(dest == null)
        throw new UnknownDestinationException(this);


    log.debug("+++++++++++++++Found destination: " + dest +"+++++++++++++++");

      
    // With no host configured, delivery goes straight to the in-process MessageBroker; otherwise
    // through RMI.
    if (host == null)
    {       
        MessageBroker mb = MessageBroker.getMessageBroker(null);
        if (mb == null)
            throw new FlexGatewayExceptions.CantFindFlexException();

      Service service = mb.getService( "data-service" );
      if( service == null )
          throw new FlexGatewayExceptions.CantFindFlexService("data-service");

      Destination d = service.getDestination(dest);
      if( d == null )
          throw new FlexGatewayExceptions.CantFindFlexDestination("Data Management", dest);

      ServiceAdapter a = d.getAdapter();
      // Only destinations backed by CFDataServicesAdapter are accepted.
      if( a == null || !( a instanceof CFDataServicesAdapter ) )
          throw new FlexGatewayExceptions.NotCFDestination("Data Management", dest);

      CFDataServicesAdapter adapter = (CFDataServicesAdapter) a;

      // Conversion sits outside the try, so its validation exceptions propagate unchanged instead
      // of becoming BadEventStructException.
      Map msg = convertToFlexMessage(cfmsg);
      try{
          adapter.performDataServiceTransaction(msg);
      } catch (Exception e){
          throw new BadEventStructException(this, e.getMessage());
      }

    } else {

      CFToDataManagementProxy proxy = findFlexProxy(dest);

      log.debug("+++++++++++++++Found RMI proxy+++++++++++++++");

      try
      {
        Map msg = convertToFlexMessage(cfmsg);
        // A false result is reported through the return string, not an exception.
        boolean ok = proxy.performDataServiceTransaction(msg);
        if (!ok) {
            ret = "FALSE: Flex Server returned failure, see Flex server log messages for details.";
        }
      }
      catch (ServerException se)
      {
          log.debug("+++++++++++++++Caught Server Exception while sending message: " + se.toString() + "+++++++++++++++");
          // ServerException extends RemoteException, so it must be caught first; its detail holds
          // the server-side cause.
          throw new BadEventStructException(this, se.detail.getMessage());
      }
      catch (RemoteException e)
      {
          log.debug("+++++++++++++++Caught exception while converting or sending message: " + e.toString() + "+++++++++++++++");
          throw new BadEventStructException(this, e.detail != null ? e.detail.getMessage() : e.getMessage());
      }
    }
    
    return ret;
  }


  //                   * * * PRIVATE METHODS AND VARIABLES * * *

  private void readConfig() throws ServiceException
  {
    // A null or blank path leaves destination, host and configProperties as they were.
    if (config == null || config.trim().length() == 0)
      return;

    try (FileInputStream propsFile = new FileInputStream(config))
    {
      configProperties = new Properties();
      configProperties.load(propsFile);
    }
    catch (IOException e)
    {
      throw  new ServiceException("Unable to read configuration file: " + e.toString());
    }

    // Missing keys give null: no destination means each event must name one, no host means
    // in-process delivery.
    destination = configProperties.getProperty("destination");

    host = configProperties.getProperty("host");
    // Trimmed because the host goes straight into the RMI name.
    if (host != null) host = host.trim();
  }

  /**
   * Looked up on every send; nothing is cached.
   */
  private synchronized CFToDataManagementProxy findFlexProxy(String destination)
    throws UnableToFindProxyException, UnableToContactRMIRegistryException
  {
    // E.g. host "flexhost", port 1099, destination "contacts" gives
    // "//flexhost:1099/cfdataserviceadapter/contacts".
    String name = "//" + host + ":" + rmiport + "/" + "cfdataserviceadapter/" + destination;
    CFToDataManagementProxy proxy;

    try
    {
      // An unbound name becomes UnableToFindProxyException, an unreachable registry
      // UnableToContactRMIRegistryException, and any other failure, such as a wrong stub type, is
      // treated as not found.
      proxy = (CFToDataManagementProxy) Naming.lookup(name);
    }
    catch (NotBoundException nbe)
    {
      throw new UnableToFindProxyException(this, destination, host, rmiport);
    }
    catch (RemoteException remex)
    {
      throw new UnableToContactRMIRegistryException(this, destination, host, rmiport, remex);
    }
    catch (Exception e)
    {
      throw new UnableToFindProxyException(this, destination, host, rmiport);
    }

    return proxy;
  }

  public static class UnableToFindProxyException extends ApplicationException
  {
    private final FlexDataManagementGateway gateway;
    
    public String destination;
    public String host;

    public UnableToFindProxyException(FlexDataManagementGateway gateway, String destination, String host, int port)
    {
      this.gateway = gateway;
      this.destination = destination;
      // Reported as host:port, with "localhost" when no host is set.
      this.host = (host != null ? host : "localhost") + ":" + port;
    }
  }

  public static class UnableToContactRMIRegistryException extends ApplicationException
  {
    private final FlexDataManagementGateway gateway;
      
    public String msg;
    public String destination;
    public String host;

    public UnableToContactRMIRegistryException(FlexDataManagementGateway gateway, String destination, String host, int port, Throwable throwable)
    {
      this.gateway = gateway;
      msg = throwable.toString();
      this.destination = destination;
      this.host = host + ":" + port;
    }
  }

  public static class UnknownDestinationException extends ApplicationException
  {
        private final FlexDataManagementGateway gateway;
        
      public UnknownDestinationException(FlexDataManagementGateway gateway) {
            this.gateway = gateway;
      }
  }

  public static class MissingActionException extends ApplicationException
  {
        private final FlexDataManagementGateway gateway;
      
        public MissingActionException(FlexDataManagementGateway gateway) {
            this.gateway = gateway;
        }
  }

  public static class BadChangesException extends ApplicationException
  {
        private final FlexDataManagementGateway gateway;
      
        public BadChangesException(FlexDataManagementGateway gateway) {
            this.gateway = gateway;
        }
  }

  public static class BadBatchException extends ApplicationException
  {
        private final FlexDataManagementGateway gateway;
      
        public BadBatchException(FlexDataManagementGateway gateway) {
            this.gateway = gateway;
        }
  }

  public static class BadBatchEntryException extends ApplicationException
  {
        private final FlexDataManagementGateway gateway;
      
      /**
       * Zero-based position of the bad entry in the changes array.
       */
      public int index;

      public BadBatchEntryException(FlexDataManagementGateway gateway, int i) {
            this.gateway = gateway;
          index = i;
      }
  }

  public static class BadEventStructException extends ApplicationException
  {
        private final FlexDataManagementGateway gateway;
      
      public String err;

      public BadEventStructException(FlexDataManagementGateway gateway, String err) {
            this.gateway = gateway;
          this.err = err;
      }
  }

  private Map convertToFlexMessage(CFEvent cfmsg)
      throws MissingActionException, BadChangesException, BadBatchException, BadBatchEntryException
  {
      
      HashMap out = new HashMap();


      // This is the event's own map; the conversions below change the caller's data in place.
      Map data = cfmsg.getData();
      String action = (String) data.get("action");
      if (action == null) throw new MissingActionException(this);

      if (action.equalsIgnoreCase("update"))
      {
          // For update, a string is split on commas into an Array; null is allowed, and any other
          // non-Array value is rejected.
          Object o = data.get("changes");
          if (o instanceof String)
            data.put("changes", ListFunc.ListToArray((String)o, ","));
          else if (o != null && !( o instanceof Array) )
              throw new BadChangesException(this);
  
      } else if (action.equalsIgnoreCase("batch")){
          Iterator it;

          Object list = data.get("changes");
          // Batch requires an Array whose every element is a Struct.
          if (!(list instanceof Array))
              throw new BadBatchException(this);
          
          Array listArray = (Array) list;
          for (int i = 0; i < (listArray).size(); i++)
          {
              Object ae =  listArray.get( i );
              if( !( ae instanceof Struct ) )
                  throw new BadBatchEntryException(this, i);
              
              Map change = (Map) ae;
              it = new ArrayList(change.keySet()).iterator();
              while (it.hasNext())
              {
                String key = (String) it.next();
                Object val = change.remove(key);

                // Batch entry keys are stored lowercased.
                change.put(key.toLowerCase(), val);
              }
          }
      }

      // Config properties are applied first and the event data after them.
      CFASSerializer serializer = new CFASSerializer();
      if(configProperties != null)
          serializer.setProperties(configProperties);
      serializer.setProperties(data);

      Iterator it = data.keySet().iterator();
      while(it.hasNext())
      {
        String key = (String) it.next();
        // Keys are lowercased, so keys differing only in case collapse into one entry.
        out.put(key.toLowerCase(), serializer.translate(data.get(key) ));
      }

      return out;
  }


  private static final String LOG = "flexdatamanagementgateway";
  private String config;
  private String host = null;
  private String destination;
  private Logger  log;
  private Properties configProperties;
  
  private int rmiport = DataServicesRMIRegistry.getDefaultPort();
  
  }

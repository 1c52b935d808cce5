package coldfusion.flex;

import coldfusion.eventgateway.flex.FlexGatewayLocalProxy;
import coldfusion.eventgateway.flex.rmi.CFToFlexProxyServer;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import coldfusion.log.CFLogs;

import flex.messaging.Destination;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;
import flex.messaging.services.messaging.adapters.MessagingAdapter;
import flex.messaging.util.UUIDUtils;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.ServerException;

/**
 * The messaging adapter of a destination whose messages go to an event gateway of this server
 * (a FlexMessagingGateway), and which delivers what the gateway sends to the destination's
 * subscribers.
 * <p>
 * Destination properties:
 * <ul>
 * <li>gatewayid: the gateway that receives the destination's messages when a message does not
 * name one in its "gatewayid" header;</li>
 * <li>gatewayhost: the host of the server whose gateway receives them, when it is not this JVM;
 * the gateway is then reached, and reaches this adapter, through the RMI registry
 * (DataServicesRMIRegistry);</li>
 * <li>allowedIPs: a comma list of the hosts whose gateways may send through this adapter over
 * RMI; by default the gateway host.</li>
 * </ul>
 */
public class CFEventGatewayAdapter extends MessagingAdapter
{
    public static final String GATEWAY_ID_HEADER = "gatewayid";

    private static final String GATEWAY_ID = "gatewayid";
    private static final String GATEWAY_HOST = "gatewayhost";
    private static final String ALLOWED_IPS = "allowedIPs";

    private String gatewayId;
    private String gatewayHost;
    private String[] allowedIPs = new String[0];

    private CFToFlexProxyServer proxy;
    private String boundName;

    public CFEventGatewayAdapter()
    {
        super(false);
    }

    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        if (properties == null) {
            return;
        }
        gatewayId = trimmed(properties.getPropertyAsString(GATEWAY_ID, null));
        gatewayHost = trimmed(properties.getPropertyAsString(GATEWAY_HOST, null));
        String ips = properties.getPropertyAsString(ALLOWED_IPS, null);
        if (ips == null) {
            ips = gatewayHost;
        }
        allowedIPs = DataServicesRMIRegistry.hostList(ips);
    }

    public String getGatewayId()
    {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId)
    {
        this.gatewayId = trimmed(gatewayId);
    }

    public String getGatewayHost()
    {
        return gatewayHost;
    }

    public void setGatewayHost(String gatewayHost)
    {
        this.gatewayHost = trimmed(gatewayHost);
    }

    public void setAllowedIPs(String list)
    {
        allowedIPs = DataServicesRMIRegistry.hostList(list);
    }

    /**
     * A remote gateway host means the gateway finds this adapter in the RMI registry, so it is
     * bound there as "cfeventadapter/&lt;destination&gt;".
     */
    public void start()
    {
        if (isStarted()) {
            return;
        }
        setManaged(false);
        super.start();
        if (gatewayHost != null) {
            try {
                proxy = new CFToFlexProxyServer(this);
                boundName = "cfeventadapter/" + getDestination().getId();
                DataServicesRMIRegistry.bind(boundName, proxy);
            } catch (RemoteException e) {
                CFLogs.SERVER_LOG.error("The event gateway adapter of destination " + getDestination().getId()
                        + " could not be bound in the RMI registry", e);
            }
        }
    }

    public void stop()
    {
        if (boundName != null) {
            DataServicesRMIRegistry.unbind(boundName);
            boundName = null;
        }
        if (proxy != null) {
            try {
                java.rmi.server.UnicastRemoteObject.unexportObject(proxy, true);
            } catch (RemoteException e) {
                // not exported any more
            }
            proxy = null;
        }
        super.stop();
    }

    /**
     * A message a client published to the destination: it goes to the event gateway named by its
     * "gatewayid" header, else by the destination's gatewayid property.
     */
    public Object invoke(Message message)
    {
        if (!(message instanceof AsyncMessage)) {
            throw new MessageException("The event gateway destination " + getDestination().getId()
                    + " takes only asynchronous messages.");
        }
        AsyncMessage msg = (AsyncMessage) message;
        Object header = msg.getHeader(GATEWAY_ID_HEADER);
        String id = header == null ? null : trimmed(header.toString());
        if (id == null || id.equals("*")) {
            id = gatewayId;
        }
        if (id == null || id.equals("*")) {
            throw new MessageException("The message to destination " + getDestination().getId()
                    + " names no event gateway: set the gatewayid header or the destination's gatewayid property.");
        }
        msg.setHeader(GATEWAY_ID_HEADER, id);
        if (msg.getDestination() == null) {
            msg.setDestination(getDestination().getId());
        }
        // the gateway reads these as a client's messages have them: strings, never null
        if (msg.getCorrelationId() == null) {
            msg.setCorrelationId("");
        }
        if (msg.getClientId() == null) {
            Object dsid = msg.getHeader(Message.FLEX_CLIENT_ID_HEADER);
            msg.setClientId(dsid != null ? dsid.toString() : UUIDUtils.createUUID());
        }
        if (msg.getBody() == null) {
            msg.setBody("");
        }

        boolean ok;
        if (gatewayHost == null) {
            ok = new FlexGatewayLocalProxy().sendToCFGateway(msg);
        } else {
            ok = sendToRemoteGateway(id, msg);
        }
        if (!ok) {
            throw new MessageException("The event gateway " + id + " did not accept the message: the event gateway"
                    + " service is not running or its queue is full.");
        }
        return null;
    }

    private boolean sendToRemoteGateway(String id, AsyncMessage msg)
    {
        String name = "//" + gatewayHost + ":" + DataServicesRMIRegistry.getDefaultPort() + "/cfeventgateway/" + id;
        FlexToCFProxy remote;
        try {
            remote = (FlexToCFProxy) Naming.lookup(name);
        } catch (Exception e) {
            throw new MessageException("The event gateway " + id + " was not found at " + name + ": " + e);
        }
        try {
            return remote.sendToCFGateway(msg);
        } catch (ServerException e) {
            throw new MessageException("The event gateway " + id + " failed: "
                    + (e.detail != null ? e.detail.getMessage() : e.getMessage()));
        } catch (RemoteException e) {
            throw new MessageException("The event gateway " + id + " could not be reached: " + e.getMessage());
        }
    }

    /**
     * A message from an event gateway: it is delivered to the destination's subscribers.
     */
    public void send(AsyncMessage message)
    {
        if (!isStarted()) {
            throw new MessageException("The destination " + getDestination().getId() + " is not started.");
        }
        Destination d = getDestination();
        if (message.getDestination() == null) {
            message.setDestination(d.getId());
        }
        if (message.getMessageId() == null) {
            message.setMessageId(UUIDUtils.createUUID());
        }
        if (message.getTimestamp() == 0) {
            message.setTimestamp(System.currentTimeMillis());
        }
        MessageService service = (MessageService) d.getService();
        service.serviceMessageFromAdapter(message, true);
    }

    /**
     * Whether a gateway at host may send through this adapter over RMI.
     */
    public boolean isAllowedHost(String host)
    {
        return DataServicesRMIRegistry.isAllowedHost(host, allowedIPs);
    }

    private static String trimmed(String s)
    {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }
}

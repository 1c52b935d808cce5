package coldfusion.monitor.discovery;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Multicast service to join the cluster and  send out broadcast : message.
 *
 */
public class CFMonitoringMulticastService {

    /**
     * InetAddress of Multicast group
     */
    private InetAddress multicastGroup;

    /**
     * MulticastSocket which ServerMonitoring Listens and Joins
     */
    private MulticastSocket mcSocket;

    /**
     * Multicast group ip associated with server
     */
    private String multiCastGroupIp;

    /**
     * Multicast port associated with server
     */
    private int multiCastPort;

    /**
     * Created by startListeningForMessages and null until then; stopMulticastService shuts it down
     * only when it is set.
     */
    ExecutorService listenerExecutor ;

    /**
     * First byte of every datagram sent by broadcastNodeUpMessage, written ahead of the JSON
     * payload.
     */
    public static byte CF_MAGIC_BYTE = 0x00;

    /**
     * Message which server broadcast when Node starts
     */
    private String CFUPMESSAGE = "CF_UP";

    private Logger LOG = CFLogs.MONITOR_LOG;

    private MonitoringService monitoringService;

    private CFMultiCastMessageReciever cfMultiCastMessageReciever ;

    public CFMonitoringMulticastService(String multiCastGroupIp , int multiCastPort , MonitoringService monitoringService) {
        this.multiCastGroupIp = multiCastGroupIp;
        this.multiCastPort = multiCastPort;
        this.monitoringService = monitoringService;
    }

    /**
     * Start the multicastService.
     * <ul>
     * <li>Lookup for multicast group</li>
     * <li>Create a socket at multicast port</li>
     * </ul>
     * @return boolean Represent whether socket is created successsfully or not.
     */
    public boolean startMulticastService() {
        // Becomes true once the socket has joined the group; failures in listening or broadcasting
        // after that do not change the result.
        boolean multicastStarted = false;

        // A failed lookup is only logged; execution still continues to the socket step below.
        try {
            this.multicastGroup = InetAddress.getByName(this.multiCastGroupIp);
        } catch (IOException ex) {
            LOG.error(RB.getString(CFMonitoringMulticastService.class,"MulticastGroupNametNotFree" , multiCastGroupIp) ,ex );
        }

        try {
            this.mcSocket = new MulticastSocket(this.multiCastPort);
            this.mcSocket.joinGroup(multicastGroup);
            multicastStarted = true;
            // The listener is started before the UP message is sent.
            this.startListeningForMessages() ;
            broadcastNodeUpMessage();
        } catch (IOException ex) {
            if (!multicastStarted && this.mcSocket != null) {
                this.mcSocket.close();
            }
            LOG.error(RB.getString(CFMonitoringMulticastService.class,"MulticastPortNotFree" , this.multiCastPort) ,ex );
        }
        return multicastStarted;
    }

    /**
     * Stops listening for messages, leaves the multicast group and closes the socket.
     */
    public void stopMulticastService(){
        // Expects startMulticastService to have created mcSocket first.
        try {
            if(this.cfMultiCastMessageReciever != null ){
                 this.cfMultiCastMessageReciever.stopListening();
            }
            // shutdown stops new submissions but does not interrupt a task that is already
            // running; the receiver is asked to stop just above.
            if(this.listenerExecutor != null){
                this.listenerExecutor.shutdown();
            }
            // The group is left before the socket is closed, because a closed socket can no longer
            // leave it.
            this.mcSocket.leaveGroup(multicastGroup);
            this.multicastGroup = null;
        } catch (IOException ex) {
            LOG.error(RB.getString(CFMonitoringMulticastService.class,"MulticastSocketStopError") ,ex );
        } finally {
            this.mcSocket.close();
        }
    }

    /**
     * Broadcast UP message to otherNodes on multicast group.
     */
    public void broadcastNodeUpMessage() {
        String data = this.CFUPMESSAGE;
        // The payload is the heartbeat as JSON, not the CF_UP text.
        data=JSONConverter.toJson(this.monitoringService.getHeartBeat());
        LOG.debug("CF message: "+data);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Datagram layout is one magic byte and then the JSON bytes, so a 120-byte JSON becomes a
        // 121-byte packet.
        bout.write(CF_MAGIC_BYTE);
        DatagramPacket dp = null;
        try {
            bout.write(data.getBytes());
            bout.flush();
            dp = new DatagramPacket(bout.toByteArray(), bout.size(), multicastGroup, multiCastPort);
            bout.close();
        } catch (IOException e) {
            LOG.error(RB.getString(CFMonitoringMulticastService.class,"MulticastNodeUpBroadcastError") ,e );
        }


        // Any failure here, including a packet that was not built above, is logged and not
        // rethrown.
        try {
            mcSocket.send(dp);
        } catch (Exception ex) {
            LOG.error(RB.getString(CFMonitoringMulticastService.class,"MulticastNodeUpBroadcastError") ,ex );
        }finally {
            dp = null;
        }
    }

    /**
     * Get the Multicast Socket which Monitoring service has created.
     * @return MulticastSocket associated with monitoring service.
     */
    public MulticastSocket getMcSocket() {
        return mcSocket;
    }



    /**
     * Starts a background thread that listens for messages on the multicast group.
     */
    public void startListeningForMessages(){
        // Each call creates a new executor and receiver and replaces the references held for the
        // earlier ones.
        this.listenerExecutor = Executors.newSingleThreadExecutor();
        this.cfMultiCastMessageReciever = new CFMultiCastMessageReciever(this);
        this.listenerExecutor.submit(this.cfMultiCastMessageReciever);
    }
}

package coldfusion.monitor.discovery;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Listens on the multicast group of the monitoring service. Datagrams starting with the magic
 * byte are the UP announcements of server nodes and are ignored; any other datagram is a
 * discovery request (from the monitoring server), which this node answers by announcing itself.
 */
public class CFMultiCastMessageReciever implements Runnable
{
    private static final int MAX_DATAGRAM = 65507;

    /**
     * Milliseconds a receive waits before the stop flag is looked at again.
     */
    private static final int RECEIVE_TIMEOUT = 1000;

    private final CFMonitoringMulticastService service;
    private volatile boolean listening = true;
    private final Logger log = CFLogs.MONITOR_LOG;

    public CFMultiCastMessageReciever(CFMonitoringMulticastService service)
    {
        this.service = service;
    }

    public void run()
    {
        MulticastSocket socket = service.getMcSocket();
        if (socket == null)
        {
            return;
        }
        try
        {
            socket.setSoTimeout(RECEIVE_TIMEOUT);
        }
        catch (IOException e)
        {
            log.warn("Unable to set the multicast receive timeout: " + e);
        }
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (listening && !socket.isClosed())
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try
            {
                socket.receive(packet);
            }
            catch (SocketTimeoutException e)
            {
                continue;
            }
            catch (IOException e)
            {
                if (listening && !socket.isClosed())
                {
                    log.error("Error receiving a multicast message", e);
                }
                break;
            }
            if (packet.getLength() == 0 || packet.getData()[packet.getOffset()] == CFMonitoringMulticastService.CF_MAGIC_BYTE)
            {
                continue;
            }
            String message = new String(packet.getData(), packet.getOffset(), packet.getLength()).trim();
            log.debug("Multicast discovery request from " + packet.getAddress() + ": " + message);
            service.broadcastNodeUpMessage();
        }
    }

    public void stopListening()
    {
        listening = false;
    }

    public boolean isListening()
    {
        return listening;
    }
}

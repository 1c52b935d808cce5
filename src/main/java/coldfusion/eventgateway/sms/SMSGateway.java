package coldfusion.eventgateway.sms;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.eventgateway.GatewayServices;
import coldfusion.eventgateway.Logger;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.Session;
import org.smpp.SmppObject;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.Address;
import org.smpp.pdu.AddressRange;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DataSMResp;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.DestinationAddress;
import org.smpp.pdu.EnquireLink;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitMultiSMResp;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.Unbind;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongLengthOfStringException;
import org.smpp.pdu.tlv.TLV;
import org.smpp.pdu.tlv.TLVException;
import org.smpp.util.ByteBuffer;
import org.smpp.util.Queue;

/**
 * Event gateway implementation to send/receive events via the SMPP protocol
 * with an SMS server.
 */
public class SMSGateway implements Gateway
{

    /**
     * Gateway services (logger, event queue) for our use.
     */
    private GatewayServices gatewayService = null;

    /**
     * The logger we will use for logging and debugging.
     */
    private Logger logger = null;

    /**
     * CFC handlers
     */
    private Collection cfcListeners = new ArrayList();

    /**
     * name of the configuration file
     */
    private String propsFilePath = "";

    /**
     * SMPP session and connection objects
     */
    private Session session = null;
    /**
     * Loaded without clearing, so it keeps every key ever read.
     */
    private Properties properties = new Properties();
    /**
     * True between a successful bind and unbind; start() returns immediately while it is set.
     */
    private boolean bound = false;
    private String ipAddress = null;
    private int port = 0;
    private String systemId = null;
    private String password = null;
    private PDUEventListener pduListener = null;

    // Address Range
    private AddressRange addressRange = new AddressRange();

    // Bind type Parameter
    private String systemType = "";

    // Message Parameters
    private String default_srcAddr = "";
    private byte default_srcAdd_ton = 1;
    private byte default_srcAdd_npi = 1;
    private String default_destAddr = "";
    private byte default_destAdd_ton = 1;
    private byte default_destAdd_npi = 1;
    private String default_serviceType = "";
    byte default_replaceIfPresentFlag = 0;
    private byte default_smDefaultMsgId = 0;

    // id for this gateway. needs to be unique
    private String gatewayID = "";

    /**
     * Current state of the gateway: 1 starting, 2 running,
     * 3 stopping, 4 stopped, 5 failed.
     */
    private int status = 4;

    /**
     * the monitor thread.
     */
    private Thread monitorThread = null;

    /**
     * flag indicating the monitor thread should be exiting.
     */
    private boolean monitorShutdown = false;

    /**
     * one minute in seconds, the default ping interval.
     */
    private final int ONE_MINUTE = 60;

    /**
     * the interval in seconds at which we ping the connection.
     * This is read from the SMS properties file.
     */
    private long pingInterval = ONE_MINUTE;

    /**
     * a retry thread for posting CF events after a failed submit
     */
    private Thread lazyRetryThread = null;

    /**
     * flag indicating the lazy retry thread should be exiting.
     */
    private boolean lazyRetryShutdown = false;

    /**
     * the interval to check for messages in the lazy retry queue.
     */
    private long lazyRetryInterval = 60;

    /**
     * the maximum number to try restarting the SMS connection if it
     * goes down. -1 means to retry forever.
     */
    private int maxRestart = -1;

    /**
     * retry interval if the connection goes down.
     */
    private int retryInterval = 10;

    /**
     * flag to indicate we should try to retry when initially starting
     * up. fatal bind errors turn this off.
     */
    private boolean doRetry = true;

    /**
     * set by the bind command when the SMSC prohibits the bind.
     */
    private boolean ESMEProhibitedRetry = false;

    /**
     * the default maximum message rate.
     */
    private float DEFAULT_MESSAGE_RATE = 100;

    /**
     * the current message rate.
     */
    private float messageRate = DEFAULT_MESSAGE_RATE;

    /**
     * flag to indicate we should throttle on the next submit because
     * we aren't complying with the max message rate.
     */
    private boolean throttle = false;

    /**
     * the time to backoff, i.e., wait before submitting due to
     * throttling.
     */
    private int backoffTime = 15;

    /**
     * the time in millis of the last message that we sent.
     */
    private long lastMessage = 0;

    /**
     * flag determining whether to retry events on network failures.
     */
    private boolean networkRetry = false;

    /**
     * flag determining whether to retry events on ESME Transaction failures.
     */
    private boolean transientRetry = false;

    /**
     * a queue for messages that need to be resent
     */
    private Queue unprocessedMessages = new Queue();

    /**
     * a lazy retry queue for messages that need to be resent
     */
    private Queue lazyRetryQueue = new Queue();

    /**
     * default CFC entry point.
     */
    private String cfcEntryPoint = "onIncomingMessage";

    /**
     * our receive timeout while waiting for responses. this is set from
     * the "receive-timeout" property.
     */
    private long receiveTimeout = 30000; // milliseconds

    /**
     * Table of outstanding sync requests.
     * The key is an Integer representing the sequence number of the Request,
     * the value is the ResponseWaiter that was created for that Request.
     */
    private Map waiterMap = Collections.synchronizedMap(new HashMap());

    /**
     * use synchronous requests to the SMS server by default. This is set from
     * the config file "mode" property.
     */
    private boolean synchronous = true;

    /**
     * max number of Developer users allowed for our Developer edition
     */
    private static final int MAX_USERS = 3;

    /**
     * hashtable of the Developer users we have seen
     */
    private static FastHashtable DeveloperVersionUserList = new FastHashtable();

    /**
     * Constructor - namespace in configFile for properties
     */
    public SMSGateway(String id, String configPath)
    {
        gatewayID = id;

        // Get a reference to the gateway service and logger
        gatewayService = GatewayServices.getGatewayServices();
        logger = gatewayService.getLogger();

        // The configuration is read here, so an unreadable file fails construction.
        propsFilePath = configPath;
        logger.info(RB.getString(this, "SMSGateway.init", gatewayID, propsFilePath));

        // load and parse config file
        loadconfig();
    }

    /**
     * Called from the constructor and from restart(). Properties.load merges into the existing
     * object, so a key removed from the file keeps its earlier value after a restart. A read
     * failure becomes ServiceRuntimeException. A malformed number in loadProperties escapes as
     * NumberFormatException, since only IOException is wrapped here.
     */
    private void loadconfig() throws ServiceRuntimeException
    {
        try
        {
            FileInputStream propsFile = new FileInputStream(propsFilePath);
            try
            {
                properties.load(propsFile);
            } finally
            {
                propsFile.close();
            }
            loadProperties();
        } catch (IOException e)
        {
            String error = RB.getString(this, "SMSGateway.badProp", gatewayID, propsFilePath);
            throw new ServiceRuntimeException(error, e);
        }
    }

    /**
     * Called when an outbound message is received.
     *
     * @param cfmsg CFEvent representing the message to be sent
     */
    public String outgoingMessage(CFEvent cfmsg)
    {
        // make sure a command is specified
        String command = (String) cfmsg.getData().get("command");
        // A missing "command" means submit, and matching below ignores case.
        if (command == null)
        {
            command = "submit";
        }

        // throttle by our configured rate & the number of complaints
        // we've had
        throttle();

        // ret stays "" for unknown commands, rejected input, any exception and every asynchronous
        // send.
        String ret = "";
        try
        {
            // Now decide how to process this command
            if (command.equalsIgnoreCase("submit"))
            {
                ret = submit(cfmsg);
            } else if (command.equalsIgnoreCase("submitMulti"))
            {
                ret = submitMulti(cfmsg);
            } else if (command.equalsIgnoreCase("data"))
            {
                ret = data(cfmsg);
            } else
            {
                logger.warn(RB.getString(this, "SMSGateway.badCommand", gatewayID, command));
            }
        } catch (ServiceRuntimeException sre)
        {
            // setAddressParameter and submitMulti throw this for an address of the wrong length.
            // It is only logged and never queued, since a resend would fail the same way.
            logger.error(RB.getString(this, "SMSGateway.commandErr", gatewayID, command, sre));
        } catch (Exception e)
        {
            // Any other exception is treated as a possible connection failure. With network-retry
            // the event is kept for start() to resend after the next bind, and a running monitor
            // is woken so it pings at once instead of waiting out its interval.
            if (networkRetry)
            {
                // save this message to send after we reconnect
                unprocessedMessages.enqueue(cfmsg);
            }

            logger.error(RB.getString(this, "SMSGateway.commandErr", gatewayID, command, e), e);

            if (monitorThread != null && status == 2)
            {
                // wake the monitor so it checks the connection right away
                monitorThread.interrupt();
            }
        }
        return ret;
    }

    /**
     * set the gateway ID
     *
     * @param id The gatewayID to set
     */
    public void setGatewayID(String id)
    {
        this.gatewayID = id;
    }

    /**
     * get the gateway ID
     *
     * @return The gateway ID
     */
    public String getGatewayID()
    {
        return gatewayID;
    }

    /**
     * Start the event gateway. This can be called either upon CF
     * startup or by some other entity after CF is up.
     */
    public void start()
    {
        if (bound)
        {
            return;
        }

        int count = 0;

        status = 1; // starting

        // zero the limitation
        doRetry = true;
        // Both flags are cleared before binding because bind() only ever sets them. Otherwise a
        // fatal status left from an earlier start would block retrying now.
        ESMEProhibitedRetry = false;

        // bind to the SMS server
        bound = bind();

        int restartLimit = maxRestart;
        int interval = retryInterval;
        if (ESMEProhibitedRetry)
        {
            // A prohibited bind (status 257 or 1043) replaces the configured schedule with 15
            // tries one minute apart, about 15 minutes whatever "retries" says.
            restartLimit = 15;
            interval = 60;
        }

        if (!bound && doRetry)
        {
            String msg;
            if (restartLimit != -1)
            {
                msg = RB.getString(this, "SMSGateway.retryCount", gatewayID, Integer.toString(restartLimit));
            } else
            {
                msg = RB.getString(this, "SMSGateway.retryForever", gatewayID);
            }
            logger.info(msg);
        }

        // Retrying ends when a bind succeeds, a bind reports a non-retryable status, stop() sets
        // status 4, the limit is reached, or this thread is interrupted. With retries=3 and
        // retry-interval=10 that is at most 30 seconds of sleeping after the first failure.
        // retries=0 tries once, and -1 never gives up.
        while (!bound && doRetry && status != 4 && (count < restartLimit || restartLimit == -1))
        {
            logger.debug("Sleeping for " + interval + " seconds before retry");
            try
            {
                Thread.sleep(interval * 1000);
            } catch (InterruptedException e)
            {
                logger.info(RB.getString(this, "SMSGateway.interrupted", gatewayID));
                break;
            }
            logger.debug("Attempting reconnect - attempt " + count);
            bound = bind();
            count++;
            if (Thread.currentThread().isInterrupted())
            {
                break;
            }
        }

        // Only a start that is still "starting" becomes failed; if stop() ran meanwhile, its
        // status is kept.
        if (bound)
        {
            status = 2; // running
        } else if (status == 1)
        {
            status = 5; // failed
        }

        // start/restart the monitor thread
        if (bound && monitorThread == null)
        {
            // Only one monitor runs per gateway. A restart driven from the monitor leaves
            // monitorThread set, and stop() from any other thread clears it before start() runs
            // again.
            Runnable r = new Runnable()
            {
                public void run()
                {
                    monitor();
                }
            };
            monitorThread = new Thread(r);
            monitorThread.setName("SMS monitor (" + gatewayID + ")");
            monitorShutdown = false;
            monitorThread.start();
        }

        // start the lazy retry thread
        if (bound && transientRetry)
        {
            // A new retry thread is started on every successful start while transient-retry is on;
            // stop() signals and clears the previous one first.
            Runnable r = new Runnable()
            {
                public void run()
                {
                    lazyRetryThread();
                }
            };
            lazyRetryThread = new Thread(r);
            lazyRetryThread.setName("SMS retry (" + gatewayID + ")");
            lazyRetryShutdown = false;
            lazyRetryThread.start();
        }

        // process any unsent messages
        int pending = unprocessedMessages.size();
        while (bound && pending-- > 0 && !unprocessedMessages.isEmpty())
        {
            // Messages kept by outgoingMessage under network-retry are resent here, and only once
            // a bind has succeeded.
            CFEvent event = (CFEvent) unprocessedMessages.dequeue();
            this.outgoingMessage(event);
        }
    }

    /**
     * stop the event gateway
     */
    public void stop()
    {

        // The shutdown flags are set before the interrupts so a woken thread exits instead of
        // pinging or retrying again.
        status = 3; // stopping

        if (monitorThread != null)
        {
            // When the monitor thread itself calls restart() after a failed ping, it neither
            // interrupts nor forgets itself. monitorThread stays set, so the following start()
            // launches no second monitor, and this thread carries on looping.
            if (!Thread.currentThread().equals(monitorThread))
            {
                monitorShutdown = true;
                monitorThread.interrupt();
                monitorThread = null;
            }
        }

        if (lazyRetryThread != null)
        {
            lazyRetryShutdown = true;
            lazyRetryThread.interrupt();
            lazyRetryThread = null;
        }

        // When not bound, unbind only logs, so stop() on a gateway that never bound just ends with
        // status 4.
        unbind();
        status = 4; // stopped
    }

    /**
     * restart the gateway
     */
    public void restart()
    {
        // Stopping before reloading closes the old session first; reloading before start() lets
        // the next bind use a changed address, port or credentials.
        stop();
        logger.info(RB.getString(this, "SMSGateway.reloadProp", gatewayID, propsFilePath));
        loadconfig();
        start();
    }

    /**
     * get the status of the event gateway
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * return the helper
     */
    public GatewayHelper getHelper()
    {
        // we don't need one
        return null;
    }

    /**
     * Set method of specifying the names of CFC handlers for this
     * EventGateway.
     *
     * @param listeners names of the CFC handler components.
     */
    public void setCFCListeners(String[] listeners)
    {
        // A new list is built and assigned rather than the existing one changed; incomingMessage
        // copies whichever list it sees into an array before posting.
        ArrayList aListeners = new ArrayList();
        for (int i = 0; i < listeners.length; i++)
        {
            aListeners.add(listeners[i]);
        }

        synchronized (cfcListeners)
        {
            cfcListeners = aListeners;
        }
    }

    /**
     * Handle an incoming request PDU and post delivered messages
     * as events to the CFC listeners.
     * Called from the asynchronous PDU listener.
     *
     * @param pdu The received SMPP PDU
     */
    private void incomingMessage(PDU pdu)
    {
        if (pdu != null)
        {
            try
            {
                // EnquireLink from the SMSC is answered here and goes no further. Responses to the
                // monitor's own EnquireLink are matched in PDUEventListener.
                if (pdu instanceof EnquireLink)
                {
                    // If request type is EnquireLink, send back default response
                    Response response = ((EnquireLink) pdu).getResponse();
                    logger.debug("SMSGateway (" + gatewayID + ")"
                            + " Going to send default response for enquirelink " + response.debugString());
                    session.respond(response);
                    return;
                } else if (pdu instanceof Unbind)
                {
                    // If request type is Unbind, send back default response
                    // restart the gateway
                    Response response = ((Unbind) pdu).getResponse();
                    logger.info(RB.getString(this, "SMSGateway.unbindRestart", gatewayID));
                    session.respond(response);
                    // The SMSC ended the session, so the response is sent before restart() tears
                    // down the connection and binds again.
                    restart();
                    return;
                } else if (pdu.isRequest())
                {
                    // If request type is other than EnquireLink, send back default response
                    Response response = ((Request) pdu).getResponse();
                    logger.debug("SMSGateway (" + gatewayID + ")"
                            + " Going to send default response for request message " + response.debugString());
                    // Every other request is acknowledged with its default response before
                    // anything else; only DeliverSM goes on to become events.
                    session.respond(response);
                }

                if (!(pdu instanceof DeliverSM))
                {
                    return;
                }

                DeliverSM deliverSM = (DeliverSM) pdu;
                String desAddr = deliverSM.getDestAddr().getAddress();
                String sourceAddr = deliverSM.getSourceAddr().getAddress();
                String esmClass = Byte.toString(deliverSM.getEsmClass());
                String protocolID = Byte.toString(deliverSM.getProtocolId());
                String priority = Byte.toString(deliverSM.getPriorityFlag());
                String registeredDelivery = Byte.toString(deliverSM.getRegisteredDelivery());
                String messageLength = Short.toString(deliverSM.getSmLength());
                byte coding = deliverSM.getDataCoding();
                String dataCoding = Byte.toString(coding);

                // data_coding decides the charset; values getEncoding does not map fall back to
                // UTF8.
                String charset = getEncoding(coding);

                String SMSmessage;
                try
                {
                    SMSmessage = deliverSM.getShortMessage(charset);
                } catch (UnsupportedEncodingException e)
                {
                    // try default encoding instead
                    charset = "UTF8";
                    // An unsupported charset is retried once with UTF8. A second failure lands in
                    // the outer catch, and the message is dropped with a log entry.
                    SMSmessage = deliverSM.getShortMessage(charset);
                }

                // The text may come in the message_payload TLV with an empty short message; it is
                // decoded with the same charset.
                if ((SMSmessage == null || SMSmessage.length() == 0) && deliverSM.hasMessagePayload())
                {
                    byte[] buf = deliverSM.getMessagePayload().getBuffer();
                    SMSmessage = new String(buf, charset);
                }

                Map optParams = processOptionalParams(deliverSM);

                logger.debug("SMSGateway (" + gatewayID + ")" + " Received SMS Message: " + SMSmessage);
                logger.debug("SMSGateway (" + gatewayID + ")" + "  DestAddr: " + desAddr);
                logger.debug("SMSGateway (" + gatewayID + ")" + "  SourceAddr: " + sourceAddr);

                // The argument order here is (destination, source), because for an incoming
                // message our own number is the destination. A true result drops the message
                // without posting any event.
                if (!checkDeveloperLimitation(desAddr, sourceAddr))
                {
                    int size = cfcListeners.size();
                    String listeners[];
                    if (size > 0)
                    {
                        synchronized (cfcListeners)
                        {
                            listeners = new String[size];
                            cfcListeners.toArray(listeners);
                        }
                    } else
                    {
                        // listeners[0] == null ==> no cfchandler attribute
                        listeners = new String[1];
                        // With no listeners, one event with no CFC path is still posted, and a
                        // queue-full log then shows "default".
                        listeners[0] = null;
                    }

                    for (int i = 0; i < listeners.length; i++)
                    {
                        String path = listeners[i];

                        // Setup all the data to pass
                        CFEvent cfmsg = new CFEvent(gatewayID);

                        // from presumably a mobile number
                        cfmsg.setOriginatorID(sourceAddr);

                        // CFC method is named from configuration file
                        cfmsg.setCfcMethod(cfcEntryPoint);

                        // Each listener gets its own CFEvent and map, but the optionalParameters
                        // map is the same object in all of them.
                        Map event = new FastHashtable();
                        event.put("MESSAGE", SMSmessage);
                        event.put("sourceAddress", sourceAddr);
                        event.put("destAddress", desAddr);
                        event.put("esmClass", esmClass);
                        event.put("protocol", protocolID);
                        event.put("priority", priority);
                        event.put("registeredDelivery", registeredDelivery);
                        event.put("dataCoding", dataCoding);
                        event.put("messageLength", messageLength);
                        if (optParams != null)
                        {
                            event.put("optionalParameters", optParams);
                        }

                        // Attach data
                        cfmsg.setData(event);

                        // Tell the gateway helper how to find this gateway
                        cfmsg.setGatewayType("SMS");

                        // Add all the info to the CFEvent
                        if (path != null)
                        {
                            cfmsg.setCfcPath(path);
                        }

                        // Post the event to CF, it'll be delivered
                        // to a CFML listener.
                        boolean sent = gatewayService.addEvent(cfmsg);
                        // When addEvent returns false the event is not delivered; it is only
                        // logged with the current and maximum queue sizes.
                        if (!sent)
                        {
                            logger.error(RB.getString(this, "SMSGateway.cantAddToQueue", gatewayID,
                                    (path != null ? path : "default"),
                                    Integer.toString(gatewayService.getQueueSize()),
                                    Integer.toString(gatewayService.getMaxQueueSize())));
                        }
                    }
                }
            } catch (Exception e)
            {
                logger.error(RB.getString(this, "SMSGateway.incomingException", gatewayID, e), e);
            }
        }
    }

    /**
     * Maps an SMPP data_coding value to a Java charset name; unlisted values, including 0, give
     * UTF8. Used to decode incoming messages and, in submit and submitMulti, to encode outgoing
     * ones when dataCoding is given.
     */
    private String getEncoding(byte coding)
    {
        String charset = "UTF8";
        if (coding == 1)
        {
            charset = "ASCII";
        } else if (coding == 3)
        {
            // Latin 1
            charset = "ISO8859_1";
        } else if (coding == 5)
        {
            charset = "JIS208";
        } else if (coding == 7)
        {
            charset = "ISO8859_8"; // Hebrew
        } else if (coding == 8)
        {
            // big-endian UCS2, without a byte-order mark
            charset = "UTF-16BE";
        } else if (coding == 13)
        {
            charset = "JIS212";
        }
        // coding = 0 will be handled by the default

        return charset;
    }

    /**
     * Using the list of configuration parameters, bind to the SMS
     * server as a transceiver.
     */
    private synchronized boolean bind()
    {

        // Synchronized with unbind so a bind and an unbind never overlap. Returns true only for
        // status 0 or when already bound. doRetry and ESMEProhibitedRetry tell start() whether
        // retrying is worthwhile.
        logger.info(RB.getString(this, "SMSGateway.binding", gatewayID));

        boolean success = false;

        try
        {
            // Already bound counts as success, and no new session is created.
            if (bound)
            {
                logger.debug("SMSGateway (" + gatewayID + ")" + " Already bound, unbind first.");
                return true;
            }

            // Create a bind request
            BindRequest request = new BindTransciever();

            // Open a connection to the SMS server
            TCPIPConnection connection = new TCPIPConnection(ipAddress, port);
            // A fresh connection and session are made on every attempt; session is overwritten
            // before the bind result is known.
            connection.setReceiveTimeout(receiveTimeout);

            // Create an SMPP session passing our connection to it
            session = new Session(connection);

            // Enable state checking of the messages from and to the network
            session.enableStateChecking();

            request.setSystemId(systemId);
            request.setPassword(password);
            request.setSystemType(systemType);
            // 0x34 is the SMPP interface_version value for version 3.4.
            request.setInterfaceVersion((byte) 0x34);
            request.setAddressRange(addressRange);

            // Create a pduListener object which will process
            // all PDUs received from the server
            pduListener = new PDUEventListener(session, this);
            // From here on, PDUs from the SMSC reach this listener rather than being returned from
            // the send calls, which is why synchronous sends go through waiterMap.
            logger.debug("SMSGateway (" + gatewayID + ")" + " Bind request " + request.debugString());

            // Call Bind API of Session
            BindResponse response = session.bind(request, pduListener);
            logger.debug("SMSGateway (" + gatewayID + ")" + " Bind response " + response.debugString());

            // return status of this bind attempt
            int commandStatus = response.getCommandStatus();

            // Statuses 5, 10, 14, 15, 83 and 1041 stop retrying, since repeating the same bind
            // would fail the same way. 257 and 1043 keep retrying on the slower schedule, and any
            // other status retries on the normal one.
            switch (commandStatus)
            {
            case 0: // OK
                success = true;
                logger.info(RB.getString(this, "SMSGateway.bindOK", gatewayID));
                break;

            case 5: // already bound
                logger.error(RB.getString(this, "SMSGateway.alreadyBound", gatewayID));
                // don't retry this one
                doRetry = false;
                break;

            case 10: // 0xA, bad source address
                logger.error(RB.getString(this, "SMSGateway.badSourceAddr", gatewayID, addressRange.getAddressRange()));
                // don't retry this one
                doRetry = false;
                break;

            case 14: // 0xE, bad pwd
                logger.error(RB.getString(this, "SMSGateway.badPassword", gatewayID));
                // don't retry this one
                doRetry = false;
                break;

            case 15: // 0xF, bad sys id
                logger.error(RB.getString(this, "SMSGateway.badSysID", gatewayID, systemId));
                // don't retry this one
                doRetry = false;
                break;

            case 83: // 0x53, bad system type
            case 1041: // 0x411, bad system type
                logger.error(RB.getString(this, "SMSGateway.badSystemType", gatewayID, systemType));
                // don't retry this one
                doRetry = false;
                break;

            case 257: // 0x101
            case 1043: // 0x413, bind prohibited by SMSC
                // retry on the longer prohibited-bind schedule
                ESMEProhibitedRetry = true;
                doRetry = true; // force this on just in case
                break;

            default:
                logger.info(RB.getString(this, "SMSGateway.bindFailed", gatewayID,
                        "command status: 0x" + Integer.toString(commandStatus, 16)));
                doRetry = true;
                break;
            }
        } catch (Exception e)
        {
            // An exception, such as a refused connection, leaves doRetry as start() set it, so
            // network errors are retried.
            logger.info(RB.getString(this, "SMSGateway.bindFailed", gatewayID, e));
            logger.debug(e);
            success = false;
        }

        return success;
    }

    /**
     * unbind from the server
     */
    private synchronized void unbind()
    {
        logger.info(RB.getString(this, "SMSGateway.unbind", gatewayID));
        try
        {
            if (!bound)
            {
                logger.debug("SMSGateway (" + gatewayID + ")" + " Not bound, cannot unbind.");
                return;
            }

            logger.debug("SMSGateway (" + gatewayID + ")" + " Going to unbind.");

            // Close a receiver and unbind
            session.unbind();
            bound = false;

            logger.info(RB.getString(this, "SMSGateway.unbindOK", gatewayID));
        } catch (Exception e)
        {
            // bound is cleared even when unbind throws, so the next start() binds afresh instead
            // of returning early.
            bound = false;
            logger.info(RB.getString(this, "SMSGateway.unbindFailed", gatewayID, e));
        }
    }

    /**
     * monitor thread method which sends an EnquireLink
     * over the connection to test the health of the connection.
     */
    private void monitor()
    {

        logger.debug("SMSGateway (" + gatewayID + ")" + " Monitor thread starting");

        // loop once per interval, forever
        while (!monitorShutdown)
        {

            // sleep before we ping
            try
            {
                // An interrupt only cuts the sleep short; the loop then pings at once unless
                // monitorShutdown is set. outgoingMessage relies on this to check the link right
                // after a send failure.
                Thread.sleep(pingInterval * 1000);
            } catch (InterruptedException ie)
            {
                // this will generally be caused by restarting or stopping
                // the gateway
            }

            // time to ping the connection
            if (!monitorShutdown)
            {
                try
                {

                    // just do a simple alive check to make sure the connection
                    // is up; if it isn't then attempt to reconnect.
                    logger.debug("SMSGateway (" + gatewayID + ")" + " Pinging the connection with EnquireLink...");

                    // send form and wait for response
                    EnquireLink request = new EnquireLink();
                    // The sequence number is assigned before the waiter is registered, and the
                    // waiter is registered before sending, so a quick response always finds a
                    // waiter.
                    request.assignSequenceNumber();

                    // create a ResponseWaiter to wait for our response, and 
                    // put that in the map to be notified
                    int sequenceNumber = request.getSequenceNumber();
                    ResponseWaiter rw = new ResponseWaiter(sequenceNumber);
                    Integer key = new Integer(sequenceNumber);
                    waiterMap.put(key, rw);
                    session.enquireLink(request);

                    // now wait for a response
                    try
                    {
                        EnquireLinkResp response = (EnquireLinkResp) rw.getResponse(receiveTimeout);
                        // once we get it, remove the map entry
                        waiterMap.remove(key);

                        // null means no response within receiveTimeout. Both that and a non-zero
                        // status restart the whole gateway from this thread.
                        if (response == null || response.getCommandStatus() != 0)
                        {
                            logger.info(RB.getString(this, "SMSGateway.pingRestart", gatewayID));
                            restart();
                        }
                        logger.debug(RB.getString(this, "SMSGateway.pingOK", gatewayID));
                    } catch (InterruptedException ie)
                    {
                        // interrupted while waiting; check again next interval
                    }
                } catch (Exception ex)
                {
                    // Any exception while pinging also restarts. If that restart cannot bind,
                    // start() runs its retry loop on this same thread, so pings pause until it
                    // returns.
                    logger.info(RB.getString(this, "SMSGateway.pingException", gatewayID, ex), ex);

                    // Restart connection
                    logger.info(RB.getString(this, "SMSGateway.restarting", gatewayID));
                    restart();
                }
            }
        }
        logger.debug("SMSGateway (" + gatewayID + ")" + " Monitor thread exiting");
    }

    /**
     * Lazy retry thread - checks the lazy retry queue and tries
     * re-submitting the failed SMS messages after a certain length of time.
     */
    private void lazyRetryThread()
    {

        logger.debug("SMSGateway (" + gatewayID + ")" + " Lazy Retry thread starting");

        // loop once per interval, forever
        while (!lazyRetryShutdown)
        {

            // sleep before we check the queue
            try
            {
                logger.debug("SMSGateway (" + gatewayID + ")" + " Lazy Retry thread sleeping");
                synchronized (lazyRetryQueue)
                {
                    // The timed wait ends after lazyRetryInterval seconds or on interrupt.
                    lazyRetryQueue.wait(lazyRetryInterval * 1000);
                }
            } catch (InterruptedException ie)
            {
                // this will generally be caused by restarting or stopping
                // the gateway
            }

            // time to check the lazy queue - if it's not empty and our interval has elapsed
            if (!lazyRetryShutdown && !lazyRetryQueue.isEmpty())
            {
                // At most one event is looked at per wake-up. With a 60-second interval, ten
                // queued events take at least ten minutes to work through.
                CFEvent event = (CFEvent) lazyRetryQueue.dequeue();
                Object o = event.getData().get("timestamp");
                // An event without a Long "timestamp" has already been dequeued and is not put
                // back, so it is dropped. processResponse sets one before queueing.
                if (o != null && o instanceof Long)
                {
                    long ts = ((Long) o).longValue();
                    long diff = System.currentTimeMillis() - ts;
                    // An event must be strictly older than the interval. One queued 59 seconds
                    // before a check waits another full interval, so the delay lies between about
                    // 60 and 120 seconds. The resend goes through outgoingMessage, so it is
                    // throttled and may be queued again by processResponse.
                    if (diff > (lazyRetryInterval * 1000))
                    {
                        // long enough - sending now
                        logger.debug("SMSGateway (" + gatewayID + ")" + " Lazy Retry thread delivering message");
                        this.outgoingMessage(event);
                    } else
                    {
                        // re-queue b/c it isn't time yet
                        lazyRetryQueue.enqueue(event);
                    }
                }
            }
        }
        logger.debug("SMSGateway (" + gatewayID + ")" + " Lazy Retry thread exiting");
    }

    /**
     * process an SMPP response. This is where we deal with error codes
     * returned from the SMS gateway.
     */
    private void processResponse(Response response, CFEvent msg)
    {

        // msg is null for asynchronous responses. In that case the log shows destination
        // "unavailable" and an empty message, and nothing is queued for lazy retry. Non-responses
        // and status 0 need no handling.
        if (!response.isResponse())
        {
            return;
        }

        int commandStatus = response.getCommandStatus();
        if (commandStatus == 0)
        {
            return;
        }

        // process the error and log in the error log
        String dest = "unavailable";
        String message = "";

        if (msg != null)
        {
            if (response instanceof SubmitMultiSMResp)
            {
                // Multiple destinations are joined with a trailing comma: ["111","222"] logs as
                // "111,222,".
                dest = "";
                List addrs = (List) msg.getData().get("destAddresses");
                for (int i = 0; i < addrs.size(); i++)
                {
                    dest += (String) addrs.get(i);
                    dest += ",";
                }
            } else
            {
                dest = (String) msg.getData().get("destAddress");
            }

            message = (String) msg.getData().get("shortMessage");
            // Only the first 20 characters are logged: a 25-character message logs as its first 20
            // plus "...".
            if (message != null && message.length() > 20)
            {
                message = message.substring(0, 20) + "...";
            } else if (message == null)
            {
                message = "[no message]";
            }
        }
        // process response error codes
        switch (commandStatus)
        {
        case 11: // 0x000B, bad destination address
            logger.error(RB.getString(this, "SMSGateway.destInvalid", gatewayID, dest, message));
            break;

        case 21: // 0x0015, bad service type code
            logger.error(RB.getString(this, "SMSGateway.serviceInvalid", gatewayID, dest, message));
            break;

        case 69: // 0x0045, submit_sm or submit_multi failed
            logger.error(RB.getString(this, "SMSGateway.submitFailed", gatewayID, dest, message));
            // mark the event with a timestamp for the lazy retry queue
            if (msg != null)
            {
                // The timestamp goes into the event's own data map, where lazyRetryThread reads it
                // to decide when to resend. It is set even when transient-retry is off.
                msg.getData().put("timestamp", new Long(System.currentTimeMillis()));
                if (transientRetry)
                {
                    lazyRetryQueue.enqueue(msg);
                }
            }
            break;

        // The flag makes the next throttle() call back off for backoffTime seconds and then halve
        // messageRate.
        case 88: // 0x0058, ESME rcvd msg too fast, throttle
            logger.error(RB.getString(this, "SMSGateway.throttle", gatewayID, dest, message));
            // oops - we're sending too fast, need to slow down
            throttle = true;
            break;

        case 256: // 0x0100, service not authorized
            logger.error(RB.getString(this, "SMSGateway.serviceUnauth", gatewayID, dest, message));
            break;

        case 258: // 0x0102, service type unavailable
        case 1040: // 0x0410
            logger.error(RB.getString(this, "SMSGateway.serviceTypeUnvail", gatewayID, dest, message));
            // Treated like status 69: the event is timestamped and, with transient-retry, queued
            // for a later resend.
            if (msg != null)
            {
                msg.getData().put("timestamp", new Long(System.currentTimeMillis()));
                if (transientRetry)
                {
                    lazyRetryQueue.enqueue(msg);
                }
            }
            break;

        case 259: // 0x0103, denied by this SMSC
        case 1042: // 0x0412, denied by this SMSC
            logger.error(RB.getString(this, "SMSGateway.serviceDenied", gatewayID, dest, message));
            break;

        default:
            logger.error(RB.getString(this, "SMSGateway.unknownError", gatewayID, dest, message,
                    Integer.toString(commandStatus, 16)));
            break;
        }
    }

    /**
     * Lets a thread that sent a request block until the PDU listener thread hands over the
     * response with the same sequence number. One instance serves one request, and ready stays
     * true once set.
     */
    protected class ResponseWaiter
    {

        private int seq = 0;
        private Response result = null;
        private boolean ready = false;

        public ResponseWaiter(int sequenceNum)
        {
            seq = sequenceNum;
        }

        /**
         * Returns at once if the response arrived before the caller got here, which happens when
         * the SMSC answers quickly. Otherwise it waits up to timeout milliseconds (0 waits without
         * limit) and returns null if nothing came.
         */
        public synchronized Response getResponse(long timeout) throws InterruptedException
        {
            if (!ready)
            {
                wait(timeout < 0 ? 0 : timeout);
            }
            return result;
        }

        public synchronized void setResponse(Response r)
        {
            // A response with a different sequence number is ignored, so the caller keeps waiting
            // and sees null after the timeout.
            if (r.getSequenceNumber() != seq)
            {
                // something is very wrong b/c they should always match
                return;
            }

            result = r;
            ready = true;
            notify(); // signal the waiting getResponse call
        }
    }

    /**
     * This class handles asynchronous responses and incoming requests,
     * passing requests on to the gateway and responses to the
     * waiting synchronous callers.
     */
    private static class PDUEventListener extends SmppObject implements ServerPDUEventListener
    {

        /**
         * Runs on the SMPP library's receiving thread. Everything called from here, including
         * incomingMessage and any restart it triggers, runs on that thread too.
         */
        Session session;
        Queue requestEvents;
        SMSGateway gw = null;

        public PDUEventListener(Session session, SMSGateway gw)
        {
            requestEvents = new Queue();
            this.gw = null;
            this.session = session;
            this.gw = gw;
        }

        // called asynchronously
        public void handleEvent(ServerPDUEvent event)
        {

            PDU pdu = event.getPDU();

            // Requests from the SMSC are handled inline on this thread.
            if (pdu.isRequest())
            {
                // hand the request to the gateway
                gw.logger.debug("SMSGateway (" + gw.gatewayID + ")" + " async request received, enqueuing "
                        + pdu.debugString());
                gw.incomingMessage(pdu);
            } else if (pdu.isResponse())
            {
                // this should be the response for one of our synchronous requests
                Object o = gw.waiterMap.get(new Integer(pdu.getSequenceNumber()));
                if (o != null)
                {
                    ResponseWaiter rw = (ResponseWaiter) o;
                    rw.setResponse((Response) pdu);
                } else if (!gw.synchronous && pdu instanceof SubmitSMResp || pdu instanceof SubmitMultiSMResp
                        || pdu instanceof DataSMResp)
                {
                    gw.processResponse((Response) pdu, null);
                } else
                {
                    // log the unexpected response
                    gw.logger.debug("SMSGateway (" + gw.gatewayID + ")" + " async response received "
                            + pdu.debugString());
                }
            } else
            {
                // log that we weren't expecting this
                gw.logger.info(RB.getString(this, "SMSGateway.unknownPDU", gw.gatewayID, pdu.debugString()));
            }
        }
    }

    // -------------------------------------------------------------
    // command-specific methods
    // -------------------------------------------------------------

    /**
     * hash of submit-type parameters
     */
    private static FastHashtable submitOptions = new FastHashtable();
    /**
     * The Integer values are the case labels of the switches in submit, submitMulti and data. Keys
     * must match event data keys exactly, including case. Renumbering an entry means changing
     * every switch that uses it.
     */
    static
    {
        submitOptions.put("alertOnMsgDelivery", new Integer(0));
        submitOptions.put("callbackNum", new Integer(1));
        submitOptions.put("callbackNumAtag", new Integer(2));
        submitOptions.put("callbackNumPresInd", new Integer(3));
        submitOptions.put("dataCoding", new Integer(4));
        submitOptions.put("DestAddrSubunit", new Integer(5));
        submitOptions.put("DestinationPort", new Integer(6));
        submitOptions.put("DestSubaddress", new Integer(7));
        submitOptions.put("DisplayTime", new Integer(8));
        submitOptions.put("EsmClass", new Integer(9));
        submitOptions.put("ItsReplyType", new Integer(10));
        submitOptions.put("ItsSessionInfo", new Integer(11));
        submitOptions.put("LanguageIndicator", new Integer(12));
        submitOptions.put("MessagePayload", new Integer(13));
        submitOptions.put("MoreMsgsToSend", new Integer(14));
        submitOptions.put("MsMsgWaitFacilities", new Integer(15));
        submitOptions.put("MsValidity", new Integer(16));
        submitOptions.put("NumberOfMessages", new Integer(17));
        submitOptions.put("PayloadType", new Integer(18));
        submitOptions.put("priority", new Integer(19));
        submitOptions.put("PrivacyIndicator", new Integer(20));
        submitOptions.put("protocol", new Integer(21));
        submitOptions.put("registeredDelivery", new Integer(22));
        submitOptions.put("replaceIfPresent", new Integer(23));
        submitOptions.put("SarMsgRefNum", new Integer(24));
        submitOptions.put("SarSegmentSeqnum", new Integer(25));
        submitOptions.put("SarTotalSegments", new Integer(26));
        submitOptions.put("SmsSignal", new Integer(27));
        submitOptions.put("scheduleDeliveryTime", new Integer(28));
        submitOptions.put("serviceType", new Integer(29));
        submitOptions.put("smDefaultMsgId", new Integer(30));
        submitOptions.put("SourceAddrSubunit", new Integer(31));
        submitOptions.put("SourcePort", new Integer(32));
        submitOptions.put("SourceSubaddress", new Integer(33));
        submitOptions.put("UserMessageReference", new Integer(34));
        submitOptions.put("UserResponseCode", new Integer(35));
        submitOptions.put("UssdServiceOp", new Integer(36));
        submitOptions.put("validityPeriod", new Integer(37));
    }

    private static FastHashtable data_options;
    static
    {
        data_options = new FastHashtable();
        // data_options starts from submitOptions so shared keys keep their numbers. Its own
        // entries start at 50 to stay clear of them.
        data_options.putAll(submitOptions);
        data_options.put("DestBearerType", new Integer(50));
        data_options.put("DestNetworkType", new Integer(51));
        data_options.put("DestTelematicsId", new Integer(52));
        data_options.put("MessageState", new Integer(53));
        data_options.put("NetworkErrorCode", new Integer(54));
        data_options.put("QosTimeToLive", new Integer(55));
        data_options.put("ReceiptedMessageId", new Integer(56));
        data_options.put("SetDpf", new Integer(57));
        data_options.put("SourceBearerType", new Integer(58));
        data_options.put("SourceNetworkType", new Integer(59));
        data_options.put("SourceTelematicsId", new Integer(60));
    }

    /**
     * submit a short message to a destination. 
     */
    private String submit(CFEvent event) throws Exception
    {

        logger.debug("SMSGateway (" + gatewayID + ")" + " SMS submit");

        try
        {
            String ret = "";

            Map cfmsg = event.getData();

            SubmitSM request = new SubmitSM();

            // The sequence number is fixed now because the synchronous path keys its
            // ResponseWaiter on it.
            request.assignSequenceNumber(true);

            String shortMessage = (String) cfmsg.get("shortMessage");

            // must supply a shortMessage string or MessagePayload binary data
            if (shortMessage == null && cfmsg.get("MessagePayload") == null)
            {
                // Either shortMessage or a "MessagePayload" entry is needed. The payload's type is
                // checked later, in the option loop.
                logger.error(RB.getString(this, "SMSGateway.missingShortMessage", gatewayID));
                return ret;
            }

            // Address parameters
            byte ton = getByteSetting(cfmsg, "sourceAddress_ton", default_srcAdd_ton);
            byte npi = getByteSetting(cfmsg, "sourceAddress_npi", default_srcAdd_npi);
            String address = getStringSetting(cfmsg, "sourceAddress", default_srcAddr);
            Address sourceAddress = new Address();
            setAddressParameter("sourceAddress", sourceAddress, ton, npi, address);

            ton = getByteSetting(cfmsg, "destAddress_ton", default_destAdd_ton);
            npi = getByteSetting(cfmsg, "destAddress_npi", default_destAdd_npi);
            address = (String) cfmsg.get("destAddress");
            if (address == null)
            {
                logger.error(RB.getString(this, "SMSGateway.missingDestAddress", gatewayID));
                return ret;
            }
            Address destAddress = new Address();
            setAddressParameter("destAddress", destAddress, ton, npi, address);

            // add the address information
            request.setSourceAddr(sourceAddress);
            request.setDestAddr(destAddress);

            // Checked before anything is sent. True means the Developer license recipient limit
            // for this source is reached; the event is dropped and "" returned.
            if (checkDeveloperLimitation(sourceAddress.getAddress(), destAddress.getAddress()))
            {
                return ret;
            }

            // add other args from the hashtable
            Iterator it = cfmsg.keySet().iterator();
            while (it.hasNext())
            {
                String key = (String) it.next();
                // Keys not in submitOptions, such as "command" or "shortMessage", are skipped here
                // and used elsewhere.
                Integer index = (Integer) submitOptions.get(key);
                if (index == null)
                {
                    continue;
                }

                Object o;
                boolean boolval;
                byte byteval;
                short shortval;

                switch (index.intValue())
                {
                case 0: // alertOnMsgDelivery
                    boolval = getBooleanSetting(cfmsg, key, false);
                    request.setAlertOnMsgDelivery(boolval);
                    break;

                case 1: // callbackNum
                    o = cfmsg.get(key);
                    // Byte-array options must be byte[] in the event data. Any other type throws
                    // ClassCastException, which outgoingMessage logs.
                    ByteBuffer bbuf = new ByteBuffer((byte[]) o);
                    request.setCallbackNum(bbuf);
                    break;

                case 2: // callbackNumAtag
                    o = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o);
                    request.setCallbackNumAtag(bbuf);
                    break;

                case 3: // callbackNumPresInd
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setCallbackNumPresInd(byteval);
                    break;

                case 4: // dataCoding
                    byte dataCoding = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDataCoding(dataCoding);
                    break;

                case 5: // DestAddrSubunit
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDestAddrSubunit(byteval);
                    break;

                case 6: // DestinationPort
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setDestinationPort(shortval);
                    break;

                case 7: // DestSubaddress
                    o = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o);
                    request.setDestSubaddress(bbuf);
                    break;

                case 8: // DisplayTime
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDisplayTime(byteval);
                    break;

                case 9: // EsmClass
                    byte esmClass = getByteSetting(cfmsg, "esmClass", (byte) 0);
                    request.setEsmClass(esmClass);
                    break;

                case 10: // ItsReplyType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setItsReplyType(byteval);
                    break;

                case 11: // ItsSessionInfo
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setItsSessionInfo(shortval);
                    break;

                case 12: // LanguageIndicator
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setLanguageIndicator(byteval);
                    break;

                case 13: // MessagePayload
                    o = cfmsg.get(key);
                    if (o == null || !(o instanceof byte[]))
                    {
                        logger.error(RB.getString(this, "SMSGateway.badMessagePayload", gatewayID, "submit"));
                        return ret;
                    }
                    bbuf = new ByteBuffer((byte[]) o);
                    request.setMessagePayload(bbuf);
                    break;

                case 14: // MoreMsgsToSend
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMoreMsgsToSend(byteval);
                    break;

                case 15: // MsMsgWaitFacilities
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMsMsgWaitFacilities(byteval);
                    break;

                case 16: // MsValidity
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMsValidity(byteval);
                    break;

                case 17: // NumberOfMessages
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setNumberOfMessages(byteval);
                    break;

                case 18: // PayloadType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setPayloadType(byteval);
                    break;

                case 19: // priority
                    byte priorityFlag = getByteSetting(cfmsg, "priority", (byte) 0);
                    request.setPriorityFlag(priorityFlag);
                    break;

                case 20: // PrivacyIndicator
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setPrivacyIndicator(byteval);
                    break;

                case 21: // protocol
                    byte protocolId = getByteSetting(cfmsg, "protocol", (byte) 0);
                    request.setProtocolId(protocolId);
                    break;

                case 22: // registeredDelivery
                    byte registeredDelivery = getByteSetting(cfmsg, "registeredDelivery", (byte) 0);
                    request.setRegisteredDelivery(registeredDelivery);
                    break;

                case 23: // replaceIfPresent
                    byte replaceIfPresentFlag = getByteSetting(cfmsg, "replaceIfPresent",
                            default_replaceIfPresentFlag);
                    request.setReplaceIfPresentFlag(replaceIfPresentFlag);
                    break;

                case 24: // SarMsgRefNum
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarMsgRefNum(shortval);
                    break;

                case 25: // SarSegmentSeqnum
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarSegmentSeqnum(shortval);
                    break;

                case 26: // SarTotalSegments
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarTotalSegments(shortval);
                    break;

                case 27: // SmsSignal
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSmsSignal(shortval);
                    break;

                case 28: // scheduleDeliveryTime
                    // we set it to 0 (empty) by default
                    String scheduleDeliveryTime = getStringSetting(cfmsg, "scheduleDeliveryTime", "");
                    request.setScheduleDeliveryTime(scheduleDeliveryTime);
                    break;

                case 29: // serviceType
                    String serviceType = getStringSetting(cfmsg, "serviceType", default_serviceType);
                    request.setServiceType(serviceType);
                    break;

                case 30: // smDefaultMsgId
                    byte smDefaultMsgId = getByteSetting(cfmsg, "smDefaultMsgId", default_smDefaultMsgId);
                    request.setSmDefaultMsgId(smDefaultMsgId);
                    break;

                case 31: // SourceAddrSubunit
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setSourceAddrSubunit(byteval);
                    break;

                case 32: // SourcePort
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSourcePort(shortval);
                    break;

                case 33: // SourceSubaddress
                    o = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o);
                    request.setSourceSubaddress(bbuf);
                    break;

                case 34: // UserMessageReference
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setUserMessageReference(shortval);
                    break;

                case 35: // UserResponseCode
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setUserResponseCode(byteval);
                    break;

                case 36: // UssdServiceOp
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setUssdServiceOp(byteval);
                    break;

                case 37: // validityPeriod
                    String validityPeriod = getStringSetting(cfmsg, "validityPeriod", "");
                    request.setValidityPeriod(validityPeriod);
                    break;

                default:
                    // unknown key
                }
            }

            // set the short message, which handles any necessary encoding
            String charset = "UTF8";
            // The charset is chosen after the loop because dataCoding is only set on the request
            // inside it. An explicit "charset" entry overrides the one derived from dataCoding;
            // with neither, UTF8 is used.
            if (cfmsg.get("dataCoding") != null)
            {
                charset = getEncoding(request.getDataCoding());
            }
            charset = getStringSetting(cfmsg, "charset", charset);
            if (shortMessage != null)
            {
                request.setShortMessage(shortMessage, charset);
            }

            setOptionalParameters(cfmsg, request);

            logger.debug("SMSGateway (" + gatewayID + ")" + " Submit request " + request.debugString());

            // In asynchronous mode the response reaches PDUEventListener without the event, so
            // errors are logged without destination or text, and nothing can be queued for lazy
            // retry.
            if (!synchronous)
            {
                // asynchronous, just send and return
                // the response is handled in the PDUEventListener
                session.submit(request);
                return ret;
            }

            // sync requires a blocking wait and a map to keep track
            // of the pending requests

            // create a ResponseWaiter to wait for our response, and 
            // put that in the map to be notified
            int sequenceNumber = request.getSequenceNumber();
            ResponseWaiter w = new ResponseWaiter(sequenceNumber);
            Integer key = new Integer(sequenceNumber);
            // Registered before sending so the listener finds it even if the SMSC answers before
            // getResponse is called.
            waiterMap.put(key, w);

            // send and wait
            session.submit(request);
            SubmitSMResp resp = (SubmitSMResp) w.getResponse(receiveTimeout);
            // After receiveTimeout ms without a response, "" is returned and processResponse is
            // not called.
            if (resp != null)
            {
                ret = resp.getMessageId();
                // return a hex message id as a decimal string
                try
                {
                    // Message ids are read as hex and returned as decimal. "1A" becomes "26", and
                    // an all-digit id such as "10" becomes "16". Ids that are not hex, or that
                    // exceed Integer.MAX_VALUE such as "FFFFFFFF", throw NumberFormatException and
                    // are returned unchanged.
                    Integer x = Integer.valueOf(ret, 16);
                    ret = x.toString(); // decimal string
                } catch (NumberFormatException nfe)
                {
                    // not hex, leave it as-is
                }

                processResponse(resp, event);
            }
            // once we get the Response, remove the map entry
            waiterMap.remove(key);

            return ret;
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * submitMulti a short message to multiple addresses
     */
    private String submitMulti(CFEvent event) throws Exception
    {

        logger.debug("SMSGateway (" + gatewayID + ")" + " SMS submitMulti");

        try
        {
            String ret = "";

            Map cfmsg = event.getData();

            SubmitMultiSM request = new SubmitMultiSM();
            request.assignSequenceNumber(true);

            String shortMessage = (String) cfmsg.get("shortMessage");
            // must supply shortMessage string or MessagePayload binary data
            if (shortMessage == null && cfmsg.get("MessagePayload") == null)
            {
                logger.error(RB.getString(this, "SMSGateway.missingMulitMessage", gatewayID));
                return ret;
            }

            byte ton = getByteSetting(cfmsg, "sourceAddress_ton", default_srcAdd_ton);
            byte npi = getByteSetting(cfmsg, "sourceAddress_npi", default_srcAdd_npi);
            String address = getStringSetting(cfmsg, "sourceAddress", default_srcAddr);
            Address sourceAddress = new Address();
            setAddressParameter("sourceAddress", sourceAddress, ton, npi, address);

            // add the address information
            request.setSourceAddr(sourceAddress);

            // list of DestinationAddresses
            Object o = cfmsg.get("destAddresses");
            if (o == null || !(o instanceof List))
            {
                logger.error(RB.getString(this, "SMSGateway.badDestAddresses", gatewayID));
                return ret;
            }

            // Every destination uses the configured destination TON and NPI; the per-message
            // destAddress_ton and destAddress_npi are not read here. Non-String list elements
            // throw ClassCastException.
            ListIterator dests = ((List) o).listIterator();
            while (dests != null && dests.hasNext())
            {

                // create the DestinationAddress and add it to the request
                DestinationAddress destAddress;
                try
                {
                    // A destination of the wrong length aborts the whole request with
                    // ServiceRuntimeException.
                    destAddress = new DestinationAddress(default_destAdd_ton, default_destAdd_npi, (String) dests.next());
                } catch (WrongLengthOfStringException wle)
                {
                    throw new ServiceRuntimeException(RB.getString(this, "SMSGateway.badParam", gatewayID, "destAddresses"), wle);
                }
                request.addDestAddress(destAddress);

                // Checked per destination as each is added. If any one is refused, "" is returned
                // and nothing is sent, even to destinations admitted earlier, which stay recorded.
                if (checkDeveloperLimitation(sourceAddress.getAddress(), destAddress.getAddress().getAddress()))
                {
                    return ret;
                }
            }

            // add other args from the hashtable
            Iterator it = cfmsg.keySet().iterator();
            while (it.hasNext())
            {
                String key = (String) it.next();
                // Options with no case below (ItsReplyType, ItsSessionInfo, MoreMsgsToSend,
                // NumberOfMessages, UserResponseCode, UssdServiceOp) are ignored for submitMulti.
                Integer index = (Integer) submitOptions.get(key);
                if (index == null)
                {
                    continue;
                }

                Object o1;
                boolean boolval;
                byte byteval;
                short shortval;

                switch (index.intValue())
                {
                case 0: // alertOnMsgDelivery
                    boolval = getBooleanSetting(cfmsg, key, false);
                    request.setAlertOnMsgDelivery(boolval);
                    break;

                case 1: // callbackNum
                    o1 = cfmsg.get(key);
                    ByteBuffer bbuf = new ByteBuffer((byte[]) o1);
                    request.setCallbackNum(bbuf);
                    break;

                case 2: // callbackNumAtag
                    o1 = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o1);
                    request.setCallbackNumAtag(bbuf);
                    break;

                case 3: // callbackNumPresInd
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setCallbackNumPresInd(byteval);
                    break;

                case 4: // dataCoding
                    byte dataCoding = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDataCoding(dataCoding);
                    break;

                case 5: // DestAddrSubunit
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDestAddrSubunit(byteval);
                    break;

                case 6: // DestinationPort
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setDestinationPort(shortval);
                    break;

                case 7: // DestSubaddress
                    o1 = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o1);
                    request.setDestSubaddress(bbuf);
                    break;

                case 8: // DisplayTime
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDisplayTime(byteval);
                    break;

                case 9: // EsmClass
                    byte esmClass = getByteSetting(cfmsg, "esmClass", (byte) 0);
                    request.setEsmClass(esmClass);
                    break;

                case 12: // LanguageIndicator
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setLanguageIndicator(byteval);
                    break;

                case 13: // MessagePayload
                    o1 = cfmsg.get(key);
                    if (o1 == null || !(o1 instanceof byte[]))
                    {
                        logger.error(RB.getString(this, "SMSGateway.badMessagePayload", gatewayID, "submitMulti"));
                        return ret;
                    }
                    bbuf = new ByteBuffer((byte[]) o1);
                    request.setMessagePayload(bbuf);
                    break;

                case 15: // MsMsgWaitFacilities
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMsMsgWaitFacilities(byteval);
                    break;

                case 16: // MsValidity
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMsValidity(byteval);
                    break;

                case 18: // PayloadType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setPayloadType(byteval);
                    break;

                case 19: // priority
                    byte priorityFlag = getByteSetting(cfmsg, "priority", (byte) 0);
                    request.setPriorityFlag(priorityFlag);
                    break;

                case 20: // PrivacyIndicator
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setPrivacyIndicator(byteval);
                    break;

                case 21: // protocol
                    byte protocolId = getByteSetting(cfmsg, "protocol", (byte) 0);
                    request.setProtocolId(protocolId);
                    break;

                case 22: // registeredDelivery
                    byte registeredDelivery = getByteSetting(cfmsg, "registeredDelivery", (byte) 0);
                    request.setRegisteredDelivery(registeredDelivery);
                    break;

                case 23: // replaceIfPresent
                    byte replaceIfPresentFlag = getByteSetting(cfmsg, "replaceIfPresent",
                            default_replaceIfPresentFlag);
                    request.setReplaceIfPresentFlag(replaceIfPresentFlag);
                    break;

                case 24: // SarMsgRefNum
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarMsgRefNum(shortval);
                    break;

                case 25: // SarSegmentSeqnum
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarSegmentSeqnum(shortval);
                    break;

                case 26: // SarTotalSegments
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarTotalSegments(shortval);
                    break;

                case 27: // SmsSignal
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSmsSignal(shortval);
                    break;

                case 28: // scheduleDeliveryTime
                    // we set it to 0 (empty) by default
                    String scheduleDeliveryTime = getStringSetting(cfmsg, "scheduleDeliveryTime", "");
                    request.setScheduleDeliveryTime(scheduleDeliveryTime);
                    break;

                case 29: // serviceType
                    String serviceType = getStringSetting(cfmsg, "serviceType", default_serviceType);
                    request.setServiceType(serviceType);
                    break;

                case 30: // smDefaultMsgId
                    byte smDefaultMsgId = getByteSetting(cfmsg, "smDefaultMsgId", default_smDefaultMsgId);
                    request.setSmDefaultMsgId(smDefaultMsgId);
                    break;

                case 31: // SourceAddrSubunit
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setSourceAddrSubunit(byteval);
                    break;

                case 32: // SourcePort
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSourcePort(shortval);
                    break;

                case 33: // SourceSubaddress
                    o1 = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o1);
                    request.setSourceSubaddress(bbuf);
                    break;

                case 34: // UserMessageReference
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setUserMessageReference(shortval);
                    break;

                case 37: // validityPeriod
                    String validityPeriod = getStringSetting(cfmsg, "validityPeriod", "");
                    request.setValidityPeriod(validityPeriod);
                    break;

                default:
                    // unknown key
                }
            }

            // set the short message, which handles any necessary encoding
            String charset = "UTF8";
            if (cfmsg.get("dataCoding") != null)
            {
                charset = getEncoding(request.getDataCoding());
            }
            charset = getStringSetting(cfmsg, "charset", charset);
            if (shortMessage != null)
            {
                request.setShortMessage(shortMessage, charset);
            }

            setOptionalParameters(cfmsg, request);

            logger.debug("SMSGateway (" + gatewayID + ")" + " Submit Multi request " + request.debugString());

            if (!synchronous)
            {
                // asynchronous, just send and return
                // the response is handled in the PDUEventListener
                session.submitMulti(request);
                return ret;
            }

            // sync requires a blocking wait and a map to keep track
            // of the pending requests

            // create a ResponseWaiter to wait for our response, and
            // put that in the map to be notified
            int sequenceNumber = request.getSequenceNumber();
            ResponseWaiter w = new ResponseWaiter(sequenceNumber);
            Integer key = new Integer(sequenceNumber);
            waiterMap.put(key, w);

            // send and wait
            session.submitMulti(request);
            SubmitMultiSMResp resp = (SubmitMultiSMResp) w.getResponse(receiveTimeout);
            // once we get the response, remove the map entry
            waiterMap.remove(key);
            if (resp != null)
            {
                ret = resp.getMessageId();
                // return a hex message id as a decimal string
                try
                {
                    // Same hex-to-decimal rule as in submit.
                    Integer x = Integer.valueOf(ret, 16);
                    ret = x.toString(); // decimal string
                } catch (NumberFormatException nfe)
                {
                    // not hex, leave it as-is
                }

                // process the Response for err codes
                processResponse(resp, event);
            }
            return ret;
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * send a Data short message to a destination. 
     */
    private String data(CFEvent event) throws Exception
    {

        try
        {
            String ret = "";
            DataSM request = new DataSM();
            request.assignSequenceNumber(true);

            Map cfmsg = event.getData();

            // messagePayload parameter is required for data
            Object o = cfmsg.get("messagePayload");
            // The payload key here is "messagePayload" with a lower-case m, and it is required.
            // "MessagePayload", the submit spelling, maps to case 13, which this switch does not
            // handle, so it is ignored.
            if (o == null || !(o instanceof byte[]))
            {
                logger.error(RB.getString(this, "SMSGateway.badMessagePayload", gatewayID, "data"));
                return ret;
            }
            byte[] b = (byte[]) o;
            request.setMessagePayload(new org.smpp.util.ByteBuffer(b));

            // specify the addressing of the sender and recipient.
            byte ton = getByteSetting(cfmsg, "sourceAddress_ton", default_srcAdd_ton);
            byte npi = getByteSetting(cfmsg, "sourceAddress_npi", default_srcAdd_npi);
            String address = getStringSetting(cfmsg, "sourceAddress", default_srcAddr);
            Address sourceAddress = new Address();
            setAddressParameter("sourceAddress", sourceAddress, ton, npi, address);
            request.setSourceAddr(sourceAddress);

            ton = getByteSetting(cfmsg, "destAddress_ton", default_destAdd_ton);
            npi = getByteSetting(cfmsg, "destAddress_npi", default_destAdd_npi);
            address = (String) cfmsg.get("destAddress");
            if (address == null)
            {
                logger.error(RB.getString(this, "SMSGateway.missingDataDest", gatewayID));
                return ret;
            }
            Address destAddress = new Address();
            setAddressParameter("destAddress", destAddress, ton, npi, address);
            request.setDestAddr(destAddress);

            if (checkDeveloperLimitation(sourceAddress.getAddress(), destAddress.getAddress()))
            {
                return ret;
            }

            // add other args from the hashtable
            Iterator it = cfmsg.keySet().iterator();
            while (it.hasNext())
            {
                String key = (String) it.next();
                // data_options adds the TLVs numbered 50 to 60. priority, protocol,
                // replaceIfPresent, scheduleDeliveryTime, smDefaultMsgId, UssdServiceOp and
                // validityPeriod have no case here and are ignored.
                Integer index = (Integer) data_options.get(key);
                if (index == null)
                {
                    continue;
                }

                Object o1;
                boolean boolval;
                byte byteval;
                short shortval;

                switch (index.intValue())
                {
                case 0: // alertOnMsgDelivery
                    boolval = getBooleanSetting(cfmsg, key, false);
                    request.setAlertOnMsgDelivery(boolval);
                    break;

                case 1: // callbackNum
                    o1 = cfmsg.get(key);
                    ByteBuffer bbuf = new ByteBuffer((byte[]) o1);
                    request.setCallbackNum(bbuf);
                    break;

                case 2: // callbackNumAtag
                    o1 = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o1);
                    request.setCallbackNumAtag(bbuf);
                    break;

                case 3: // callbackNumPresInd
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setCallbackNumPresInd(byteval);
                    break;

                case 4: // dataCoding
                    byte dataCoding = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDataCoding(dataCoding);
                    break;

                case 5: // DestAddrSubunit
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDestAddrSubunit(byteval);
                    break;

                case 6: // DestinationPort
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setDestinationPort(shortval);
                    break;

                case 7: // DestSubaddress
                    o1 = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o1);
                    request.setDestSubaddress(bbuf);
                    break;

                case 8: // DisplayTime
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDisplayTime(byteval);
                    break;

                case 9: // EsmClass
                    byte esmClass = getByteSetting(cfmsg, "esmClass", (byte) 0);
                    request.setEsmClass(esmClass);
                    break;

                case 10: // ItsReplyType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setItsReplyType(byteval);
                    break;

                case 11: // ItsSessionInfo
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setItsSessionInfo(shortval);
                    break;

                case 12: // LanguageIndicator
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setLanguageIndicator(byteval);
                    break;

                case 14: // MoreMsgsToSend
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMoreMsgsToSend(byteval);
                    break;

                case 15: // MsMsgWaitFacilities
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMsMsgWaitFacilities(byteval);
                    break;

                case 16: // MsValidity
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMsValidity(byteval);
                    break;

                case 17: // NumberOfMessages
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setNumberOfMessages(byteval);
                    break;

                case 18: // PayloadType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setPayloadType(byteval);
                    break;

                case 20: // PrivacyIndicator
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setPrivacyIndicator(byteval);
                    break;

                case 22: // registeredDelivery
                    byte registeredDelivery = getByteSetting(cfmsg, "registeredDelivery", (byte) 0);
                    request.setRegisteredDelivery(registeredDelivery);
                    break;

                case 24: // SarMsgRefNum
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarMsgRefNum(shortval);
                    break;

                case 25: // SarSegmentSeqnum
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarSegmentSeqnum(shortval);
                    break;

                case 26: // SarTotalSegments
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSarTotalSegments(shortval);
                    break;

                case 27: // SmsSignal
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSmsSignal(shortval);
                    break;

                case 29: // serviceType
                    String serviceType = getStringSetting(cfmsg, "serviceType", default_serviceType);
                    request.setServiceType(serviceType);
                    break;

                case 31: // SourceAddrSubunit
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setSourceAddrSubunit(byteval);
                    break;

                case 32: // SourcePort
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setSourcePort(shortval);
                    break;

                case 33: // SourceSubaddress
                    o1 = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o1);
                    request.setSourceSubaddress(bbuf);
                    break;

                case 34: // UserMessageReference
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setUserMessageReference(shortval);
                    break;

                case 35: // UserResponseCode
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setUserResponseCode(byteval);
                    break;

                case 50: // DestBearerType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDestBearerType(byteval);
                    break;

                case 51: // DestNetworkType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setDestNetworkType(byteval);
                    break;

                case 52: // DestTelematicsId
                    shortval = getShortSetting(cfmsg, key, (short) 0);
                    request.setDestTelematicsId(shortval);
                    break;

                case 53: // MessageState
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setMessageState(byteval);
                    break;

                case 54: // NetworkErrorCode
                    o1 = cfmsg.get(key);
                    bbuf = new ByteBuffer((byte[]) o1);
                    request.setNetworkErrorCode(bbuf);
                    break;

                case 55: // QosTimeToLive
                    String ttl = (String) cfmsg.get(key);
                    // Unlike the other options, QosTimeToLive goes through Integer.parseInt, so a
                    // non-numeric value throws NumberFormatException out of data().
                    int x = Integer.parseInt(ttl);
                    request.setQosTimeToLive(x);
                    break;

                case 56: // ReceiptedMessageId
                    String rcptID = getStringSetting(cfmsg, key, "");
                    request.setReceiptedMessageId(rcptID);
                    break;

                case 57: // SetDpf
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setSetDpf(byteval);
                    break;

                case 58: // SourceBearerType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setSourceBearerType(byteval);
                    break;

                case 59: // SourceNetworkType
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setSourceNetworkType(byteval);
                    break;

                case 60: // SourceTelematicsId
                    byteval = getByteSetting(cfmsg, key, (byte) 0);
                    request.setSourceTelematicsId(byteval);
                    break;

                default:
                    // unknown key
                }
            }

            logger.debug("SMSGateway (" + gatewayID + ")" + " Data request " + request.debugString());

            // data sets no short message; the content travels only in the payload bytes.
            if (!synchronous)
            {
                session.data(request);
            } else
            {
                // sync requires a blocking wait and a map to keep track
                // of the pending requests

                // create a ResponseWaiter to wait for our response, and 
                // put that in the map to be notified
                int sequenceNumber = request.getSequenceNumber();
                ResponseWaiter w = new ResponseWaiter(sequenceNumber);
                Integer key = new Integer(sequenceNumber);
                waiterMap.put(key, w);

                session.data(request);
                DataSMResp resp = (DataSMResp) w.getResponse(receiveTimeout);
                // once we get the response, remove the map entry
                waiterMap.remove(key);
                if (resp != null)
                {
                    ret = resp.getMessageId();
                    // return a hex message id as a decimal string
                    try
                    {
                        Integer x = Integer.valueOf(ret, 16);
                        ret = x.toString(); // decimal string
                    } catch (NumberFormatException nfe)
                    {
                        // not hex, leave it as-is
                    }

                    processResponse(resp, event);
                }
            }
            return ret;
        } catch (Exception e)
        {
            throw e;
        }
    }

    // -------------------------------------------------------------
    // utility methods
    // -------------------------------------------------------------

    /**
     * parse the properties for this gateway
     */
    private void loadProperties()
    {

        // Most settings default to their current value, so a reload without a key keeps what was
        // loaded before. ping-interval reverts to 60 seconds, message-rate to 100, and the default
        // source and destination addresses to "".
        cfcEntryPoint = properties.getProperty("cfc-method", cfcEntryPoint);

        ipAddress = properties.getProperty("ip-address");
        port = getIntProperty("port", port);
        systemId = properties.getProperty("system-id");
        password = properties.getProperty("password");

        pingInterval = getIntProperty("ping-interval", ONE_MINUTE);
        retryInterval = getIntProperty("retry-interval", retryInterval);
        maxRestart = getIntProperty("retries", maxRestart);

        // default message rate is 100 per second
        messageRate = DEFAULT_MESSAGE_RATE;
        String rate = properties.getProperty("message-rate");
        // A missing, zero or negative message-rate leaves 100, and a non-numeric one throws
        // NumberFormatException. Fractions work: 0.5 means one message every 2000 ms.
        if (rate != null)
        {
            float r = Float.parseFloat(rate);
            if (r > 0)
            {
                messageRate = r;
            }
        }

        // enable retries for network problems
        networkRetry = getBooleanSetting(properties, "network-retry", networkRetry);
        // enable retries for transient SMSC failures
        transientRetry = getBooleanSetting(properties, "transient-retry", transientRetry);

        // mode should be synchronous or asynchronous
        String mode = properties.getProperty("mode", "synchronous");
        // Only "asynchronous", in any case, changes the mode; any other value leaves it as it was.
        if (mode.equalsIgnoreCase("asynchronous"))
        {
            synchronous = false;
        }

        // The address range's current values are the defaults, so unset keys keep what the range
        // already holds.
        byte ton = getByteProperty("addr-ton", addressRange.getTon());
        byte npi = getByteProperty("addr-npi", addressRange.getNpi());
        String addr = properties.getProperty("address-range", addressRange.getAddressRange());
        addressRange.setTon(ton);
        addressRange.setNpi(npi);
        try
        {
            addressRange.setAddressRange(addr);
        } catch (WrongLengthOfStringException wle)
        {
            throw new ServiceRuntimeException(RB.getString(this, "SMSGateway.badLength", gatewayID), wle);
        }

        // set up default parameter bindings
        default_srcAdd_ton = getByteProperty("source-ton", default_srcAdd_ton);
        default_srcAdd_npi = getByteProperty("source-npi", default_srcAdd_npi);
        default_srcAddr = properties.getProperty("source-address", "");
        // Throwaway Address objects check the default addresses' length now, so an over-long
        // source-address or destination-address fails at load instead of on the first send.
        setAddressParameter("source-address", new Address(), default_srcAdd_ton, default_srcAdd_npi, default_srcAddr);

        default_destAdd_ton = getByteProperty("destination-ton", default_destAdd_ton);
        default_destAdd_npi = getByteProperty("destination-npi", default_destAdd_npi);
        default_destAddr = properties.getProperty("destination-address", "");
        setAddressParameter("destination-address", new Address(), default_destAdd_ton, default_destAdd_npi, default_destAddr);

        // service-type is empty by default, not all SMSCs require this
        default_serviceType = properties.getProperty("service-type", default_serviceType);

        // bind type parameter
        systemType = properties.getProperty("system-type", systemType);

        // -1 is carried through both conversions unchanged. Without this branch it would become 0
        // on the way to seconds, since -1 / 1000 is 0 in integer division.
        int rcvTimeout;
        if (receiveTimeout == -1)
        {
            rcvTimeout = -1;
        } else
        {
            // The field is in milliseconds and the property in seconds. The default 30000 is
            // offered as 30, and a configured 45 becomes 45000.
            rcvTimeout = (int) receiveTimeout / 1000;
        }
        rcvTimeout = getIntProperty("receive-timeout", rcvTimeout);
        if (rcvTimeout == -1)
        {
            receiveTimeout = -1;
        } else
        {
            receiveTimeout = rcvTimeout * 1000;
        }
    }

    private byte getByteProperty(String propName, byte defaultValue)
    {
        // Byte.parseByte accepts only decimal from -128 to 127; "0x10" or "200" throws
        // NumberFormatException.
        return Byte.parseByte(properties.getProperty(propName, Byte.toString(defaultValue)));
    }

    private int getIntProperty(String propName, int defaultValue)
    {
        // Decimal only; anything else throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(propName, Integer.toString(defaultValue)));
    }

    /**
     * Throws ServiceRuntimeException naming descr when the address has the wrong length.
     */
    private void setAddressParameter(String descr, Address address, byte ton, byte npi, String addr)
    {
        // set up in the Address object so that it knows how to deal
        // with the network data
        address.setTon(ton);
        address.setNpi(npi);
        try
        {
            address.setAddress(addr);
        } catch (WrongLengthOfStringException wle)
        {
            throw new ServiceRuntimeException(RB.getString(this, "SMSGateway.badParam", gatewayID, descr), wle);
        }
    }

    /**
     * Only a missing or null entry takes the default, and an empty string is returned as is. A
     * non-String value throws ClassCastException.
     */
    private String getStringSetting(Map props, String setting, String def)
    {
        String value = (String) props.get(setting);
        if (value == null)
        {
            value = def;
        }
        return value;
    }

    /**
     * Byte.decode accepts decimal, "0x" or "#" hex, and leading-zero octal, from -128 to 127.
     * "0x7F" gives 127 and "010" gives 8; "200" is out of range and gives def.
     */
    private byte getByteSetting(Map props, String setting, byte def)
    {
        byte ret = def;
        String value = (String) props.get(setting);
        if (value != null)
        {
            try
            {
                ret = Byte.decode(value).byteValue();
            } catch (NumberFormatException nfe)
            {
                return def;
            }
        }
        return ret;
    }

    /**
     * Same rules for short, -32768 to 32767; "0x8000" is out of range and gives def.
     */
    private short getShortSetting(Map props, String setting, short def)
    {
        short ret = def;
        String value = (String) props.get(setting);
        if (value != null)
        {
            try
            {
                ret = Short.decode(value).shortValue();
            } catch (NumberFormatException nfe)
            {
                return def;
            }
        }
        return ret;
    }

    /**
     * Only "true" or "yes" in any case, or exactly "1", give true; anything else, including
     * "false", returns def. Properties is a Map, so loadProperties uses this too.
     */
    private boolean getBooleanSetting(Map props, String setting, boolean def)
    {
        boolean ret = def;
        String value = (String) props.get(setting);
        if (value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") ||
                value.equals("1")
                ))
        {
            ret = true;
        }
        return ret;
    }

    /**
     * Throttle messages to the SMS using our configured messageRate.
     */
    private synchronized void throttle()
    {
        // allow zero message rates to skip throttling
        if (messageRate <= 0)
        {
            return;
        }

        // The gap between sends is 1000 / messageRate milliseconds, rounded. At the default rate
        // of 100 that is 10 ms; at 3 it is 333 ms; at 0.5 it is 2000 ms. After an SMSC has
        // answered with status 88, the gap is backoffTime seconds instead, 15000 ms by default.
        // The method is synchronized, so concurrent senders are spaced one gap apart.
        try
        {
            // check both the underlying limitations of message rate and
            // the throttle flag to determine whether to wait
            long minDelay = Math.round(1000 / messageRate);
            if (throttle)
            {
                minDelay = this.backoffTime * 1000;
            }
            long now = System.currentTimeMillis();
            long diff = now - lastMessage;
            if (diff < minDelay)
            {
                // we need to wait for some period of time
                long millis = minDelay - diff;
                Thread.sleep(millis);
                if (throttle)
                {
                    // after backing off, clear the flag and
                    // halve the message rate
                    throttle = false;
                    // The halved rate lasts until loadProperties runs again. 100 becomes 50, so
                    // the normal gap becomes 20 ms; a second status 88 makes it 25 and 40 ms. If
                    // the sleep is interrupted this block is skipped and the flag stays set for
                    // the next send.
                    messageRate = messageRate / 2;
                }
            }
        } catch (InterruptedException ie)
        {
            // interrupted, send now
        }

        // need to set this for the next delay to use as a basis to check the
        // sending time against
        lastMessage = System.currentTimeMillis();
    }

    /**
     * check to see if we've sent messages to too many people
     * under a Developer license.
     */
    private boolean checkDeveloperLimitation(String mynumber, String theirnumber)
    {
        // Returns true when the event must be ignored; without a Developer license it always
        // returns false. The table is static, so every SMS gateway instance shares it, and
        // restarts do not clear it. It is keyed by our own number and holds up to MAX_USERS other
        // numbers each: with 3, numbers B, C and D are admitted for A, E is refused, and B keeps
        // working.
        boolean bIgnoreEvent = false;

        if (ServiceFactory.getLicenseService().isDeveloper())
        {
            bIgnoreEvent = true;
            // check if our list of numbers exists
            String[] mybuddies = (String[]) DeveloperVersionUserList.get(mynumber);
            if (mybuddies != null)
            {
                // does theirnumber already exist in our list?
                for (int i = 0; i < mybuddies.length; i++)
                {
                    String addr = mybuddies[i];
                    // An empty slot means room is left, so theirnumber is recorded and allowed.
                    if (addr == null)
                    {
                        // add it to the list
                        mybuddies[i] = theirnumber;
                        bIgnoreEvent = false;
                        break;
                    }
                    if (theirnumber.equals(addr))
                    {
                        // we know about it let it through
                        bIgnoreEvent = false;
                        break;
                    }
                }
            } else
            {
                // first time, just add it
                mybuddies = new String[MAX_USERS];
                // First contact for this number: slot 0 holds theirnumber, and the rest stay null
                // until used.
                mybuddies[0] = theirnumber;
                DeveloperVersionUserList.put(mynumber, mybuddies);
                bIgnoreEvent = false;
            }

            if (bIgnoreEvent)
            {
                // exceeded the Developer Edition limit, log the known numbers
                StringBuffer nameList = new StringBuffer();

                // Only reached with every slot filled, so the list contains no null.
                for (int i = 0; i < mybuddies.length; i++)
                {
                    nameList.append(mybuddies[i]);
                    if (i != (mybuddies.length - 1))
                    {
                        nameList.append(',');
                    }
                }

                logger.info(RB.getString(this, "SMSGateway.DeveloperLicense", gatewayID,
                        Integer.toString(MAX_USERS),
                        nameList, theirnumber));
            }
        }
        return bIgnoreEvent;
    }

    /**
     * Set the Optional Parameters for a submit, submitMulti, or data event.
     *
     * An "optionalParameters" Map of tag/value pairs sets each tag
     * (decimal or hex string) to its byte[] value.
     *
     * An "optionalParameter" tag with an "optionalParameterValue"
     * comma-separated list of byte values sets that tag to those bytes.
     */
    private void setOptionalParameters(Map cfmsg, PDU message) throws TLVException
    {

        Object o = cfmsg.get("optionalParameters");
        if (o != null && o instanceof Map)
        {
            // loop over all the entries in the Map, parsing the keys
            // as tags (e.g. 0x0002); keys that aren't numbers are skipped
            Map paramMap = (Map) o;
            Iterator iKeys = paramMap.keySet().iterator();
            while (iKeys.hasNext())
            {
                Object keyObj = iKeys.next();
                String key = keyObj.toString();

                short tag;
                try
                {
                    // Keys decode like Java integer literals: "0x0204", "516" and "01004" all give
                    // the same tag. Values above 32767, such as "0xFFFF", do not fit a short and
                    // are skipped like non-numeric keys.
                    tag = Short.decode(key).shortValue();
                } catch (NumberFormatException nfe)
                {
                    continue;
                }

                Object value = paramMap.get(key);

                // Only byte[] values are sent; anything else is skipped without a log entry.
                if (!(value instanceof byte[]))
                {
                    continue;
                }

                ByteBuffer data = new ByteBuffer((byte[]) value);
                message.setExtraOptional(tag, data);
            }
        }

        // single tag with a list of byte values
        short tag = getShortSetting(cfmsg, "optionalParameter", (short) 0);
        // A missing tag, 0, or one that does not decode as a positive short turns this form off.
        if (tag > 0)
        {
            String values = getStringSetting(cfmsg, "optionalParameterValue", null);
            if (values != null)
            {
                // loop over each byte value and set it in a new byte array buf
                StringTokenizer tok = new StringTokenizer(values, ",");
                int len = tok.countTokens();
                // "1, 0x02, 010" gives {1, 2, 8}. Each entry must fit a signed byte, so "255"
                // throws NumberFormatException out of this method. An empty list gives an empty
                // value.
                byte[] bytes = new byte[len];
                String b;
                int i = 0;
                while (tok.hasMoreTokens())
                {
                    b = tok.nextToken().trim();
                    bytes[i++] = Byte.decode(b).byteValue();
                }
                ByteBuffer buf = new ByteBuffer(bytes);
                message.setExtraOptional(tag, buf);
            }
        }
    }

    /**
     * Process all the Optional Parameters into a Map of hex tag
     * to byte[] value so that the CF developer can deal with
     * those directly.
     */
    Map processOptionalParams(DeliverSM message)
    {

        // Returns null, not an empty map, when no TLV has a value; incomingMessage then leaves
        // "optionalParameters" out of the event.
        Map params = null;

        Vector pList = new Vector(); // stock OpenSMPP has no getAllExtraOptional(); its TLV lists are private
        try { for (String n : new String[] {"optionalParameters", "extraOptionalParameters"}) { java.lang.reflect.Field f = PDU.class.getDeclaredField(n); f.setAccessible(true); pList.addAll((Vector) f.get(message)); } } catch (ReflectiveOperationException e) { logger.debug(e); }
        for (int i = 0; i < pList.size(); i++)
        {
            TLV tlv = (TLV) pList.elementAt(i);
            if (tlv == null || !tlv.hasValue())
            {
                // skip
                continue;
            }

            // create the map if we haven't
            if (params == null)
            {
                params = new FastHashtable();
            }

            // Keys are lower-case hex without leading zeros, so tag 0x0204 becomes "204". The
            // value is the TLV's raw bytes.
            try
            {
                // Send back the tag/value combination of the optional param
                params.put(Integer.toHexString(tlv.getTag()), tlv.getData().getBuffer());
            } catch (ValueNotSetException vnse)
            {
                // no value, skip it
            }
        }
        return params;
    }
}

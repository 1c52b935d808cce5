package coldfusion.eventgateway;

/**
 * What a component call made for an event (a gateway message, or a remote call made on behalf
 * of a client) carries: the event, the component and method it goes to, the gateway and the
 * originator, the session the call runs in, and the value the method returned.
 */
public class EventContext {

    /** The event message. */
    public Object data;

    /** The component path and the method the event goes to. */
    public String cfcPath;
    public String cfcMethod;

    /** Seconds the call may run; null for the server's request timeout. */
    public Integer cfcTimeout;

    /** The session of the call, one per gateway and originator. */
    public String sessionId;

    public String gwType;
    public String gwID;
    public String originatorID;

    /** What the method returned. */
    public Object returnValue;

    public EventContext() {
    }
}

package coldfusion.runtime;

/**
 * An error raised inside an application event handler (onApplicationStart, onRequest, ...).
 * name is the event's name; the original error is the root cause, whose message and detail are
 * shown unless a bundle says otherwise.
 */
public class EventHandlerException extends NeoException {

    public String name;

    public EventHandlerException(Throwable rootCause, String name) {
        super(rootCause);
        this.name = name;
    }

    public EventHandlerException(String name, Throwable rootCause) {
        this(rootCause, name);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        Throwable cause = getRootCause();
        if (cause instanceof NeoException) {
            return ((NeoException) cause).getType();
        }
        return super.getType();
    }
}

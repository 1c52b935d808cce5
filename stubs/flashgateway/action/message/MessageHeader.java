// Stand-in for the Flash Remoting gateway API (not available from a registry): a named header of a gateway
// message.
package flashgateway.action.message;

public class MessageHeader {
    private final String name;
    private final boolean mustUnderstand;
    private final Object data;

    public MessageHeader(String name, boolean mustUnderstand, Object data) {
        this.name = name;
        this.mustUnderstand = mustUnderstand;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public boolean getMustUnderstand() {
        return mustUnderstand;
    }

    public Object getData() {
        return data;
    }
}

// Stand-in for the Flash Remoting gateway API (not available from a registry): thrown when a value cannot be
// turned into an ActionScript type.
package flashgateway.io;

public class UnknownTypeException extends RuntimeException {
    public UnknownTypeException() {
    }

    public UnknownTypeException(String message) {
        super(message);
    }
}

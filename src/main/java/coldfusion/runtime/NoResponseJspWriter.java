package coldfusion.runtime;

/**
 * A page writer with no response behind it, for pages run outside a request (a copied page
 * context, a thread, a scheduled or gateway call). Output is buffered like any page output;
 * flushing it drops it.
 */
public class NoResponseJspWriter extends NeoJspWriter {

    public NoResponseJspWriter(int bufferSize) {
        super(null, bufferSize, false);
    }

    public String getOutput() {
        return buffer.toString();
    }
}

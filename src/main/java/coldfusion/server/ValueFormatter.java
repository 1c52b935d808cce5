package coldfusion.server;

/**
 * Converts a setting's value, often the text an administrator entered, to the type its
 * ConfigMap declares. The formatters of a map are named in the "N.formats" entry of the owning
 * service's resource bundle.
 */
public interface ValueFormatter
{
    /**
     * Returns the value in this formatter's type, or throws IllegalArgumentException when it
     * cannot be converted.
     */
    public Object parse(Object value);
}

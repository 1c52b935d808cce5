package coldfusion.server;

/**
 * Told when a ConfigMap it listens to changes.
 */
public interface ConfigMapListener
{
    /** A key was set to a value. */
    public void mapModified(ConfigMap map, Object key, Object value);

    /** A key was removed. */
    public void mapModified(ConfigMap map, Object key);

    /** The map was cleared, filled as a whole or marked changed. */
    public void mapModified();
}

package coldfusion.runtime;

/**
 * Keeps client variables in their storage (cookie, registry or data source).
 */
public interface ClientScopeService
{
    /**
     * Writes the client variables changed by the current request to their storage.
     */
    public void PersistClientVariablesForRequest();
}

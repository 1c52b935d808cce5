package coldfusion.server;

/**
 * Told about every status change of the services it is added to.
 */
public interface ServiceListener
{
    public void serviceStatusChanged(Service service, int oldStatus, int newStatus);
}

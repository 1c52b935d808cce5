/*
 * Holds the process-wide data store client, created on first use with double-checked locking on
 * the volatile field. set can replace it at any time, and after set(null) the next get builds a
 * new Elasticsearch client.
 */
package coldfusion.monitor.datastore;

/**
 * The data store client in use: the Elasticsearch one unless another was set.
 */
public final class Client
{
    private static volatile MonitoringDatastoreClient client;

    private Client()
    {
    }

    public static MonitoringDatastoreClient get()
    {
        MonitoringDatastoreClient c = client;
        if (c == null)
        {
            synchronized (Client.class)
            {
                if (client == null)
                {
                    client = new ElasticsearchDatastoreClient();
                }
                c = client;
            }
        }
        return c;
    }

    public static void set(MonitoringDatastoreClient newClient)
    {
        client = newClient;
    }
}

package coldfusion.server;

import java.util.Map;

/**
 * The search collections of cfcollection, cfindex and cfsearch and the K2 server settings.
 */
public interface VerityService extends Service
{
    /** The collections, by name. */
    public Map getCollections();

    /** The collections of the K2 server, by alias. */
    public Map getK2ServerCollections();

    public Map getK2ServerSettings();

    /**
     * Stores the collection and K2 server maps after a change.
     */
    public void update();

    public String getLibdir();

    /** The number of documents searched, over every collection. */
    public long getDocumentCount();

    public long getDocumentCount(boolean k2Server);

    public void updateDocumentCount(String collection, long count, boolean k2Server);

    public void removeDocumentCount(String collection, boolean k2Server);
}

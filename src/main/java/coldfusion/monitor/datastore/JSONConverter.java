package coldfusion.monitor.datastore;

/**
 * JSON writer of the data store queries; the same conversion as the data store documents.
 */
public enum JSONConverter
{
    INSTANCE;

    public String toJson(Object o)
    {
        return coldfusion.monitor.es.JSONConverter.toJson(o);
    }
}

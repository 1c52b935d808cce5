/*
 * Contract for a monitoring datastore client. Six methods are abstract: initialization and URL
 * checks, cluster and group id lookup, submitting RequestData, and a raw HTTP call. The ten
 * default methods do nothing or return null, true or STATUS_OK, so an implementation overrides
 * only what its store supports.
 */
package coldfusion.monitor.datastore;

import coldfusion.monitor.MonitoringConstants;
import coldfusion.monitor.beans.Cluster;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.beans.RequestData;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface MonitoringDatastoreClient {
    boolean isInitialized();

    boolean validateUrl(ESDetails esDetails);

    Cluster findClusterId(String nodeId, String displayName);

    String findGroupId(String configId);

    void submit(RequestData requestData);

    /**
     * A four-argument call with literal nulls as the last two arguments matches both this method
     * and the four-String call below, so it will not compile without casts.
     */
    HttpEntity call(String method, String url, Map<String, String> headers, HttpEntity entity);

    default String query(String index, String type, String query, String filterPath) {
        return null;
    }

    default void submit(String data, String indexName) {
    }

    default void deleteDocument(String indexName, String typeName, String documentId) {
    }

    /**
     * Callers that check this status see success even when an implementation that does not
     * override it has indexed nothing.
     */
    default int indexDocument(String jsonString, String indexName) {
        return MonitoringConstants.STATUS_OK;
    }

    default String getDocument(String documentId) {
        return null;
    }

    // Checks whether the index already exists; the default assumes it does.
    default boolean indexExists(String indexName) {
        return true;
    }

    default int indexDocument(String jsonString, String indexName, String docType) {
        return MonitoringConstants.STATUS_OK;
    }

    default void updateDocument(String indexName, String docType, String docId,
                                String key, Map<String, Object> params) {
    }

    default void submit(String data, String index, String docType, String id) {
    }

    default void call(String json, String index, String docType, String api) {
    }
}

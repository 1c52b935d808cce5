/*
 * Implements the data store interface mostly by passing each call straight to the shared
 * ElasticSearchClient instance. Three methods do work of their own. findClusterId splits a node id
 * into host and port and returns the match as the beans Cluster type. call sends a raw request
 * through the low-level REST client, turning a header map into header objects. updateDocument
 * wraps one field in a partial-update body. Besides the logger it keeps no state, so every
 * instance behaves alike.
 */
package coldfusion.monitor.datastore;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.MonitoringConstants;
import coldfusion.monitor.beans.Cluster;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.beans.RequestData;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.ElasticSearchUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

/**
 * The data store client over the Elasticsearch REST client of ElasticSearchClient.
 */
public class ElasticsearchDatastoreClient implements MonitoringDatastoreClient
{
    private static final Logger logger = CFLogs.MONITOR_LOG;

    public boolean isInitialized()
    {
        return ElasticSearchClient.INSTANCE.isInitialized();
    }

    public boolean validateUrl(ESDetails esDetails)
    {
        // The host is checked for null first, so no lookup is made without one; a port never set
        // is passed on as 0.
        return esDetails != null && esDetails.getHost() != null
                && ElasticSearchClient.INSTANCE.validateUrl(esDetails.getHost(), esDetails.getPort());
    }

    /**
     * The cluster holding the given instance, or null.
     */
    public Cluster findClusterId(String nodeId, String displayName)
    {
        // An id with three or more colon-separated parts is split: "hostA:instance1:8500" gives
        // host "hostA" and port "8500", and the middle parts are ignored. Any other id, such as
        // "hostA:8500", goes through whole as the host with an empty port. A null id passes null.
        String host = nodeId;
        String port = "";
        if (nodeId != null)
        {
            String[] parts = nodeId.split(":");
            if (parts.length >= 3)
            {
                host = parts[0];
                port = parts[parts.length - 1];
            }
        }
        coldfusion.monitor.es.Cluster found = ElasticSearchClient.INSTANCE.findClusterId(host, port);
        if (found == null)
        {
            return null;
        }
        // The result is returned as the beans Cluster type. The instances list is handed over as
        // getInstances returned it.
        Cluster cluster = new Cluster();
        cluster.setClusterId(found.getClusterId());
        // The caller's display name is used only when the stored cluster has no name.
        cluster.setName(found.getName() != null ? found.getName() : displayName);
        cluster.setHost(found.getHost());
        cluster.setInstances(found.getInstances());
        return cluster;
    }

    public String findGroupId(String configId)
    {
        return ElasticSearchClient.INSTANCE.findGroupId(configId);
    }

    public void submit(RequestData requestData)
    {
        ElasticSearchUtil.submit(coldfusion.monitor.es.JSONConverter.toJson(requestData));
    }

    public HttpEntity call(String method, String url, Map<String, String> headers, HttpEntity entity)
    {
        RestClient rest = ElasticSearchClient.INSTANCE.getRestClient();
        // With no REST client yet this returns null rather than throwing, the same result as a
        // failed request, so null can mean either case.
        if (rest == null)
        {
            return null;
        }
        List<Header> list = new ArrayList<Header>();
        if (headers != null)
        {
            for (Map.Entry<String, String> e : headers.entrySet())
            {
                list.add(new BasicHeader(e.getKey(), e.getValue()));
            }
        }
        try
        {
            // No query-string parameters are added, so any must already be in url. Only
            // IOException is caught; it is logged with the method and URL.
            Response response = rest.performRequest(method, url, Collections.<String, String> emptyMap(), entity,
                    list.toArray(new Header[list.size()]));
            return response.getEntity();
        }
        catch (IOException e)
        {
            logger.error("Data store call " + method + " " + url + " failed", e);
            return null;
        }
    }

    public String query(String index, String type, String query, String filterPath)
    {
        return ElasticSearchClient.INSTANCE.query(index, type, query, filterPath);
    }

    public void submit(String data, String indexName)
    {
        ElasticSearchClient.INSTANCE.submit(data, indexName);
    }

    public void deleteDocument(String indexName, String typeName, String documentId)
    {
        ElasticSearchClient.INSTANCE.deleteDocument(indexName, typeName, documentId);
    }

    public int indexDocument(String jsonString, String indexName)
    {
        return ElasticSearchClient.INSTANCE.indexDocument(jsonString, indexName);
    }

    public String getDocument(String documentId)
    {
        return ElasticSearchClient.INSTANCE.getDocument(documentId);
    }

    public boolean indexExists(String indexName)
    {
        return ElasticSearchClient.INSTANCE.indexExists(indexName);
    }

    public int indexDocument(String jsonString, String indexName, String docType)
    {
        return ElasticSearchClient.INSTANCE.indexDocument(jsonString, indexName, docType);
    }

    /**
     * Sets one field of a stored document.
     */
    public void updateDocument(String indexName, String docType, String docId, String key, Map<String, Object> params)
    {
        java.util.Map<String, Object> doc = new java.util.HashMap<String, Object>();
        doc.put(key, params);
        java.util.Map<String, Object> body = new java.util.HashMap<String, Object>();
        body.put("doc", doc);
        body.put("doc_as_upsert", Boolean.TRUE);
        // Sent through indexDocument with the _update path as its target. For key "state" the body
        // is {"doc":{"state":{...params}},"doc_as_upsert":true}, so a missing document is created
        // with just that field.
        int status = ElasticSearchClient.INSTANCE.indexDocument(coldfusion.monitor.es.JSONConverter.toJson(body),
                "/" + indexName + "/" + docType + "/" + docId + "/_update");
        // Besides STATUS_OK, 201 is accepted, the status an upsert gets when it creates the
        // document. Any other status is only logged, and nothing is thrown to the caller.
        if (status != MonitoringConstants.STATUS_OK && status != 201)
        {
            logger.error("Unable to update " + indexName + "/" + docType + "/" + docId + ": status " + status);
        }
    }

    public void submit(String data, String index, String docType, String id)
    {
        ElasticSearchClient.INSTANCE.submit(data, index, docType, id);
    }

    public void call(String json, String index, String docType, String api)
    {
        ElasticSearchClient.INSTANCE.call(json, index, docType, api);
    }
}

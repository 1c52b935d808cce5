/*
 * Static helpers for Elasticsearch: getRestClient and every submit overload forward to the shared
 * ElasticSearchClient singleton, getInstanceId joins three parts into one id, and
 * isElasticSearchUp probes a host with a client of its own that it closes before returning.
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import java.util.Collections;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class ElasticSearchUtil {

    private static Logger logger = CFLogs.SERVER_LOG ;

    /**
     * Every method but the last two delegates to the ElasticSearchClient INSTANCE singleton, so
     * they share that one client.
     */
    public static RestClient getRestClient() {
        return ElasticSearchClient.INSTANCE.getRestClient();
    }

    public static void submit(String json) {
        ElasticSearchClient.INSTANCE.submit(json);
    }

    public static void submit(Map data) {
        ElasticSearchClient.INSTANCE.submit(data);
    }

    public static void submit(RequestData data) {
        ElasticSearchClient.INSTANCE.submit(data);
    }

    public static void submit(String json, final String type) {
        ElasticSearchClient.INSTANCE.submit(json, type);
    }

    public static void submit(String json, final String index, final String type) {
        ElasticSearchClient.INSTANCE.submit(json, index, type);
    }

    public static void submit(String json, final String index, final String type, final String id) {
        ElasticSearchClient.INSTANCE.submit(json, index, type, id);
    }
    /**
     * Joins the parts with colons, so "h", "s" and "8500" give "h:s:8500"; a null part is appended
     * as the text "null".
     */
    public static String getInstanceId(String host , String server , String port){
        StringBuilder bldr = new StringBuilder();
        bldr.append(host).append(":").append(server).append(":").append(port);
        return bldr.toString();
    }

    public static boolean isElasticSearchUp(String host , int port) {
        boolean running = false;
        // A new client for this probe only, apart from the shared singleton, and closed in the
        // finally block.
        RestClient restClient = RestClient.builder(new HttpHost(host, port, "http")).build();
        try {
            // Only a 200 status sets running to true; any other status or any exception leaves it
            // false.
            Response response = restClient.performRequest("GET", "/", Collections.singletonMap("pretty", "true"), new
                    Header[0]);
            if (response.getStatusLine().getStatusCode() == ESConstants.STATUS_OK) {
                running = true;
            }
        } catch (Exception e) {
            running = false;
            logger.warn("ElasticSearch with host: " + host + " and port: " + port + " is not running. Exception: " +
                    e.getMessage());
        } finally {
            try {
                // A failure to close is only logged and does not change the result.
                restClient.close();
            } catch (Exception e) {
                logger.warn("Failed to close ElasticSearch client for host: " + host + " and port: " + port +
                        ". Exception: " + e.getMessage());
            }
        }
        return running;
    }
}

/*
 * Callable that POSTs one JSON document through a given RestClient, returning true when the
 * request completes and false when it throws. The path is plain concatenation of index, type, a
 * slash and an optional id, so index "/thread_dumps", type "/all_dumps" and id "7" give
 * "/thread_dumps/all_dumps/7".
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.RestClient;

public class IndexTask implements Callable<Boolean> {

    private String json;

    private RestClient restClient;

    private String index;

    private String type;

    private String id;

    private Logger logger = CFLogs.SERVER_LOG ;

    /**
     * Leaves every field null; call then throws inside its try and returns false.
     */
    public IndexTask(){}


    public IndexTask(String json, RestClient restClient, String index, String type) {
        this.json = json;
        this.restClient = restClient;
        this.type = type;
        this.index = index;
        logger.debug("Indexing Json :--> Index: "+index +" type "+type+"   "+json);
    }

    /**
     * Unlike the four-argument constructor, this one logs nothing.
     */
    public IndexTask(String json, RestClient restClient, String index, String type , String id) {
        this.json = json;
        this.restClient = restClient;
        this.type = type;
        this.index = index;
        this.id = id;
    }

    @Override
    public Boolean call() {
        try {
            HttpEntity entity = new NStringEntity(
                    this.json, ContentType.APPLICATION_JSON);
            // With an id the document is indexed under that id; without one the path ends in a
            // slash and the server chooses the id.
            if (this.id != null) {
                this.restClient.performRequest(
                        "POST",
                        this.index + this.type + "/" + this.id,
                        Collections.<String, String>emptyMap(), entity);
            } else {
                this.restClient.performRequest(
                        "POST",
                        this.index + this.type + "/",
                        Collections.<String, String>emptyMap(), entity);
            }
        } catch (Exception e) {
            logger.error("Fatal transport error: " + e.getMessage());
            logger.debug("Detailed error: " + Arrays.toString(e.getStackTrace()));
            // Any exception, including one thrown for an error status from the server, ends here
            // and yields false after logging.
            return false;
        }
        return true;
    }
}

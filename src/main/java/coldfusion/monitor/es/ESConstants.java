/*
 * Shared constants for Elasticsearch work: field names for request and query records, resource
 * file names of schemas and data, index, type and URL path pieces, HTTP status values and query
 * keys. A private constructor keeps the class from being instantiated.
 */
package coldfusion.monitor.es;

public class ESConstants {

    /**
     * These names are record field keys, written as lowercase snake case except THREAD_NAME,
     * CF_THREAD_NAME and HITCOUNT, which use camel case.
     */
    public static final String SQL = "sql";

    public static final String IS_ERROR = "is_error";

    public static final String EXCEPTION = "exception";

    public static final String TIME_TAKEN = "time_taken";

    public static final String TEMPLATE_PATH = "template_path";

    public static final String QUERY_NAME = "query_name";

    public static final String START_TIME = "start_time";

    public static final String END_TIME = "end_time";

    public static final String THREAD_ID = "thread_id";

    public static final String QRY_HIT_COUNT = "qry_hit_count";

    public static final String QUERY_TYPE = "query_type";

    public static final String IS_CACHED = "is_cached";

    public static final String IS_STORED_PROC = "is_storedproc";

    public static final String LINE_NUMBER = "line_no";

    public static final String TRANSACTION_URI = "uri";

    public static final String FUNCTION_NAME = "function";

    public static final String METHOD = "method";

    public static final String THREAD_NAME = "threadName";

    public static final String DATA_SOURCE_NAME = "data_source_name";

    public static final String CF_THREAD_NAME = "cfThreadName";

    public static final String HITCOUNT = "hitCount";

    public static final String FUNCTION_ONALERTSTART = "onAlertStart";

    public static final String FUNCTION_ONALERTEND = "onAlertEnd";

    /**
     * REQUEST_TEMPLATE is a resource file name, while TEMPLATE_URL is the path that template goes
     * to on the server.
     */
    public static final String REQUEST_TEMPLATE = "index_template_request.json";

    public static final String TEMPLATE_URL = "/_template/request-template";

    /**
     * isElasticSearchUp compares a response status with this value.
     */
    public static final int STATUS_OK = 200;

    public static final String CONFIG_DOC_URL = "/configuration/generic/config_id";

    public static final String ES_CONFIG_SCHEMA = "elastic_config_schema.json";

    public static final String ES_ALERT_SCHEMA = "alert_schema.json";

    public static final String ES_MISC_SCHEMA = "misc_schema.json";

    public static final String THREAD_DUMP_SCHEMA = "thread_dump_schema.json";

    public static final String CONFIG_DATA = "elastic_config_data.json";

    /**
     * Index and type names with a leading slash join by plain concatenation, as IndexTask does:
     * THREAD_DUMP_INDEX plus THREAD_DUMP_TYPE plus a slash gives "/thread_dumps/all_dumps/".
     */
    public static final String CONFIG_INDEX = "/configuration";

    /**
     * Unlike CONFIG_INDEX and THREAD_DUMP_INDEX, this and MISC_INDEX have no slash, so any path
     * built from them must supply its own separators.
     */
    public static final String ALERT_DATA_INDEX = "alerts";

    public static final String THREAD_DUMP_INDEX = "/thread_dumps";

    public static final String THREAD_DUMP_TYPE = "/all_dumps";

    public static final String THREAD_STACKTRACE_ROOT = "root";

    public static final String MISC_INDEX = "misc_data";

    public static final String ES_TYPE_HEAP_DUMPS = "heap_dumps";

    public static final String MISC_CLUSTER_CONDIF_TYPE = "cluster_config_data";

    public static final String MISC_APPLICATIONS_TYPE = "applications";

    public static final String MISC_DATABASES_TYPE = "databases";

    public static final String MISC_SITES_TYPE = "sites";

    public static final String INDEX_TYPE_REQUEST = "request";

    /**
     * Ends in a hyphen, so it is a prefix rather than a whole index name.
     */
    public static final String REQUEST_DATA_INDEX = "request-data-";

    public static final String INDEX_TYPE_NONREQUEST = "non-request";

    public static final String INDEX_TYPE_HEARTBEAT = "instance-heartbeat";

    public static final String INDEX_TYPE_NODESYSTEM = "node_system";

    public static final String INDEX_TYPE_NODEMEMORY = "node_memory";

    public static final String INDEX_TYPE_THREAD = "thread";

    public static final String NAME = "name";

    public static final String HIT_COUNT = "hitcount";

    public static final String TAG_STACK = "tag_stack";

    public static final String FUNCTION_STACK = "function_stack";

    public static final String TAG_ATTRIBUTES = "tag_attributes";

    public static final int ERROR_500 = 500;

    public static final int STATUS_300 = 300;

    /**
     * "_source", "hits", "query", "match", "nested" and "path" are standard Elasticsearch query
     * and response keys.
     */
    public static final String SOURCE = "_source";

    /**
     * Dotted path to instance_id inside the nested "instances" objects, the form a nested query
     * needs beside its path "instances".
     */
    public static final String INSTANCE_KEY = "instances.instance_id";

    public static final String MATCH = "match";

    public static final String QUERY = "query";

    public static final String NESTED = "nested";

    public static final String PATH = "path";

    public static final String INSTANCES = "instances";

    public static final String HITS = "hits";

    public static final String APPLICATION_NAME = "application_name";

    public static final String INSTANCE_ID = "instance_id";

    public static final String CLUSTER_GROUP_FROM_INSTANCE = "cluster-group-from-instance";

    public static final int STRING_MAX_LENGTH = 32000;

    public static final int STRING_ALLOWED = 200;

    public static final String FORWARD_SLASH = "/";

    public static final String GENERIC_LIST = "generic-list";

    public static final String INSTANCE_HOST = "instance_host";

    public static final String INSTANCE_PORT = "instance_port";

    private ESConstants(){}

}

/*
 * Keeps one shared connection to an Elasticsearch server and moves monitoring data into it.
 * initialize reads the host, port and tuning values from a ConfigMap and checks that the server is
 * reachable; createRestClient then builds a REST client, a sniffer, a bulk processor and, unless
 * the DUMP_LMAX system property turns it off, a multi-producer Disruptor ring buffer. The ring
 * buffer's single handler turns each event into an IndexRequest and adds it to the bulk processor.
 * The submit overloads feed that pipeline, while the query, lookup, index and delete methods make
 * synchronous calls on the same restClient. closeConnection takes the pieces down again, and every
 * caller shares the enum's fields.
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.Settings;
import coldfusion.monitor.datastore.QueryBuilder;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.LiteBlockingWaitStrategy;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.sniff.Sniffer;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.Node;
import org.elasticsearch.threadpool.ThreadPool;

public enum ElasticSearchClient {
	INSTANCE;
	/**
	 * Used by every synchronous call and, through the RestHighLevelClient, by the bulk processor.
	 * It is null until createRestClient runs and again after closeConnection succeeds, and
	 * closeConnection does nothing while it is null.
	 */
	private RestClient restClient;
	private Sniffer sniffer;
	/**
	 * Set to true only after createRestClient returns. The public isInitialized() also requires
	 * Configuration to report the server healthy, while isDataSourceUp reads this raw flag.
	 */
	private boolean isInitialized;
	String libDir = System.getProperty("lib_dir");
	private Logger logger = CFLogs.MONITOR_LOG;
	String esHost = "";
	int esPort = 0;
	private BulkProcessor bulkProcessor;
	private Disruptor<RingBufferESRequestEvent> disruptor;
	private ThreadPool threadPool;
	/**
	 * Both flags are static and are overwritten from system properties on each createRestClient.
	 * While dump_to_lmax is false, the sendMetric overloads publish nothing.
	 */
	private static boolean dump_to_es = true;
	private static boolean dump_to_lmax = true;
	/**
	 * getWaitStrategy maps this value to a Disruptor wait strategy.
	 */
	private String bulkWaitSrategy = "LITE";
	/**
	 * The three HTTP timeouts are in milliseconds and are applied to every request through the
	 * request config callback.
	 */
	int connectionRequestTimeOut = 120000;
	int socketTimeOut = 120000;
	int connectionTimeOut = 120000;
	/**
	 * Passed to setMaxRetryTimeoutMillis. initializeESConfig's default for this key is 120000, not
	 * this initial value.
	 */
	private int retryTimeOut = 12000;
	/**
	 * A bulk request is sent as soon as any one threshold is reached: this many queued actions,
	 * es_bulk_size megabytes, or es_flush_interval seconds.
	 */
	private int es_bulk_action = 2000;
	private int es_bulk_size = 10;
	private int es_sniffInterval = 30000;
	/**
	 * Used twice, as the HTTP IO reactor thread count and as the bulk processor's limit on
	 * concurrent bulk requests.
	 */
	int es_bulk_threads = Runtime.getRuntime().availableProcessors();
	private int es_flush_interval = 10;
	/**
	 * Retry count for the bulk backoff policy, which waits a constant one second between attempts.
	 */
	private int es_numberof_retry = 3;
	/**
	 * The Disruptor constructor rejects sizes that are not a power of two (2048 is 2^11). Such a
	 * value would throw inside initialize, which then closes the connection.
	 */
	private int ring_buffer_size = 2048;
	/**
	 * Counts connection-level failures in indexDocument(String, String). Failures 1 to 3 are
	 * logged and raise it to 3, the fourth marks the server unhealthy, and it is reset only when a
	 * later call succeeds while the server is marked unhealthy.
	 */
	private int retryCount = 0;

	/**
	 * The defaults "" and 0 make validateUrl return false, so a missing host or port leaves the
	 * client unbuilt.
	 */
	public void initializeDBParameters(ConfigMap generalSettings) {
		esHost = Settings.toStringValue(generalSettings,
				"elasticsearchhost", "");

		esPort = Settings.toIntValue(generalSettings,
				"elasticsearchport", 0);
	}

	private void initializeESConfig(ConfigMap generalSettings) {

		bulkWaitSrategy = Settings.toStringValue(generalSettings,
				"bulkwaitstrategy", "LITE");

		connectionRequestTimeOut = Settings.toIntValue(generalSettings,
				"esconnectionrequesttimeout",
				120000);

		socketTimeOut = Settings.toIntValue(generalSettings,
				"essockettimeout",
				120000);

		connectionTimeOut = Settings.toIntValue(generalSettings,
				"esconnectiontimeout",
				120000);

		retryTimeOut = Settings.toIntValue(generalSettings,
				"esretrytimeout",
				120000);

		es_bulk_action = Settings.toIntValue(generalSettings,
				"esbulkaction", 2000);

		es_bulk_size = Settings.toIntValue(generalSettings,
				"esbulksize", 10);

		es_sniffInterval = Settings.toIntValue(generalSettings,
				"essniffinterval", 30000);

		es_bulk_threads = Settings.toIntValue(generalSettings,
				"esbulkthreads", Runtime.getRuntime()
						.availableProcessors());

		es_flush_interval = Settings.toIntValue(generalSettings,
				"esflushinterval", 10);

		es_numberof_retry = Settings.toIntValue(generalSettings,
				"esnumberofretry", 3);

		ring_buffer_size = Settings.toIntValue(generalSettings,
				"ringbuffersize", 2048);

	}

	/**
	 * The order matters: settings are read before validation and client creation because
	 * createRestClient reads the tuning fields. If validation fails it returns without touching
	 * isInitialized. Any exception closes whatever was partly built and clears the flag.
	 */
	public void initialize(ConfigMap generalSettings) {

		try {
			initializeDBParameters(generalSettings);
			initializeESConfig(generalSettings);
			if (!validateUrl(esHost, esPort))
				return;

			createRestClient(esHost, esPort);
			isInitialized = true;
		} catch (Exception ex) {
			logger.error("Error initializing the ES Client ", ex);
			closeConnection();
			isInitialized = false;
		}

	}

	public void setIntialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	/**
	 * Posts a search template body. ignore_unavailable keeps missing indices from failing the
	 * search, and filter_path trims the response. For example, index "a", type "b" and filterPath
	 * "hits.hits" give "a/b/_search/template?filter_path=hits.hits&ignore_unavailable=true". Any
	 * IOException, including an error status reported as ResponseException, yields "".
	 */
	public String query(String index, String type, String requestBody,
			String filterPath) {
		String responseJson = "";
		Response response = null;

		HttpEntity entity = new NStringEntity(requestBody,
				ContentType.APPLICATION_JSON);

		try {
			if (filterPath == null) {
				response = restClient
						.performRequest("POST", index + "/" + type
								+ "/_search/template?ignore_unavailable=true",
								Collections.<String, String> emptyMap(),
								entity);
			} else {
				response = restClient.performRequest("POST", index + "/" + type
						+ "/_search/template?filter_path=" + filterPath
						+ "&ignore_unavailable=true",
						Collections.<String, String> emptyMap(), entity);
			}
			responseJson = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			logger.error("error while making query from es", e);
		}
		return responseJson;
	}

	public String getElasticSearchHost() {
		return esHost;
	}

	public int getElasticSearchPort() {
		return esPort;
	}

	/**
	 * Returns true only when host is non-empty, port is non-zero and ElasticSearchUtil reports the
	 * server up. host must be non-null because length() is called on it.
	 */
	public boolean validateUrl(final String host, final int port) {

		if (host.length() > 0 && port != 0) {

			if (!ElasticSearchUtil.isElasticSearchUp(host, port)) {
				logger.warn("ElasticSearch instance host:port " + host + ":"
						+ port
						+ " is not running, hence Monitoring Service is not initialized");
				return false;
			}
			return true;

		} else if (!ServiceFactory.getRuntimeService().isCommandLineCompile()) {

		}
		return false;
	}

	/**
	 * Any existing client is closed first, so rebuilding for a new host or port also stops the old
	 * sniffer, thread pool, bulk processor and ring buffer.
	 */
	public void createRestClient(String esHost, int esPort) {

		if (restClient != null) {
			closeConnection();
		}

		restClient = RestClient.builder(new HttpHost(esHost, esPort, "http"))
				.setRequestConfigCallback(
						new RestClientBuilder.RequestConfigCallback() {
							@Override
							public RequestConfig.Builder customizeRequestConfig(
									RequestConfig.Builder requestConfigBuilder) {
								return requestConfigBuilder
										.setConnectTimeout(connectionTimeOut)
										.setConnectionRequestTimeout(
												connectionRequestTimeOut)
										.setContentCompressionEnabled(true)
										.setSocketTimeout(socketTimeOut);
							}
						}).setMaxRetryTimeoutMillis(retryTimeOut)
				.setHttpClientConfigCallback(
						new RestClientBuilder.HttpClientConfigCallback() {
							@Override
							public HttpAsyncClientBuilder customizeHttpClient(
									HttpAsyncClientBuilder httpClientBuilder) {
								// Sets the IO thread count. Idle connections are kept alive for 2
								// * 60 * 1000 = 120000 ms (two minutes), and every connection is
								// marked reusable.
								return httpClientBuilder
										.setDefaultIOReactorConfig(
												IOReactorConfig
														.custom()
														.setIoThreadCount(
																es_bulk_threads)
														.build())
										.setKeepAliveStrategy(
												(response, context) -> 2 * 60 * 1000)
										.setConnectionReuseStrategy(
												(response, context) -> true);
							}
						}).build();

		// Every es_sniffInterval milliseconds the sniffer reads the cluster's node list and
		// updates the hosts that restClient sends to.
		sniffer = Sniffer.builder(restClient)
				.setSniffIntervalMillis(es_sniffInterval).build();

		// Wraps the same restClient and is used here only for its bulkAsync method, which the bulk
		// processor calls.
		RestHighLevelClient client = new RestHighLevelClient(restClient);

		org.elasticsearch.common.settings.Settings settings = org.elasticsearch.common.settings.Settings
				.builder()
				.put(Node.NODE_NAME_SETTING.getKey(), "high-level-client")
				.build();

		// The bulk processor schedules its timed flushes and backoff retries on this pool, so it
		// must exist before build().
		threadPool = new ThreadPool(settings);

		BulkProcessor.Builder builder = new BulkProcessor.Builder(
				client::bulkAsync, getBulkListener(), threadPool);

		builder.setBulkActions(es_bulk_action);

		builder.setBulkSize(new ByteSizeValue(es_bulk_size, ByteSizeUnit.MB));

		builder.setConcurrentRequests(es_bulk_threads);

		builder.setFlushInterval(TimeValue.timeValueSeconds(es_flush_interval));

		// Bulk requests are retried up to es_numberof_retry times, one second apart, before the
		// listener reports the failure.
		builder.setBackoffPolicy(BackoffPolicy.constantBackoff(
				TimeValue.timeValueSeconds(1L), es_numberof_retry));

		bulkProcessor = builder.build();

		// Boolean.parseBoolean treats any value other than "true" (ignoring case) as false, so for
		// example DUMP_ES=yes disables sending.
		String DUMP_ES = System.getProperty(
				"DUMP_ES", "true");

		dump_to_es = Boolean.parseBoolean(DUMP_ES);

		String DUMP_LMAX = System.getProperty(
				"DUMP_LMAX", "true");

		dump_to_lmax = Boolean.parseBoolean(DUMP_LMAX);

		logger.debug("BULK_ACTION: " + es_bulk_action);
		logger.debug("BULK_SIZE: " + es_bulk_size);
		logger.debug("Bulk Wait Strategy: " + bulkWaitSrategy);
		logger.debug("BUFFER_SIZE: " + ring_buffer_size);
		logger.debug("BULK_THREADS: " + es_bulk_threads);
		logger.debug("Dump to LMAX: " + DUMP_LMAX);
		logger.debug("Dump to ES: " + DUMP_ES);

		if (dump_to_lmax) {

			// MULTI producer mode is needed because many threads can call submit concurrently. The
			// default thread factory supplies the handler's thread.
			disruptor = new Disruptor<RingBufferESRequestEvent>(
					RingBufferESRequestEvent::new, ring_buffer_size,
					Executors.defaultThreadFactory(), ProducerType.MULTI,
					getWaitStrategy());

			// Events carrying RequestData or NonRequestData are first converted into the event's
			// IndexRequest by the event's own methods. Events published with setRequest already
			// hold their IndexRequest.
			disruptor.handleEventsWith(
					(eventObj, sequence, endOfBatch) -> {
						RingBufferESRequestEvent event = (RingBufferESRequestEvent) eventObj;
						if (event.getRequestData() != null) {
							event.converReqestDataToIndexRequest();
						}
						if (event.getNonRequestData() != null) {
							event.converNonReqestDataToIndexRequest();
						}

						// With DUMP_ES false the ring buffer still drains, but nothing is added to
						// the bulk processor.
						if (dump_to_es) {
							bulkProcessor.add(event.getRequest());
						}
					});
			disruptor.start();
		}
	}

	private WorkHandlerImpl[] getWorkHandlers(int count) {
		WorkHandlerImpl[] workHandlers = new WorkHandlerImpl[count];
		for (int i = 0; i < count; i++) {
			workHandlers[i] = new WorkHandlerImpl();
		}
		return workHandlers;
	}

	private class WorkHandlerImpl implements
			WorkHandler<RingBufferESRequestEvent> {
		@Override
		public void onEvent(RingBufferESRequestEvent event) throws Exception {
			if (event.getRequestData() != null) {
				event.converReqestDataToIndexRequest();
			}
			if (dump_to_es) {
				bulkProcessor.add(event.getRequest());
			}
		}
	}

	/**
	 * The match is case-sensitive. "SPIN" selects busy spinning, while "lite" or any other
	 * unlisted value falls back to BlockingWaitStrategy.
	 */
	private WaitStrategy getWaitStrategy() {
		switch (bulkWaitSrategy) {
		case "BLOCK":
			return new BlockingWaitStrategy();
		case "YIELD":
			return new YieldingWaitStrategy();
		case "SLEEP":
			return new SleepingWaitStrategy();
		case "SPIN":
			return new BusySpinWaitStrategy();
		case "LITE":
			return new LiteBlockingWaitStrategy();

		default:
			return new BlockingWaitStrategy();
		}
	}

	/**
	 * The listener only logs. It neither retries nor reports back to the submitters.
	 */
	private BulkProcessor.Listener getBulkListener() {

		BulkProcessor.Listener listener = new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
				int numberOfActions = request.numberOfActions();
				logger.debug("Executing bulk" + executionId + " with "
						+ numberOfActions + " requests");
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request,
					BulkResponse response) {
				// hasFailures is true when any item in the batch failed, even if the others
				// succeeded.
				if (response.hasFailures()) {
					logger.error("Bulk Failed");
				} else {
					logger.debug("Bulk requests completed in "
							+ response.getTook().getMillis() + " milliseconds");
				}
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request,
					Throwable failure) {
				// A NoNodeAvailableException gets its own message. Other failures are logged and
				// also printed to standard error.
				if(failure instanceof NoNodeAvailableException) {
					logger.error("Datastore server is not accessible", failure);
				}else {
					logger.error("Error sending data to datastore server",
							failure);
					failure.printStackTrace();
				}
				
			}
		};
		return listener;
	}

	public void closeConnection() {
		if (restClient != null) {
			try {
				// the ring buffer hands its last events to the bulk processor before that closes
				if (disruptor != null) {
					disruptor.shutdown();
				}
				// flush sends whatever the ring buffer handed over, and close stops the scheduled
				// flushes. Both run before the thread pool they use is shut down.
				if (bulkProcessor != null) {
					bulkProcessor.flush();
					bulkProcessor.close();
				}
				if (threadPool != null) {
					threadPool.shutdown();
					threadPool = null;
				}
				// The sniffer is closed before restClient because it works through that client.
				if (sniffer != null) {
					sniffer.close();
				}
				// If an IOException occurs before this point, the remaining fields stay set and
				// isInitialized keeps its value.
				restClient.close();
				restClient = null;
				sniffer = null;
				bulkProcessor = null;
				isInitialized = false;
			}

			catch (IOException e) {
				logger.error("Error Closing the ES Client ", e);
			}

		}
	}

	/**
	 * Runs the "cluster-group-from-instance" template, filled with host and port, against
	 * misc_data/cluster_config_data and lets JSONConverter build the Cluster. It returns null when
	 * the request or reading the response throws IOException.
	 */
	public Cluster findClusterId(String host, String port) {
		Map<String, String> params = Collections.<String, String> emptyMap();
		String query = getClusterQuery(host, port);
		Cluster clusterObj = null;
		HttpEntity entity = new NStringEntity(query,
				ContentType.APPLICATION_JSON);
		try {
			Response indexResponse = INSTANCE
					.getRestClient()
					.performRequest("POST",
							"/" + "misc_data" + "/" + "cluster_config_data"
									+ "/_search/template", params, entity);
			String responseBody = EntityUtils.toString(indexResponse
					.getEntity());
			
			clusterObj = JSONConverter.INSTANCE.toClusterObject(responseBody);
			logger.debug("cluster id set is  "+Configuration.INSTANCE.getClusterId());
		} catch (IOException io) {
			logger.debug("Current node is not a part of any cluster", io);
		}
		return clusterObj;
	}
	
	/**
	 * QueryBuilder pairs the parameter names and values by position, so "host" receives host and
	 * "port" receives port.
	 */
	private String getClusterQuery(String host, String port) {
		return QueryBuilder.getQuery(
				"cluster-group-from-instance",
				Arrays.asList("host","port"), Arrays.asList(host,port));
	}

	/**
	 * On a match it stores the group id and name in Configuration and returns the id. With no
	 * match it clears any stored group id and name and returns null, and it also returns null
	 * after an IOException.
	 */
	public String findGroupId(String instanceId) {
		Map<String, String> params = Collections.<String, String> emptyMap();
		String query = JSONConverter.INSTANCE.getClusterQuery(instanceId);
		Group groupObj = null;
		HttpEntity entity = new NStringEntity(query,
				ContentType.APPLICATION_JSON);
		try {
			Response indexResponse = INSTANCE.getRestClient().performRequest(
					"POST",
					"/" + "misc_data" + "/" + "group_config_data" + "/"
							+ "_search", params, entity);
			String responseBody = EntityUtils.toString(indexResponse
					.getEntity());
			groupObj = JSONConverter.INSTANCE.toGroupObject(responseBody);
			if(groupObj != null){
				logger.debug("Group id set is  "+groupObj.getGroupId());
				Configuration.INSTANCE.setGroupId(groupObj.getGroupId());
				Configuration.INSTANCE.setGroupName(groupObj.getGroupName());
				return groupObj.getGroupId();
			}else{
				if(Configuration.INSTANCE.getGroupId() != null){
				Configuration.INSTANCE.setGroupId(null);
				Configuration.INSTANCE.setGroupName(null);
				}
			}
		} catch (IOException io) {
			logger.error("Current node is not part of group", io);
		}
		return null;
	}

	public RestClient getRestClient() {
		return restClient;
	}

	/**
	 * Both the local flag and Configuration's health flag must be true.
	 */
	public boolean isInitialized() {
		return isInitialized && Configuration.INSTANCE.isEsHealthy(); 
	}

	/**
	 * The Map and String overloads index into today's request-data index through the ring buffer,
	 * while the RequestData and NonRequestData overloads leave conversion to the handler thread.
	 */
	public void submit(final String json) {

		IndexRequest request = new IndexRequest(getLatestRequestIndex(),
				"request").source(json, XContentType.JSON);

		sendMetric(request);
	}

	public void submit(final Map data) {

		IndexRequest request = new IndexRequest(getLatestRequestIndex(),
				"request").source(data);

		sendMetric(request);
	}

	public void submit(final RequestData data) {

		sendMetric(data);
	}

	public void submit(final NonRequestData data) {

		sendMetric(data);
	}

	public void submit(final String json, String index, String type) {

		IndexRequest request = new IndexRequest(index, type).source(json,
				XContentType.JSON);

		sendMetric(request);
	}

	public void submit(final String json, String index, String type, String id) {
		IndexRequest request = new IndexRequest(index, type, id).source(json,
				XContentType.JSON);

		sendMetric(request);
	}

	/**
	 * Skips the ring buffer and the DUMP flags and goes straight to the bulk processor. The
	 * request is dropped if no bulk processor exists.
	 */
	public void submit(final String json, String type) {

		IndexRequest request = new IndexRequest(getLatestRequestIndex(), type)
				.source(json, XContentType.JSON);

		sendMetricDirect(request);
	}

	private void sendMetricDirect(IndexRequest request) {

		if (bulkProcessor != null) {
			bulkProcessor.add(request);
		}
	}

	/**
	 * publishEvent claims the next slot and waits while the buffer is full, so producers slow down
	 * when the handler falls behind. The lambda only fills the preallocated event.
	 */
	private void sendMetric(IndexRequest request) {

		if (dump_to_lmax) {
			disruptor.publishEvent((eventObj, sequence) -> {
				RingBufferESRequestEvent event = (RingBufferESRequestEvent) eventObj;
				event.setRequest(request);
			});
		}

	}

	private void sendMetric(RequestData requestData) {

		if (dump_to_lmax) {
			disruptor.publishEvent((eventObj, sequence) -> {
				RingBufferESRequestEvent event = (RingBufferESRequestEvent) eventObj;
				event.setRequestData(requestData);
			});
		}

	}

	private void sendMetric(NonRequestData nonrequestData) {

		if (dump_to_lmax) {
			disruptor.publishEvent((eventObj, sequence) -> {
				RingBufferESRequestEvent event = (RingBufferESRequestEvent) eventObj;
				event.setNonRequestData(nonrequestData);
			});
		}

	}

	/**
	 * LocalDate.toString gives the ISO year-month-day form of the system clock's local date, so
	 * documents go to a new index each day.
	 */
	public String getLatestRequestIndex() {
		LocalDate date = LocalDate.now();
		return "request-data-"
				+ date.toString();
	}

	/**
	 * A GET with pretty=true on the given path. It returns the raw response body, or null after an
	 * IOException.
	 */
	public String getDocument(String endPoint) {
		String json = null;

		try {
			Response response = restClient.performRequest("GET", endPoint,
					Collections.singletonMap("pretty", "true"));
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
		} catch (IOException ex) {

			logger.error("Error retrieving configuration object, verify PMS settings", ex);
		}
		return json;
	}

	/**
	 * Only a 200 status counts as existing. Error statuses arrive as ResponseException, an
	 * IOException, so they also give false, as does a missing client.
	 */
	public boolean indexExists(String index) {
		if (restClient != null) {
			try {
				Response response = restClient.performRequest("GET", index,
						Collections.singletonMap("pretty", "true"));
				if (response.getStatusLine().getStatusCode() != 200) {
					return false;
				}
			} catch (IOException ex) {
				logger.debug(index + " does not exists", ex);
				return false;
			}
		} else
			return false;
		return true;
	}

	/**
	 * The same check as indexExists, applied to a full document path.
	 */
	public boolean documentExists(String docId) {
		if (restClient != null) {
			try {
				Response response = restClient.performRequest("GET", docId,
						Collections.singletonMap("pretty", "true"));
				if (response.getStatusLine().getStatusCode() != 200) {
					return false;
				}
			} catch (IOException ex) {
				logger.debug(docId + " does not exists", ex);
				return false;
			}
		} else
			return false;
		return true;
	}

	/**
	 * index and type are joined with no separator, so the caller supplies the slashes; for example
	 * "/a/" and "b" give "/a/b/". It returns the HTTP status, or 500 after any IOException.
	 */
	public int indexDocument(String str, String index, String type) {
		logger.debug("indexing data for index" + index);
		Response indexResponse = null;
		HttpEntity entity = new NStringEntity(str,
				ContentType.APPLICATION_JSON);
		try {
			indexResponse = restClient.performRequest("POST", index + type
					+ "/", Collections.<String, String> emptyMap(), entity);
		} catch (IOException ex) {

			logger.error("Exception while calling indexDocument :"
					+ ex.getStackTrace());
			return 500;

		}
		return indexResponse.getStatusLine().getStatusCode();
	}

	public int indexDocument(String str, String index, String type, String id) {
		logger.debug("indexing data for index" + index);
		Response indexResponse = null;
		HttpEntity entity = new NStringEntity(str,
				ContentType.APPLICATION_JSON);
		try {
			indexResponse = restClient.performRequest("POST", index + type
					+ id + "/", Collections.<String, String> emptyMap(), entity);
		} catch (IOException ex) {
			logger.error("Exception while calling indexDocument :"
					+ ex.getStackTrace());
			return 500;
		}
		return indexResponse.getStatusLine().getStatusCode();
	}

	/**
	 * A ResponseException means the server answered with an error, so it returns 500 without
	 * touching retryCount or the health flag. Connection-level errors and other Throwables are
	 * counted through retryCount.
	 */
	public int indexDocument(String str, String url) {
		logger.debug("indexing data for url" + url);
		Response indexResponse = null;
		HttpEntity entity = new NStringEntity(str,
				ContentType.APPLICATION_JSON);
		try {
			indexResponse = restClient.performRequest("POST", url, Collections.<String, String> emptyMap(), entity);
		} catch (ResponseException ex) {
			logger.error("Response exception occurred while calling indexDocument : for url "
					+ url + " with document " + str, ex);
			return 500;
		} catch (IOException ex) {
			if(retryCount < 3){
				logger.error("Exception occurred while calling indexDocument : for url "
						+ url + " with document " + str, ex);
				retryCount++;
			}else {
				Configuration.INSTANCE.setEsHealthy(false);

			}
			return 500;
		} catch (Throwable ex) {
			if(retryCount < 3){
				logger.error("Exception occurred while calling indexDocument : for url "
						+ url + " with document " + str, ex);
				retryCount++;
			}else {
				Configuration.INSTANCE.setEsHealthy(false);

			}
			return 500;
		}
		// The first success after the server was marked unhealthy resets the counter, marks it
		// healthy again and asks TaskScheduler to resend the static metrics.
		if(!Configuration.INSTANCE.isEsHealthy()){
			retryCount = 0;
			Configuration.INSTANCE.setEsHealthy(true);
			TaskScheduler.INSTANCE.updateStaticMetrics();
		}
		return indexResponse.getStatusLine().getStatusCode();
	}
	
	/**
	 * Returns true while settings are not loaded yet. Otherwise it compares with the stored host
	 * and port, so stored "h":9200 against "h":9201 gives true, and a stored port of 0 always
	 * gives false.
	 */
	public boolean isESUrlChanged(final String host,final int port) {
		// check whether ES url is changed in the critical settings
		if(!Configuration.INSTANCE.isSettingsLoaded()){
			return true;
		}
		String existingESHost = ElasticSearchClient.INSTANCE.getElasticSearchHost();
		int existingESPort = ElasticSearchClient.INSTANCE.getElasticSearchPort();
		if(existingESHost != null && existingESPort != 0){
			if(existingESHost.equals(host) && existingESPort == port){
				return false;
			}else{
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts to index + type + "/" + api with no separator between index and type. Any failure is
	 * logged and the caller gets no result.
	 */
	public void call(final String json, String index, String type, String api) {
		try {
			HttpEntity entity = new NStringEntity(json,
					ContentType.APPLICATION_JSON);
			restClient.performRequest("POST", index + type + "/" + api,
					Collections.<String, String> emptyMap(), entity);
		} catch (Exception e) {
			logger.error("Fatal transport error: " + e.getMessage());

			logger.debug("Detailed error: " + e.getStackTrace());

		}
	}

	/**
	 * A GET on the root path "/" succeeds with 200 only when the server answers normally.
	 */
	public boolean isDataSourceUp() {
		if (!isInitialized) {
			return false;
		} else {
			return indexExists("/");
		}
	}

	/**
	 * The document is checked first so that deleting a missing document does not raise a
	 * ResponseException. Both requests use the same "/index/type/id/" path.
	 */
	public void deleteDocument(String index, String type, String id) {
		logger.debug("deleting document" + index);
		try {

			if (documentExists("/" + index + "/" + type + "/" + id + "/")) {
				getRestClient().performRequest(
						"DELETE",
						"/" + index + "/" + type + "/" + id + "/",
						Collections.<String, String> emptyMap());
			}
		} catch (IOException ex) {
			logger.debug("Exception while deleting heartbeat document for custom instance name in horizontal cluster :",ex);
		}
	}

}
